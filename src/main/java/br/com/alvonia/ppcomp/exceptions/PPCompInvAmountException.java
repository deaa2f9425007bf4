/*
 * Exception whose one no-argument constructor passes the fixed code 77 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 77 of the pinpad.
 */
public class PPCompInvAmountException extends PPCompException {

    public PPCompInvAmountException() {
        super(77);
    }
}
