/*
 * Exception whose one no-argument constructor passes the fixed code 73 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 73 of the pinpad.
 */
public class PPCompLimitExcException extends PPCompException {

    public PPCompLimitExcException() {
        super(73);
    }
}
