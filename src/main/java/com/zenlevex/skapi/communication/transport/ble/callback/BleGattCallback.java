package com.zenlevex.skapi.communication.transport.ble.callback;

import android.bluetooth.BluetoothGatt;

import com.zenlevex.skapi.communication.transport.ble.data.BleDevice;
import com.zenlevex.skapi.communication.transport.ble.exception.BleException;

/**
 * Connection events of BleManager.connect. Apart from onStartConnect they arrive on a Bluetooth
 * binder thread.
 */
public abstract class BleGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFail(BleException exception);

    /**
     * Connected and services discovered.
     */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /**
     * A connected device went away; isActiveDisConnected is true when BleManager.disconnect did it.
     */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
