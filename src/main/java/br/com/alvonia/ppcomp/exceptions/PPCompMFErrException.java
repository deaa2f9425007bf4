/*
 * Exception whose only constructor passes the fixed code 102 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 102 of the pinpad.
 */
public class PPCompMFErrException extends PPCompException {

    public PPCompMFErrException() {
        super(102);
    }
}
