/*
 * Exception whose one no-argument constructor passes the fixed code 83 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 83 of the pinpad.
 */
public class PPCompCTLSSProblemsException extends PPCompException {

    public PPCompCTLSSProblemsException() {
        super(83);
    }
}
