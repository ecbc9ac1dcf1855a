package com.zenlevex.skapi.communication.apdu;

/**
 * Checked exception for a failed APDU exchange or an unusable card answer. ApplicationNotFound
 * and NotSupportedOperation extend it, so one catch covers all of them.
 */
public class ApduException extends Exception {
    static final long serialVersionUID = 1L;

    public ApduException(String message) {
        super(message);
    }
}
