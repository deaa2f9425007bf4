/*
 * Exception whose one no-argument constructor passes the fixed code 84 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 84 of the pinpad.
 */
public class PPCompCTLSSAppNavException extends PPCompException {

    public PPCompCTLSSAppNavException() {
        super(84);
    }
}
