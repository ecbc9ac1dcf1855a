/*
 * Signals that a requested operation is not supported, carrying the message given.
 */
package com.zenlevex.skapi.communication.exceptions;

import com.zenlevex.skapi.communication.apdu.ApduException;

public class NotSupportedOperation extends ApduException {
    public NotSupportedOperation(String message) {
        super(message);
    }
}
