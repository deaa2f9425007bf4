/*
 * Exception whose one no-argument constructor passes the fixed code 22 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 22 of the pinpad.
 */
public class PPCompNoApplicException extends PPCompException {

    public PPCompNoApplicException() {
        super(22);
    }
}
