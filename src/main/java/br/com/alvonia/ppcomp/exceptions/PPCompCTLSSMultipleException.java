/*
 * Exception whose one no-argument constructor passes the fixed code 80 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 80 of the pinpad.
 */
public class PPCompCTLSSMultipleException extends PPCompException {

    public PPCompCTLSSMultipleException() {
        super(80);
    }
}
