/*
 * Holds a fixed 8-byte application identifier and a handler field, and no methods of this class
 * act on either one.
 */
package com.zenlevex.skapi;

import android.os.Handler;

import java.io.Serializable;

public class FidoManager implements Serializable {
    private static final String TAG = "FidoManager";
    private static final byte[] AID_FIDO = new byte[]{(byte) 0xa0, (byte) 0x00, (byte) 0x00, (byte) 0x06, (byte) 0x47, (byte) 0x2f, (byte) 0x00, (byte) 0x01};
    private Handler m_handler;
}
