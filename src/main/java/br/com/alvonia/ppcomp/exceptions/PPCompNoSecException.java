/*
 * Exception whose only constructor passes the fixed code 3 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 3 of the pinpad.
 */
public class PPCompNoSecException extends PPCompException {

    public PPCompNoSecException() {
        super(3);
    }
}
