package br.com.alvonia.ppcomp;

/**
 * Marker shared by the API and its exceptions; it declares no constant.
 */
public interface IPPCompConstants {
}
