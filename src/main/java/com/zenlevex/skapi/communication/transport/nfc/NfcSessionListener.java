/*
 * Callbacks for a tag session's arrival and for its disconnection.
 */
package com.zenlevex.skapi.communication.transport.nfc;

public interface NfcSessionListener {
    void onSessionReceived(NfcSession session);

    void onSessionRemoved(NfcSession session);
}
