package com.zenlevex.otp.authenticator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RFC 6238 codes computed in the tests, apart from the app's own generator.
 */
public final class Totp {

    private Totp() {
    }

    /** The codes at the times before and after a page or key was asked. */
    public static List<String> codes(String hmac, byte[] key, long before, long after, int period, int digits)
            throws Exception {
        List<String> codes = new ArrayList<>();
        for (long time : new long[]{before, after}) {
            Mac mac = Mac.getInstance(hmac);
            mac.init(new SecretKeySpec(key, hmac));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(time / 1000 / period).array());
            int o = h[h.length - 1] & 0xF;
            int bin = ((h[o] & 0x7F) << 24) | ((h[o + 1] & 0xFF) << 16) | ((h[o + 2] & 0xFF) << 8) | (h[o + 3] & 0xFF);
            codes.add(String.format("%0" + digits + "d", bin % (int) Math.pow(10, digits)));
        }
        return codes;
    }
}
