package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 2: a notification from the pinpad; the text it carries is the description.
 */
public class PPCompNotifyException extends PPCompException {

    public PPCompNotifyException(String message) {
        super(2, message);
    }
}
