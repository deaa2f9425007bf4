/*
 * Exception whose one no-argument constructor passes the fixed code 70 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 70 of the pinpad.
 */
public class PPCompCardAppNavException extends PPCompException {

    public PPCompCardAppNavException() {
        super(70);
    }
}
