/*
 * Abstract listener for BleManager.setMtu that reports either a failure or the MTU that was set.
 */
package com.zenlevex.skapi.communication.transport.ble.callback;

import com.zenlevex.skapi.communication.transport.ble.exception.BleException;

/**
 * Result of BleManager.setMtu.
 */
public abstract class BleMtuChangedCallback {

    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
