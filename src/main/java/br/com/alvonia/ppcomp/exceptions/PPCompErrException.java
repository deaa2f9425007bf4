/*
 * Exception whose only constructor passes the fixed code 1000 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 1000 of the pinpad.
 */
public class PPCompErrException extends PPCompException {

    public PPCompErrException() {
        super(1000);
    }
}
