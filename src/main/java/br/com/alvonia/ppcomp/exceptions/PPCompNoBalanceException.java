/*
 * Exception whose one no-argument constructor passes the fixed code 72 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 72 of the pinpad.
 */
public class PPCompNoBalanceException extends PPCompException {

    public PPCompNoBalanceException() {
        super(72);
    }
}
