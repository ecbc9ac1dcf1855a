/*
 * Answers each APDU from state kept in memory, choosing a handler by INS; every handler returns
 * its response data followed by a two-byte status word, and any security or runtime exception a
 * handler throws comes back as 6A80.
 */
package com.zenlevex.standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in of a security key's PIV applet (a device, not rebuilt), plugged into StandInKey: PIN
 * (default 123456) and PUK (default 12345678) with three tries each, management key
 * authentication with 3DES (witness, then challenge), management key change, key pairs made
 * (with the JDK) or imported per slot, data objects, private key use (raw RSA on the padded
 * block, ECDSA over the given hash) and reset once PIN and PUK are blocked. Key pairs, imports
 * and object writes need the management key; key use needs the PIN verified. Keys go only to the
 * PIV key references (9A, 9C, 9D, 9E, the retired 82 to 95, attestation F9), else 6A86.
 */
public class StandInPivApplet implements StandInKey.Applet {
    private static final int TRIES = 3;
    private static final int PIN = 0;
    private static final int PUK = 1;
    private static final byte[] DEFAULT_MGM_KEY = {1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 6, 7, 8,
            1, 2, 3, 4, 5, 6, 7, 8};

    private final SecureRandom mRandom = new SecureRandom();
    private final byte[][] mRefs = new byte[2][];
    private final int[] mTries = new int[2];
    private byte[] mMgmKey;
    private byte[] mWitness;
    private boolean mPinVerified;
    private boolean mMgmAuthenticated;
    // Data objects by their tag (5FC105 ...), slot keys by slot id: RSA as {p, q, dP, dQ, qInv}
    // or an ECPrivateKey
    private final Map<Integer, byte[]> mObjects = new HashMap<>();
    private final Map<Integer, Object> mKeys = new HashMap<>();
    private final Map<Integer, Integer> mAlgorithms = new HashMap<>();

    public StandInPivApplet() {
        reset();
    }

    private void reset() {
        mRefs[PIN] = padded("123456");
        mRefs[PUK] = padded("12345678");
        mTries[PIN] = TRIES;
        mTries[PUK] = TRIES;
        mMgmKey = DEFAULT_MGM_KEY.clone();
        mWitness = null;
        mPinVerified = false;
        mMgmAuthenticated = false;
        mObjects.clear();
        mKeys.clear();
        mAlgorithms.clear();
    }

