package com.zenlevex.skapi.piv;

import com.zenlevex.skapi.utils.SKError;
import com.zenlevex.skapi.utils.SKException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;

/**
 * Host-side padding for PIV key operations, since the card applies its private key to a raw
 * block. pad() hashes a message and builds the block to sign: PKCS#1 v1.5 type 1 for RSA, the
 * hash fitted to the curve size for ECDSA. unpad() removes the padding from a block the card
 * decrypted, following the padding named by the caller's Cipher.
 */
public class Padding {
    // DER DigestInfo prefixes from PKCS#1 (RFC 8017); the hash follows directly
    private static final byte[] DIGEST_INFO_SHA1 = {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04,
            0x14
    };
    private static final byte[] DIGEST_INFO_SHA224 = {
            0x30, 0x2D, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
            0x02, 0x04, 0x05, 0x00, 0x04, 0x1C
    };
    private static final byte[] DIGEST_INFO_SHA256 = {
            0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
            0x02, 0x01, 0x05, 0x00, 0x04, 0x20
    };
    private static final byte[] DIGEST_INFO_SHA384 = {
            0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
            0x02, 0x02, 0x05, 0x00, 0x04, 0x30
    };
    private static final byte[] DIGEST_INFO_SHA512 = {
            0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
            0x02, 0x03, 0x05, 0x00, 0x04, 0x40
    };

    // PKCS#1 v1.5 needs at least 8 padding bytes
    private static final int MIN_PADDING_LENGTH = 8;

    private Padding() {
    }

    /**
     * Hashes message with the digest named by the signature's algorithm ("SHA256withRSA",
     * "SHA384withECDSA"; SHA-1, 224, 256, 384 and 512 are supported) and returns the block the
     * card signs. RSA1024 and RSA2048 give a 128 or 256 byte block 00 01 FF..FF 00
     * DigestInfo(hash). ECCP256 and ECCP384 give the hash as 32 or 48 bytes: a longer hash keeps
     * its leftmost bytes, a shorter one is left-padded with zeros, as ECDSA reads it.
     *
     * @throws NoSuchAlgorithmException when the digest is not supported, or the signature is not
     *                                  plain RSA (PKCS#1 v1.5) for an RSA key or ECDSA for an EC
     *                                  key
     */
    public static byte[] pad(KeyType type, byte[] message, Signature signature)
            throws NoSuchAlgorithmException {
        if (message == null) {
            throw new IllegalArgumentException("No message to sign");
        }
        if (signature == null) {
            throw new NoSuchAlgorithmException("No signature algorithm given");
        }

        String algorithm = signature.getAlgorithm();
        String upper = algorithm.toUpperCase(Locale.ROOT);
        int with = upper.indexOf("WITH");
        if (with <= 0) {
            throw new NoSuchAlgorithmException("Cannot find the digest in " + algorithm);
        }
        String digestName = upper.substring(0, with).replace("-", "");
        String keyName = upper.substring(with + 4);

        byte[] hash;
        byte[] digestInfo;
        switch (digestName) {
            case "SHA1":
                hash = MessageDigest.getInstance("SHA-1").digest(message);
                digestInfo = DIGEST_INFO_SHA1;
                break;
            case "SHA224":
                hash = MessageDigest.getInstance("SHA-224").digest(message);
                digestInfo = DIGEST_INFO_SHA224;
                break;
            case "SHA256":
                hash = MessageDigest.getInstance("SHA-256").digest(message);
                digestInfo = DIGEST_INFO_SHA256;
                break;
            case "SHA384":
                hash = MessageDigest.getInstance("SHA-384").digest(message);
                digestInfo = DIGEST_INFO_SHA384;
                break;
            case "SHA512":
                hash = MessageDigest.getInstance("SHA-512").digest(message);
                digestInfo = DIGEST_INFO_SHA512;
                break;
            default:
                throw new NoSuchAlgorithmException("Unsupported digest in " + algorithm);
        }

        switch (type) {
            case RSA1024:
                requireKeyName(keyName, "RSA", algorithm, type);
                return pkcs1Type1(digestInfo, hash, 128);
            case RSA2048:
                requireKeyName(keyName, "RSA", algorithm, type);
                return pkcs1Type1(digestInfo, hash, 256);
            case ECCP256:
                requireKeyName(keyName, "ECDSA", algorithm, type);
                return fitHash(hash, 32);
            case ECCP384:
                requireKeyName(keyName, "ECDSA", algorithm, type);
                return fitHash(hash, 48);
            default:
                throw new NoSuchAlgorithmException("Unsupported key type " + type);
        }
    }

