/*
 * Exception whose one no-argument constructor passes the fixed code 78 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 78 of the pinpad.
 */
public class PPCompErrMaxAidException extends PPCompException {

    public PPCompErrMaxAidException() {
        super(78);
    }
}
