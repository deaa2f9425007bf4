/*
 * Exception whose one no-argument constructor passes the fixed code 9 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 9 of the pinpad.
 */
public class PPCompErrPktSecException extends PPCompException {

    public PPCompErrPktSecException() {
        super(9);
    }
}
