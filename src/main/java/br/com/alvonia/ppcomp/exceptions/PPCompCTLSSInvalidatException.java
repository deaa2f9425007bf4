/*
 * Exception whose one no-argument constructor passes the fixed code 82 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 82 of the pinpad.
 */
public class PPCompCTLSSInvalidatException extends PPCompException {

    public PPCompCTLSSInvalidatException() {
        super(82);
    }
}
