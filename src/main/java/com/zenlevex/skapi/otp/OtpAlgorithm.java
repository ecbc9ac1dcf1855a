/*
 * Hash choices; value is key data's first byte and a list entry's low nibble.
 */
package com.zenlevex.skapi.otp;

public enum OtpAlgorithm {

    SHA1(( byte ) 0x01),
    SHA256(( byte ) 0x02);

    public final byte value;

    OtpAlgorithm(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

}
