/*
 * Exception whose one no-argument constructor passes the fixed code 66 to PPCompException.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 66 of the pinpad.
 */
public class PPCompCardErrStructException extends PPCompException {

    public PPCompCardErrStructException() {
        super(66);
    }
}