    @Override
    public byte[] process(int cla, int ins, int p1, int p2, byte[] data) {
        try {
            switch (ins) {
                case 0x20:
                    return verify(p2, data);
                case 0x24:
                    return changeReference(p2, data);
                case 0x2C:
                    return resetRetry(data);
                case 0x87:
                    return generalAuthenticate(p1, p2, data);
                case 0xCF:
                    return setManagementKey(data);
                case 0x47:
                    return generate(p2, data);
                case 0xE3:
                    return importKey(p1, p2, data);
                case 0xDB:
                    return putData(data);
                case 0xCB:
                    return getData(data);
                case 0xFC:
                    if (mTries[PIN] > 0 || mTries[PUK] > 0) {
                        return sw(0x6985);
                    }
                    reset();
                    return sw(0x9000);
                default:
                    return null;
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            return sw(0x6A80);
        }
    }

    private byte[] verify(int p2, byte[] data) {
        int which = reference(p2);
        if (which < 0) {
            return sw(0x6A86);
        }
        // An empty data field is compared like any other value, so it fails and costs a try,
        // unlike a PIV card, where VERIFY without data only reports 9000 when already verified or
        // 63Cx with the tries left.
        int status = check(which, data);
        if (which == PIN) {
            mPinVerified = status == 0x9000;
        }
        return sw(status);
    }

    private byte[] changeReference(int p2, byte[] data) {
        int which = reference(p2);
        if (which < 0 || data.length != 16) {
            return sw(which < 0 ? 0x6A86 : 0x6A80);
        }
        int status = check(which, Arrays.copyOf(data, 8));
        if (status == 0x9000) {
            // The new value is stored as given, with no check of its length or characters, unlike
            // a PIV card, which refuses a PIN shorter than six digits.
            mRefs[which] = Arrays.copyOfRange(data, 8, 16);
        }
        return sw(status);
    }

    private byte[] resetRetry(byte[] data) {
        if (data.length != 16) {
            return sw(0x6A80);
        }
        int status = check(PUK, Arrays.copyOf(data, 8));
        if (status == 0x9000) {
            mRefs[PIN] = Arrays.copyOfRange(data, 8, 16);
            mTries[PIN] = TRIES;
        }
        return sw(status);
    }

    /**
     * 9000 and the tries restored when the value matches, 63Cx with x tries left when it does
     * not, 6983 once no tries are left.
     */
    private int check(int which, byte[] given) {
        if (mTries[which] == 0) {
            return 0x6983;
        }
        if (Arrays.equals(mRefs[which], given)) {
            mTries[which] = TRIES;
            return 0x9000;
        }
        mTries[which]--;
        return 0x63C0 | mTries[which];
    }

    private byte[] generalAuthenticate(int p1, int p2, byte[] data) throws GeneralSecurityException {
        Map<Integer, byte[]> inner = decode(value(0x7C, data));
        if (p2 == 0x9B) {
            if (p1 != 0x03) {
                return sw(0x6A86);
            }
            byte[] witness = inner.get(0x80);
            if (witness != null && witness.length == 0) {
                // Step 1: a fresh witness, encrypted under the management key
                mMgmAuthenticated = false;
                mWitness = new byte[8];
                mRandom.nextBytes(mWitness);
                return answer(0x7C, tlv(0x80, des(Cipher.ENCRYPT_MODE, mWitness)));
            }
            byte[] challenge = inner.get(0x81);
            // Step 2: the host must have decrypted the witness; it gets its challenge encrypted
            boolean ok = mWitness != null && Arrays.equals(mWitness, witness) && challenge != null;
            mWitness = null;
            if (!ok) {
                return sw(0x6982);
            }
            mMgmAuthenticated = true;
            return answer(0x7C, tlv(0x82, des(Cipher.ENCRYPT_MODE, challenge)));
        }
        Object key = mKeys.get(p2);
        byte[] block = inner.get(0x81);
        if (key == null || block == null || mAlgorithms.get(p2) != p1) {
            return sw(key == null ? 0x6A82 : 0x6A80);
        }
        // A verified PIN stays valid for every later private key use in any slot, unlike a PIV
        // card, where the digital signature key in 9C needs the PIN verified again right before
        // each use.
        if (!mPinVerified) {
            return sw(0x6982);
        }
        byte[] result;
        if (key instanceof ECPrivateKey) {
            Signature ecdsa = Signature.getInstance("NONEwithECDSA");
            ecdsa.initSign((ECPrivateKey) key);
            ecdsa.update(block);
            result = ecdsa.sign();
        } else {
            result = rawRsa((BigInteger[]) key, block);
        }
        return answer(0x7C, tlv(0x82, result));
    }

    /**
     * The private RSA operation on a block, by the Chinese remainder theorem from p, q, dP, dQ
     * and qInv, answered as long as the modulus.
     */
    private static byte[] rawRsa(BigInteger[] k, byte[] block) {
        BigInteger n = k[0].multiply(k[1]);
        BigInteger c = new BigInteger(1, block);
        if (c.compareTo(n) >= 0) {
            throw new IllegalArgumentException("block not below the modulus");
        }
        BigInteger m1 = c.modPow(k[2], k[0]);
        BigInteger m2 = c.modPow(k[3], k[1]);
        BigInteger m = m2.add(k[4].multiply(m1.subtract(m2)).mod(k[0]).multiply(k[1]));
        return unsigned(m, (n.bitLength() + 7) / 8);
    }

    private byte[] setManagementKey(byte[] data) {
        if (!mMgmAuthenticated) {
            return sw(0x6982);
        }
        if (data.length != 27 || data[0] != 0x03 || (data[1] & 0xFF) != 0x9B || data[2] != 24) {
            return sw(0x6A80);
        }
        mMgmKey = Arrays.copyOfRange(data, 3, 27);
        return sw(0x9000);
    }

    private byte[] generate(int slot, byte[] data) throws GeneralSecurityException {
        if (!mMgmAuthenticated) {
            return sw(0x6982);
        }
        if (!isKeySlot(slot)) {
            return sw(0x6A86);
        }
        byte[] algorithm = decode(value(0xAC, data)).get(0x80);
        if (algorithm == null || algorithm.length != 1) {
            return sw(0x6A80);
        }
        int algo = algorithm[0] & 0xFF;
        KeyPairGenerator generator;
        if (algo == 0x06 || algo == 0x07) {
            generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(algo == 0x06 ? 1024 : 2048, mRandom);
        } else {
            generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec(curve(algo)), mRandom);
        }
        KeyPair pair = generator.generateKeyPair();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (pair.getPublic() instanceof RSAPublicKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
            RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
            store(slot, algo, new BigInteger[]{k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
                    k.getPrimeExponentQ(), k.getCrtCoefficient()});
            out.writeBytes(tlv(0x81, unsigned(pub.getModulus(), (algo == 0x06 ? 1024 : 2048) / 8)));
            out.writeBytes(tlv(0x82, pub.getPublicExponent().toByteArray()));
        } else {
            ECPublicKey pub = (ECPublicKey) pair.getPublic();
            int size = (pub.getParams().getCurve().getField().getFieldSize() + 7) / 8;
            store(slot, algo, pair.getPrivate());
            out.write(0x04);
            out.writeBytes(unsigned(pub.getW().getAffineX(), size));
            out.writeBytes(unsigned(pub.getW().getAffineY(), size));
            return answer(0x7F49, tlv(0x86, out.toByteArray()));
        }
        return answer(0x7F49, out.toByteArray());
    }

