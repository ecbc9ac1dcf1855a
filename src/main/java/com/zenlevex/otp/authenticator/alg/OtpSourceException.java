/*
 * Checked exception raised when an OTP code or challenge response cannot be produced.
 */
package com.zenlevex.otp.authenticator.alg;

public class OtpSourceException extends Exception {

  public OtpSourceException(String message) {
    super(message);
  }

  public OtpSourceException(String message, Throwable cause) {
    super(message, cause);
  }
}
