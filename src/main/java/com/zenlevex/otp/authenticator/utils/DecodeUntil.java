/*
 * Builds HMAC signers for the passcode generator from a secret that StrTool.stringToBytes turns
 * into key bytes. Both overloads return a Signer that wraps one initialised Mac. When decoding,
 * algorithm lookup or key setup fails, they log the error and return null, so callers must test
 * for null.
 */
package com.zenlevex.otp.authenticator.utils;

import android.util.Log;

import com.zenlevex.otp.authenticator.alg.Base32String;
import com.zenlevex.otp.authenticator.alg.PasscodeGenerator;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DecodeUntil {

    private static String LOCAL_TAG ="error";

    /**
     * 动态口令算法
     *
     * @param secret:      Base32编码的密钥
     * @param algorithmId: 加密摘要算法
     * @return
     */
    public static PasscodeGenerator.Signer getSigningOracle(String secret, String algorithmId) {
        try {
            byte[] keyBytes = decodeKey(secret);
            // Appends the id to HMAC in upper case, so sha256 gives HMACSHA256. When
            // StrTool.strNotNull rejects the id, HMACSHA1 is used, and an unknown name ends in
            // NoSuchAlgorithmException and null.
            final Mac crypto = StrTool.strNotNull(algorithmId) ? Mac.getInstance("HMAC" + algorithmId.toUpperCase()) : Mac.getInstance("HMACSHA1");
            crypto.init(new SecretKeySpec(keyBytes, crypto.getAlgorithm()));
            return new PasscodeGenerator.Signer() {
                @Override
                public byte[] sign(byte[] data) {
                    // doFinal resets the Mac after each call, so one signer can sign repeatedly;
                    // it holds a single Mac, so calls on the same signer must not overlap.
                    return crypto.doFinal(data);
                }
            };
        } catch (Base32String.DecodingException decodingException) {
            Log.e(LOCAL_TAG, decodingException.getMessage());
        } catch (NoSuchAlgorithmException noSuchAlg) {
            Log.e(LOCAL_TAG, noSuchAlg.getMessage());
        } catch (InvalidKeyException invalidKey) {
            Log.e(LOCAL_TAG, invalidKey.getMessage());
        }
        return null;
    }

    private static byte[] decodeKey(String secret) throws Base32String.DecodingException {
        return StrTool.stringToBytes(secret);
    }

    /**
     * 默认是SHA1
     * @param secret
     * @return
     */
    public static PasscodeGenerator.Signer getSigningOracle(String secret) {
        try {
            // UrlTool calls this overload to check a scanned secret, and a null result makes it
            // reject the code.
            byte[] keyBytes = decodeKey(secret);
            final Mac mac = Mac.getInstance("HMACSHA1");
            mac.init(new SecretKeySpec(keyBytes, ""));
            return new PasscodeGenerator.Signer() {
                @Override
                public byte[] sign(byte[] data) {
                    return mac.doFinal(data);
                }
            };
        } catch (Base32String.DecodingException decodingException) {
            Log.e(LOCAL_TAG, decodingException.getMessage());
        } catch (NoSuchAlgorithmException noSuchAlg) {
            Log.e(LOCAL_TAG, noSuchAlg.getMessage());
        } catch (InvalidKeyException invalidKey) {
            Log.e(LOCAL_TAG, invalidKey.getMessage());
        }
        return null;
    }

}
