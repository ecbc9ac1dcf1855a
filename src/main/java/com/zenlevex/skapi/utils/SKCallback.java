/*
 * Receives asynchronous results: a message plus an optional object on success, or an error
 * message.
 */
package com.zenlevex.skapi.utils;

public interface SKCallback {
    void onSuccess(String msg, Object object);

    void onError(String msg);
}
