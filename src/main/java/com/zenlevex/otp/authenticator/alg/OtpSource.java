package com.zenlevex.otp.authenticator.alg;

/**
 * Produces OTP codes and challenge responses from algorithm, secret, counter, digit count,
 * interval, time and otpType. Failure is reported by throwing OtpSourceException.
 */
public interface OtpSource {

  /**
   * @return On success, returns the next token to be used for login.
   * @throws OtpSourceException If not able to generate the next code.
   */
  String getNextCode(String algorithm, String secret, String counter, int digit, int interval, int time, int otpType)
  throws OtpSourceException;

  /**
   * Computes a response to the provided server-generated challenge.
   * @param challenge The challenge or nonce to be used for response computation.
   * @return On success, returns the response to the provided challenge.
   * @throws OtpSourceException If not able to generate a response.
   */
  String respondToChallenge(String algorithm, String secret, String counter, int digit, int interval, int time, int otpType, String challenge)
  throws OtpSourceException;
}
