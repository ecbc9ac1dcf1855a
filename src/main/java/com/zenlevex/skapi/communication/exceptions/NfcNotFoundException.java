package com.zenlevex.skapi.communication.exceptions;

/**
 * This exception is thrown when the user's device no nfc
 *
 */

public class NfcNotFoundException extends Exception {
    static final long serialVersionUID = 1L;

    /**
     * A checked exception separate from NfcDisabledException, so callers can tell the two apart.
     */
    public NfcNotFoundException(String detailMessage) {
        super(detailMessage);
    }
}
