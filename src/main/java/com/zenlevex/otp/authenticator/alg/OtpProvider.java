package com.zenlevex.otp.authenticator.alg;

import com.zenlevex.otp.authenticator.entity.Constant;
import com.zenlevex.otp.authenticator.utils.DecodeUntil;

import java.nio.charset.StandardCharsets;

/**
 * OtpSource of the phone tokens: HOTP (RFC 4226) from the counter, TOTP (RFC 6238) from the Unix
 * time in seconds divided by the interval. The secret is hex text, signed through
 * DecodeUntil.getSigningOracle with the account's algorithm.
 */
public class OtpProvider implements OtpSource {

    @Override
    public String getNextCode(String algorithm, String secret, String counter, int digit, int interval, int time, int otpType)
            throws OtpSourceException {
        long state;
        try {
            state = otpType == Constant.TYPE_HOTP ? Long.parseLong(counter) : time / interval;
        } catch (NumberFormatException | ArithmeticException e) {
            throw new OtpSourceException("Invalid counter or interval", e);
        }
        try {
            return generator(algorithm, secret, digit).generateResponseCode(state);
        } catch (OtpSourceException e) {
            throw e;
        } catch (Exception e) {
            throw new OtpSourceException("Cannot compute the code", e);
        }
    }

    /**
     * The challenge text is signed as UTF-8 bytes and truncated to digit decimal digits.
     */
    @Override
    public String respondToChallenge(String algorithm, String secret, String counter, int digit, int interval, int time, int otpType, String challenge)
            throws OtpSourceException {
        try {
            return generator(algorithm, secret, digit).generateResponseCode(challenge.getBytes(StandardCharsets.UTF_8));
        } catch (OtpSourceException e) {
            throw e;
        } catch (Exception e) {
            throw new OtpSourceException("Cannot compute the response", e);
        }
    }

    private PasscodeGenerator generator(String algorithm, String secret, int digit) throws OtpSourceException {
        PasscodeGenerator.Signer signer = DecodeUntil.getSigningOracle(secret, algorithm);
        if (signer == null) {
            throw new OtpSourceException("Cannot build a signer for " + algorithm);
        }
        return new PasscodeGenerator(signer, digit);
    }
}