    /**
     * Removes padding from a block the card decrypted, by the padding in the cipher's
     * transformation. "RSA/ECB/PKCS1Padding" strips a PKCS#1 v1.5 type 2 block
     * (00 02 nonzero bytes 00 message) and returns the message; "RSA/ECB/NoPadding" returns the
     * block as is. A block that is not valid type 2 padding gives null, the same result decrypt
     * gives for a failed card operation.
     *
     * @throws SKException ERR_PIV_ALGORITHM when the cipher is not RSA or names another padding,
     *                     including a bare "RSA", whose default padding differs between providers
     */
    public static byte[] unpad(byte[] padded, Cipher cipher) throws SKException {
        if (cipher == null) {
            throw new SKException(SKError.ERR_PIV_ALGORITHM);
        }

        String[] parts = cipher.getAlgorithm().split("/");
        if (parts.length != 3 || !"RSA".equalsIgnoreCase(parts[0].trim())) {
            throw new SKException(SKError.ERR_PIV_ALGORITHM);
        }

        String padding = parts[2].trim();
        if ("NoPadding".equalsIgnoreCase(padding)) {
            return padded;
        } else if ("PKCS1Padding".equalsIgnoreCase(padding)) {
            return pkcs1Type2Strip(padded);
        } else {
            throw new SKException(SKError.ERR_PIV_ALGORITHM);
        }
    }

    private static void requireKeyName(String keyName, String expected, String algorithm,
                                       KeyType type) throws NoSuchAlgorithmException {
        if (!expected.equals(keyName)) {
            throw new NoSuchAlgorithmException(algorithm + " cannot be used with " + type);
        }
    }

    /**
     * 00 01 FF..FF 00 DigestInfo hash, blockSize bytes long.
     */
    private static byte[] pkcs1Type1(byte[] digestInfo, byte[] hash, int blockSize)
            throws NoSuchAlgorithmException {
        int dataLength = digestInfo.length + hash.length;
        int paddingLength = blockSize - 3 - dataLength;
        if (paddingLength < MIN_PADDING_LENGTH) {
            throw new NoSuchAlgorithmException("Digest too long for a " + blockSize
                    + " byte block");
        }

        byte[] block = new byte[blockSize];
        block[0] = 0x00;
        block[1] = 0x01;
        Arrays.fill(block, 2, 2 + paddingLength, (byte) 0xFF);
        block[2 + paddingLength] = 0x00;
        System.arraycopy(digestInfo, 0, block, 3 + paddingLength, digestInfo.length);
        System.arraycopy(hash, 0, block, 3 + paddingLength + digestInfo.length, hash.length);

        return block;
    }

    /**
     * The hash as exactly size bytes: cut to its leftmost bytes or left-padded with zeros.
     */
    private static byte[] fitHash(byte[] hash, int size) {
        if (hash.length >= size) {
            return Arrays.copyOf(hash, size);
        }
        byte[] out = new byte[size];
        System.arraycopy(hash, 0, out, size - hash.length, hash.length);
        return out;
    }

    /**
     * The message inside 00 02 PS 00 message, where PS is at least 8 nonzero bytes; null when the
     * block does not have that form.
     */
    private static byte[] pkcs1Type2Strip(byte[] padded) {
        if (padded == null || padded.length < 3 + MIN_PADDING_LENGTH
                || padded[0] != 0x00 || padded[1] != 0x02) {
            return null;
        }

        int separator = -1;
        for (int i = 2; i < padded.length; i++) {
            if (padded[i] == 0x00) {
                separator = i;
                break;
            }
        }
        if (separator < 2 + MIN_PADDING_LENGTH) {
            return null;
        }

        return Arrays.copyOfRange(padded, separator + 1, padded.length);
    }
}
