package com.zenlevex.skapi.communication.transport;

import com.zenlevex.skapi.communication.apdu.Apdu;
import com.zenlevex.skapi.communication.apdu.ApduResponse;

import java.io.Closeable;
import java.io.IOException;

/**
 * Represents ISO7816 Connection to the PGP device.
 */

public interface Iso7816Connection extends Closeable {

    /**
     * Executes APDU request on the PGP
     */
    ApduResponse execute(Apdu command) throws IOException;

    /**
     * Send the specific data commond to the ble device
     *
     * @return ApduResponse
     * @throws IOException
     */
    ApduResponse execute(byte[] data) throws IOException;

    /**
     * Returns ATR information
     */
    byte[] getAtr() throws IOException;

    /**
     * Closes connection. No operation can be performed after connection has been closed.
     */
    @Override
    void close() throws IOException;

    /**
     * Sets timeout for operations performed over connection
     *
     * @param timeout value in milliseconds
     */
    void setTimeout(int timeout);

    /**
     * @param requestType usb request type
     * @param request     usb request
     * @param value       usb value
     * @param index       usb index
     * @param buffer      usb send buffer
     */
    void ctl_Transfer(int requestType, int request, int value, int index, byte[] buffer, int length);

    /**
     * whether the connection is normal
     */
    boolean isConnected();
}
