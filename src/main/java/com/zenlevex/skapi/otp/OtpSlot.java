/*
 * Credential slots; value is passed to every Apdu and copied into listed OTPInfo.
 */
package com.zenlevex.skapi.otp;

public enum OtpSlot {

    SLOT_1(( byte ) 0x00),
    SLOT_2(( byte ) 0x01),
    SLOT_DEFAULT(( byte ) 0xf0);

    public final byte value;

    OtpSlot(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

}
