/*
 * Code lengths; value is the digit count, written as key data's third byte.
 */
package com.zenlevex.skapi.otp;

public enum OtpDigits {

    DIGITS_6(( byte ) 0x06),
    DIGITS_8(( byte ) 0x08);

    public final byte value;

    OtpDigits(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

}
