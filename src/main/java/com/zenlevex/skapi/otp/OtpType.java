/*
 * Credential kinds; value is a list entry's high nibble and key data's second byte.
 */
package com.zenlevex.skapi.otp;

public enum OtpType {

    HOTP(( byte ) 0x10),
    TOTP(( byte ) 0x20),
    STATIC_PASSWORD(( byte ) 0x30),
    CHALLENAGE_RESPONSE(( byte ) 0x40);

    public final byte value;

    OtpType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

}
