package com.zenlevex.skapi.communication.transport.ble.callback;

import com.zenlevex.skapi.communication.transport.ble.exception.BleException;

/**
 * Result of BleManager.notify and the notifications of that characteristic that follow.
 */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
