/*
 * Exception whose only constructor passes the fixed code 61 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 61 of the pinpad.
 */
public class PPCompErrCardException extends PPCompException {

    public PPCompErrCardException() {
        super(61);
    }
}
