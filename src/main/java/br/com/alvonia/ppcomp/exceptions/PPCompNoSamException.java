/*
 * Exception whose only constructor passes the fixed code 51 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 51 of the pinpad.
 */
public class PPCompNoSamException extends PPCompException {

    public PPCompNoSamException() {
        super(51);
    }
}
