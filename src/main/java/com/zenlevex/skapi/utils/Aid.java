/*
 * Lists applets, each with a numeric value and an applet identifier byte array; NONE has a null
 * identifier.
 */
package com.zenlevex.skapi.utils;

/**
 * Application identifier
 */
public enum Aid {
    NONE(0, null),

    FIDO2(1, new byte[0]),

    PIV(2, new byte[0]),

    OTP(3, new byte[0]);

    public final int value;
    public final byte[] appletAID;
    Aid(int value, byte[] appletAID) {
        this.value = value;
        this.appletAID = appletAID;
    }
}
