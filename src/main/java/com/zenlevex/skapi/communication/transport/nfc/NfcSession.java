/*
 * Wraps a discovered NFC tag and opens its ISO 7816 connection once, at construction.
 * openIso7816Connection returns that same connection on every call, or rethrows the stored opening
 * error; isConnect reports false without a connection and is polled by the device manager to
 * detect the tag's removal.
 */
package com.zenlevex.skapi.communication.transport.nfc;

import android.nfc.Tag;

import com.zenlevex.skapi.communication.transport.FtKeySession;
import com.zenlevex.skapi.communication.transport.Iso7816Connection;

import java.io.IOException;

public class NfcSession implements FtKeySession {
    private final Tag tag;
    private NfcIso7816SConnection nfcIso7816SConnection;
    private IOException openError;

    NfcSession(Tag tag) {
        this.tag = tag;
        try {
            // If opening fails, the connection stays null, isConnect() returns false and
            // openIso7816Connection() throws the error.
            nfcIso7816SConnection = new NfcIso7816SConnection(tag);
        } catch (IOException e) {
            openError = e;
        }
    }

    public Tag getTag() {
        return tag;
    }

    @Override
    public Iso7816Connection openIso7816Connection() throws IOException {
        if (nfcIso7816SConnection == null) {
            throw openError;
        }
        return nfcIso7816SConnection;
    }

    public boolean isConnect() {
        if (nfcIso7816SConnection == null) {
            return false;
        }
        return nfcIso7816SConnection.isConnected();
    }
}
