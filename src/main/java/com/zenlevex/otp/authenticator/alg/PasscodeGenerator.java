package com.zenlevex.otp.authenticator.alg;

import java.nio.ByteBuffer;

/**
 * HOTP code generation of RFC 4226: the signer's HMAC over the 8-byte big-endian state, dynamic
 * truncation, then the last passCodeLength decimal digits, zero-padded.
 */
public class PasscodeGenerator {

    private static final int[] DIGITS_POWER = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

    private final Signer signer;
    private final int codeLength;

    /**
     * Computes an HMAC over the given data; DecodeUntil.getSigningOracle builds one from a key.
     */
    public interface Signer {
        byte[] sign(byte[] data) throws Exception;
    }

    public PasscodeGenerator(Signer signer, int passCodeLength) {
        this.signer = signer;
        this.codeLength = passCodeLength;
    }

    public String generateResponseCode(long state) throws Exception {
        return generateResponseCode(ByteBuffer.allocate(8).putLong(state).array());
    }

    public String generateResponseCode(byte[] challenge) throws Exception {
        byte[] hash = signer.sign(challenge);
        int offset = hash[hash.length - 1] & 0x0F;
        int binary = ((hash[offset] & 0x7F) << 24)
                | ((hash[offset + 1] & 0xFF) << 16)
                | ((hash[offset + 2] & 0xFF) << 8)
                | (hash[offset + 3] & 0xFF);
        String code = Integer.toString(binary % DIGITS_POWER[codeLength]);
        StringBuilder sb = new StringBuilder();
        for (int i = code.length(); i < codeLength; i++) {
            sb.append('0');
        }
        return sb.append(code).toString();
    }
}
