package com.zenlevex.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in of an NFC OTP card (a device, not rebuilt), held to the phone through
 * ShadowStandInIsoDep. It answers Frame's requests (86 len cmd payload xor): version 0x10, info
 * 0x25 (its serial text), status 0x42 (its current TOTP code as ASCII digits, HMAC-SHA1 over the
 * seed, digits, interval and clock it holds) and the key frames auth 0x18 and keyed 0x11, which it
 * unmasks with its mask and checks (16-bit sum, lengths, interval) before it stores the seed. A
 * frame it cannot read gets no answer (an IOException, as a silent card); a refused key frame gets
 * the error form aa 03 00 13 xor.
 */
public class StandInOtpCard implements ShadowStandInIsoDep.Card {

    private static final byte ERR_PARAM = 0x13;

    private final String mSerial;
    private final byte mMask;
    private byte[] mSeed;
    private int mDigits = 6;
    private int mInterval = 30;
    // card clock = phone clock + offset
    private long mClockOffsetMs;

    public StandInOtpCard(String serial, byte mask) {
        mSerial = serial;
        mMask = mask;
    }

    @Override
    public byte[] transceive(byte[] req) throws IOException {
        if (req.length < 4 || req[0] != (byte) 0x86 || (req[1] & 0xff) + 2 != req.length
                || xor(req, 2, req.length - 1) != req[req.length - 1]) {
            throw new IOException("Card: unreadable frame");
        }
        byte cmd = req[2];
        byte[] payload = Arrays.copyOfRange(req, 3, req.length - 1);
        switch (cmd) {
            case 0x10:
                // 0: alg, 1: scheme, 2-3: version, 4: mask, 6: RTC built in (0), 7: interval << 4 | alg
                return answer((byte) 0x10, new byte[]{0x00, 0x01, 0x02, 0x07, mMask, 0x00, 0x00,
                        (byte) ((mInterval == 60 ? 1 : 0) << 4)});
            case 0x25:
                return answer((byte) 0x25, mSerial.getBytes(StandardCharsets.US_ASCII));
            case 0x42:
                if (mSeed == null) {
                    return answer((byte) 0x00, new byte[]{ERR_PARAM});
                }
                return answer((byte) 0x42, code().getBytes(StandardCharsets.US_ASCII));
            case 0x18:
                return keyFrame(payload, 4);
            case 0x11:
                return keyFrame(payload, 12);
            default:
                throw new IOException("Card: unknown command " + cmd);
        }
    }

    /**
     * Payload: [seed][tail] masked, tail being type, keyIndex, sum (0x18) or 00 00 00, count[4],
     * remainder, interval, digits, sum (0x11); the sum adds 16-bit words from the seed on.
     */
    private byte[] keyFrame(byte[] payload, int tail) {
        int n = payload.length - tail;
        byte[] b = new byte[payload.length + 1];
        b[0] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            b[i + 1] = (byte) (payload[i] ^ mMask);
        }
        // 0x18 sums the seed only, 0x11 everything before the sum
        int sum = 0;
        for (int k = 1; k < (tail == 4 ? n + 1 : b.length - 2); k += 2) {
            sum += ((b[k] & 0xff) << 8) + (b[k + 1] & 0xff);
        }
        sum |= 0x5115;
        if (n != 20 || (byte) (sum >> 8) != b[b.length - 2] || (byte) sum != b[b.length - 1]) {
            return answer((byte) 0x00, new byte[]{ERR_PARAM});
        }
        int digits = b[n + 1];
        int interval = b[n + 2];
        long clockMs = System.currentTimeMillis();
        if (tail == 12) {
            long count = ((b[n + 4] & 0xffL) << 24) | ((b[n + 5] & 0xff) << 16)
                    | ((b[n + 6] & 0xff) << 8) | (b[n + 7] & 0xff);
            interval = b[n + 9];
            digits = b[n + 10];
            clockMs = (count * interval + (b[n + 8] & 0xff)) * 1000L;
            if (b[n + 1] != 0 || b[n + 2] != 0 || b[n + 3] != 0 || (b[n + 8] & 0xff) >= interval) {
                return answer((byte) 0x00, new byte[]{ERR_PARAM});
            }
        }
        if ((interval != 30 && interval != 60) || (digits != 6 && digits != 8)) {
            return answer((byte) 0x00, new byte[]{ERR_PARAM});
        }
        mSeed = Arrays.copyOfRange(b, 1, n + 1);
        mDigits = digits;
        mInterval = interval;
        mClockOffsetMs = clockMs - System.currentTimeMillis();
        return answer((byte) 0xaa, new byte[0]);
    }

    /**
     * RFC 6238 TOTP with HMAC-SHA1 at the card's clock.
     */
    private String code() {
        long counter = (System.currentTimeMillis() + mClockOffsetMs) / 1000L / mInterval;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(mSeed, "HmacSHA1"));
            byte[] h = mac.doFinal(new byte[]{(byte) (counter >> 56), (byte) (counter >> 48),
                    (byte) (counter >> 40), (byte) (counter >> 32), (byte) (counter >> 24),
                    (byte) (counter >> 16), (byte) (counter >> 8), (byte) counter});
            int o = h[h.length - 1] & 0x0f;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8)
                    | (h[o + 3] & 0xff);
            String s = Integer.toString(bin % (int) Math.pow(10, mDigits));
            while (s.length() < mDigits) {
                s = "0" + s;
            }
            return s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** aa, payload length + 2, command, payload, xor of command and payload. */
    private static byte[] answer(byte cmd, byte[] payload) {
        byte[] r = new byte[payload.length + 4];
        r[0] = (byte) 0xaa;
        r[1] = (byte) (payload.length + 2);
        r[2] = cmd;
        System.arraycopy(payload, 0, r, 3, payload.length);
        r[r.length - 1] = xor(r, 2, r.length - 1);
        return r;
    }

    private static byte xor(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= b[i];
        }
        return x;
    }
}
