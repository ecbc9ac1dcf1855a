package com.zenlevex.skapi.communication.transport.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.zenlevex.skapi.communication.apdu.Apdu;
import com.zenlevex.skapi.communication.apdu.ApduResponse;
import com.zenlevex.skapi.communication.exceptions.FtkeyCommunicationException;
import com.zenlevex.skapi.communication.transport.Iso7816Connection;

import java.io.IOException;

/**
 * ISO 7816 connection to an NFC tag over IsoDep. The link is opened in the constructor.
 */
public class NfcIso7816SConnection implements Iso7816Connection {
    private final IsoDep m_IsoDep;

    public NfcIso7816SConnection(Tag tag) throws IOException {
        m_IsoDep = IsoDep.get(tag);
        if (m_IsoDep == null) {
            throw new FtkeyCommunicationException("Tag does not support IsoDep");
        }
        m_IsoDep.connect();
    }

    @Override
    public ApduResponse execute(Apdu command) throws IOException {
        return new ApduResponse(m_IsoDep.transceive(command.getCommandData()));
    }

    @Override
    public ApduResponse execute(byte[] data) throws IOException {
        return new ApduResponse(m_IsoDep.transceive(data));
    }

    /**
     * Historical bytes for NFC-A tags; NFC-B tags have none, so their higher-layer response is
     * returned instead.
     */
    @Override
    public byte[] getAtr() {
        byte[] atr = m_IsoDep.getHistoricalBytes();
        return atr != null ? atr : m_IsoDep.getHiLayerResponse();
    }

    @Override
    public void close() throws IOException {
        m_IsoDep.close();
    }

    @Override
    public void setTimeout(int timeout) {
        m_IsoDep.setTimeout(timeout);
    }

    /**
     * NFC has no control transfers, so this does nothing.
     */
    @Override
    public void ctl_Transfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
    }

    @Override
    public boolean isConnected() {
        return m_IsoDep.isConnected();
    }
}
