/*
 * Exception whose one no-argument constructor passes the fixed code 41 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 41 of the pinpad.
 */
public class PPCompMCDataErrException extends PPCompException {

    public PPCompMCDataErrException() {
        super(41);
    }
}
