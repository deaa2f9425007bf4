/*
 * Exception whose only constructor passes the fixed code 44 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 44 of the pinpad.
 */
public class PPCompPinBusyException extends PPCompException {

    public PPCompPinBusyException() {
        super(44);
    }
}
