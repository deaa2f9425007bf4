/*
 * Exception whose one no-argument constructor passes the fixed code 35 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 35 of the pinpad.
 */
public class PPCompDataNotFoundException extends PPCompException {

    public PPCompDataNotFoundException() {
        super(35);
    }
}