    private byte[] importKey(int algo, int slot, byte[] data) throws GeneralSecurityException {
        if (!mMgmAuthenticated) {
            return sw(0x6982);
        }
        if (!isKeySlot(slot)) {
            return sw(0x6A86);
        }
        Map<Integer, byte[]> parts = decode(data);
        if (algo == 0x06 || algo == 0x07) {
            BigInteger[] k = new BigInteger[5];
            for (int i = 0; i < 5; i++) {
                k[i] = new BigInteger(1, parts.get(i + 1));
            }
            store(slot, algo, k);
        } else {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec(curve(algo)));
            ECPrivateKeySpec spec = new ECPrivateKeySpec(new BigInteger(1, parts.get(0x06)),
                    parameters.getParameterSpec(ECParameterSpec.class));
            store(slot, algo, KeyFactory.getInstance("EC").generatePrivate(spec));
        }
        return sw(0x9000);
    }

    private static boolean isKeySlot(int slot) {
        return slot == 0x9A || slot == 0x9C || slot == 0x9D || slot == 0x9E
                || (slot >= 0x82 && slot <= 0x95) || slot == 0xF9;
    }

    private void store(int slot, int algo, Object key) {
        mKeys.put(slot, key);
        mAlgorithms.put(slot, algo);
    }

    private byte[] putData(byte[] data) {
        if (!mMgmAuthenticated) {
            return sw(0x6982);
        }
        Map<Integer, byte[]> map = decode(data);
        int id = new BigInteger(1, map.get(0x5C)).intValue();
        byte[] contents = map.get(0x53);
        if (contents == null || contents.length == 0) {
            mObjects.remove(id);
        } else {
            mObjects.put(id, contents);
        }
        return sw(0x9000);
    }

    private byte[] getData(byte[] data) {
        // Any stored object is returned without a PIN check, unlike a PIV card, where objects such
        // as the facial image, the fingerprints and the printed information are read only after
        // PIN verification.
        byte[] contents = mObjects.get(new BigInteger(1, value(0x5C, data)).intValue());
        return contents == null ? sw(0x6A82) : answer(0x53, contents);
    }

    private byte[] des(int mode, byte[] block) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(mMgmKey, "DESede"));
        return cipher.doFinal(block);
    }

    private static String curve(int algo) {
        if (algo == 0x11) {
            return "secp256r1";
        }
        if (algo == 0x14) {
            return "secp384r1";
        }
        throw new IllegalArgumentException("algorithm " + algo);
    }

    private static int reference(int p2) {
        return p2 == 0x80 ? PIN : p2 == 0x81 ? PUK : -1;
    }

    private static byte[] padded(String value) {
        byte[] bytes = Arrays.copyOf(value.getBytes(), 8);
        Arrays.fill(bytes, value.length(), 8, (byte) 0xFF);
        return bytes;
    }

    private static byte[] unsigned(BigInteger n, int length) {
        byte[] bytes = n.toByteArray();
        byte[] out = new byte[length];
        int count = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - count, out, length - count, count);
        return out;
    }

    /**
     * The stand-in's own BER-TLV reading: one or two byte tags, lengths short, 81 xx or 82 xx xx.
     */
    private static Map<Integer, byte[]> decode(byte[] data) {
        Map<Integer, byte[]> map = new LinkedHashMap<>();
        int pos = 0;
        while (pos < data.length) {
            int tag = data[pos++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                tag = (tag << 8) | (data[pos++] & 0xFF);
            }
            int length = data[pos++] & 0xFF;
            if (length > 0x80) {
                int count = length - 0x80;
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (data[pos++] & 0xFF);
                }
            }
            map.put(tag, Arrays.copyOfRange(data, pos, pos + length));
            pos += length;
        }
        return map;
    }

    private static byte[] value(int tag, byte[] data) {
        byte[] value = decode(data).get(tag);
        if (value == null) {
            throw new IllegalArgumentException("no tag " + Integer.toHexString(tag));
        }
        return value;
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length >= 0x80) {
            out.write(0x81);
        }
        out.write(value.length);
        out.writeBytes(value);
        return out.toByteArray();
    }

    private static byte[] answer(int tag, byte[] value) {
        return StandInKey.concat(tlv(tag, value), sw(0x9000));
    }

    private static byte[] sw(int status) {
        return StandInKey.sw(status);
    }
}
