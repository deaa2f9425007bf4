/*
 * Exception whose one no-argument constructor passes the fixed code 75 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 75 of the pinpad.
 */
public class PPCompVCInvCurrException extends PPCompException {

    public PPCompVCInvCurrException() {
        super(75);
    }
}
