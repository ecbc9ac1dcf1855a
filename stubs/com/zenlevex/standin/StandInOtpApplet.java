package com.zenlevex.standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in of a security key's OTP applet (a device, not rebuilt), plugged into StandInKey.
 * PUT (09) stores a credential: the key TLV 53 (its length byte one less than its value: hash,
 * type, digits, seed) and the name TLV 51. LIST (17) answers a 52 TLV per credential: type and
 * hash in one byte, then the name. DELETE (08) removes the name in TLV 51, 6A82 when absent.
 * CALCULATE (18) computes HMAC-SHA1 or HMAC-SHA256 over the 8-byte challenge (TOTP) or over the
 * credential's own counter, which then advances (HOTP), and answers the dynamic truncation as
 * TLV 76: digit count then four bytes.
 */
public class StandInOtpApplet implements StandInKey.Applet {

    private static final int TYPE_HOTP = 0x10;
    private static final int TYPE_TOTP = 0x20;

    private static final class Credential {
        byte[] name;
        int hash;
        int type;
        int digits;
        byte[] seed;
        long counter;
    }

    // By name (ISO-8859-1 keeps every byte), in the order they were put
    private final Map<String, Credential> mCredentials = new LinkedHashMap<>();

    /**
     * Stores a credential as PUT would (for tests that start with accounts on the key); TOTP
     * names carry the "30:" period prefix as the SDK writes them.
     */
    public synchronized StandInOtpApplet put(String name, int hash, int type, int digits, byte[] seed) {
        Credential credential = new Credential();
        credential.name = name.getBytes(StandardCharsets.UTF_8);
        credential.hash = hash;
        credential.type = type;
        credential.digits = digits;
        credential.seed = seed.clone();
        mCredentials.put(key(credential.name), credential);
        return this;
    }

    /**
     * The names on the key, in the order they were put.
     */
    public synchronized List<String> names() {
        List<String> names = new ArrayList<>();
        for (Credential credential : mCredentials.values()) {
            names.add(new String(credential.name, StandardCharsets.UTF_8));
        }
        return names;
    }

    /**
     * What the key holds for a name: hash, type and digits as hex bytes, then the seed in hex,
     * e.g. "02 20 08 3132...", or null.
     */
    public synchronized String describe(String name) {
        Credential c = mCredentials.get(key(name.getBytes(StandardCharsets.UTF_8)));
        if (c == null) {
            return null;
        }
        StringBuilder seed = new StringBuilder();
        for (byte b : c.seed) {
            seed.append(String.format("%02x", b));
        }
        return String.format("%02x %02x %02x %s", c.hash, c.type, c.digits, seed);
    }

    @Override
    public synchronized byte[] process(int cla, int ins, int p1, int p2, byte[] data) {
        switch (ins) {
            case 0x09:
                return put(data);
            case 0x17:
                return list();
            case 0x08:
                return delete(data);
            case 0x18:
                return calculate(p1, data);
            default:
                return null;
        }
    }

    private byte[] put(byte[] data) {
        // The key TLV's length byte counts one byte less than the value it is followed by
        if (data.length < 2 || (data[0] & 0xFF) != 0x53) {
            return StandInKey.sw(0x6A80);
        }
        int keyLength = (data[1] & 0xFF) + 1;
        if (keyLength < 4 || data.length < 2 + keyLength) {
            return StandInKey.sw(0x6A80);
        }
        byte[] key = Arrays.copyOfRange(data, 2, 2 + keyLength);
        byte[] name = value(Arrays.copyOfRange(data, 2 + keyLength, data.length), 0x51);
        if (name == null || name.length == 0) {
            return StandInKey.sw(0x6A80);
        }
        Credential credential = new Credential();
        credential.name = name;
        credential.hash = key[0] & 0xFF;
        credential.type = key[1] & 0xFF;
        credential.digits = key[2] & 0xFF;
        credential.seed = Arrays.copyOfRange(key, 3, key.length);
        if (algorithm(credential.hash) == null) {
            return StandInKey.sw(0x6A80);
        }
        mCredentials.put(key(name), credential);
        return StandInKey.sw(0x9000);
    }

    private byte[] list() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Credential credential : mCredentials.values()) {
            byte[] value = new byte[1 + credential.name.length];
            value[0] = (byte) (credential.type | credential.hash);
            System.arraycopy(credential.name, 0, value, 1, credential.name.length);
            out.write(0x52);
            out.write(value.length);
            out.write(value, 0, value.length);
        }
        return StandInKey.concat(out.toByteArray(), StandInKey.sw(0x9000));
    }

    private byte[] delete(byte[] data) {
        byte[] name = value(data, 0x51);
        if (name == null || mCredentials.remove(key(name)) == null) {
            return StandInKey.sw(0x6A82);
        }
        return StandInKey.sw(0x9000);
    }

    private byte[] calculate(int p1, byte[] data) {
        byte[] challenge = value(data, 0x54);
        byte[] name = value(data, 0x51);
        Credential credential = name == null ? null : mCredentials.get(key(name));
        if (credential == null) {
            return StandInKey.sw(0x6A82);
        }
        if (p1 != 0x01) {
            return StandInKey.sw(0x6A86);
        }
        long counter;
        if (credential.type == TYPE_HOTP) {
            counter = credential.counter++;
        } else if (credential.type == TYPE_TOTP && challenge != null && challenge.length == 8) {
            counter = ByteBuffer.wrap(challenge).getLong();
        } else {
            return StandInKey.sw(0x6A80);
        }
        byte[] hmac;
        try {
            String algorithm = algorithm(credential.hash);
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(credential.seed, algorithm));
            hmac = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        } catch (GeneralSecurityException e) {
            return StandInKey.sw(0x6F00);
        }
        int offset = hmac[hmac.length - 1] & 0x0F;
        byte[] answer = {0x76, 0x05, (byte) credential.digits, (byte) (hmac[offset] & 0x7F),
                hmac[offset + 1], hmac[offset + 2], hmac[offset + 3]};
        return StandInKey.concat(answer, StandInKey.sw(0x9000));
    }

    private static String algorithm(int hash) {
        if (hash == 0x01) {
            return "HmacSHA1";
        }
        return hash == 0x02 ? "HmacSHA256" : null;
    }

    private static String key(byte[] name) {
        return new String(name, StandardCharsets.ISO_8859_1);
    }

    /**
     * The value of the first TLV with this one-byte tag (short or 81 lengths), or null.
     */
    private static byte[] value(byte[] data, int tag) {
        int pos = 0;
        while (pos + 1 < data.length) {
            int t = data[pos++] & 0xFF;
            int length = data[pos++] & 0xFF;
            if (length == 0x81 && pos < data.length) {
                length = data[pos++] & 0xFF;
            }
            if (pos + length > data.length) {
                return null;
            }
            if (t == tag) {
                return Arrays.copyOfRange(data, pos, pos + length);
            }
            pos += length;
        }
        return null;
    }
}
