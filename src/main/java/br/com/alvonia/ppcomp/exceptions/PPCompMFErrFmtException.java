/*
 * Exception whose one no-argument constructor passes the fixed code 101 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 101 of the pinpad.
 */
public class PPCompMFErrFmtException extends PPCompException {

    public PPCompMFErrFmtException() {
        super(101);
    }
}
