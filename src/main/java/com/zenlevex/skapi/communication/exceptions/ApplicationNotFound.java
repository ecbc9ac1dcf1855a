package com.zenlevex.skapi.communication.exceptions;

import com.zenlevex.skapi.communication.apdu.ApduException;

/**
 * Exception is thrown if Application is not found.
 */

public class ApplicationNotFound extends ApduException {
    /**
     * Extends ApduException, so handlers that catch ApduException also catch this one.
     */
    public ApplicationNotFound(String s) {
        super(s);
    }
}
