/*
 * Exception whose one no-argument constructor passes the fixed code 16 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 16 of the pinpad.
 */
public class PPCompExecErrorException extends PPCompException {

    public PPCompExecErrorException() {
        super(16);
    }
}
