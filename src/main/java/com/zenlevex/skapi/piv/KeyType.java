/*
 * Algorithm byte for each supported key kind, sent to the device in PIV commands.
 */
package com.zenlevex.skapi.piv;

@SuppressWarnings("unused")
public enum KeyType {
    RSA1024((byte) 0x06),
    RSA2048((byte) 0x07),
    ECCP256((byte) 0x11),
    ECCP384((byte) 0x14),
    ;

    public final byte value;

    KeyType(byte value) {
        this.value = value;
    }
}
