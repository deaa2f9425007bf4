/*
 * Exception whose one no-argument constructor passes the fixed code 11 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 11 of the pinpad.
 */
public class PPCompInvParamException extends PPCompException {

    public PPCompInvParamException() {
        super(11);
    }
}
