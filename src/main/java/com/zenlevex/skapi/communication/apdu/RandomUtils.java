package com.zenlevex.skapi.communication.apdu;

import java.security.SecureRandom;

/**
 * Source of cryptographically strong random bytes, used for PIV challenges and for the throwaway
 * PIN values that block PIN and PUK before a reset.
 */
public class RandomUtils {
    // SecureRandom is thread safe, so one shared instance serves every caller
    private static final SecureRandom m_Random = new SecureRandom();

    private RandomUtils() {
    }

    /**
     * Returns length fresh random bytes; 0 gives an empty array.
     *
     * @throws IllegalArgumentException when length is negative
     */
    public static byte[] getRandomBytes(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Negative length: " + length);
        }
        byte[] bytes = new byte[length];
        m_Random.nextBytes(bytes);
        return bytes;
    }
}
