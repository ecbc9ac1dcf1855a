package com.zenlevex.skapi.communication.exceptions;

/**
 * This exception is thrown when the user's NFC is not enabled
 *
 */

public class NfcDisabledException extends Exception {
    static final long serialVersionUID = 1L;

    /**
     * A checked exception, so callers must catch or declare it.
     */
    public NfcDisabledException(String detailMessage) {
        super(detailMessage);
    }
}
