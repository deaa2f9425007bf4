/*
 * Exception whose one no-argument constructor passes the fixed code 69 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 69 of the pinpad.
 */
public class PPCompCardInvDataException extends PPCompException {

    public PPCompCardInvDataException() {
        super(69);
    }
}
