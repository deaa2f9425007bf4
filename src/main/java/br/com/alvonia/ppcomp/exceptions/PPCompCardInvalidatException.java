/*
 * Exception whose one no-argument constructor passes the fixed code 67 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 67 of the pinpad.
 */
public class PPCompCardInvalidatException extends PPCompException {

    public PPCompCardInvalidatException() {
        super(67);
    }
}
