/*
 * Time-step lengths in seconds, 0x1e = 30 and 0x3c = 60, also written as ASCII name prefixes.
 */
package com.zenlevex.skapi.otp;

public enum OtpPeriod {

    PERIOD_30(( byte ) 0x1e),
    PERIOD_60(( byte ) 0x3c);;

    public final byte value;

    OtpPeriod(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

}
