/*
 * Callback both token classes use to report an operation code and result.
 */
package com.zenlevex.otp.authenticator.module;

public interface ResultListener {

    void onResult(int operation, Object result);
}
