/*
 * Exception whose only constructor passes the fixed code 12 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 12 of the pinpad.
 */
public class PPCompTimeoutException extends PPCompException {

    public PPCompTimeoutException() {
        super(12);
    }
}
