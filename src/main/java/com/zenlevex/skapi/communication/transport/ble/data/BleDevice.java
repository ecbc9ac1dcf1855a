package com.zenlevex.skapi.communication.transport.ble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A BLE device found by a scan.
 */
public class BleDevice {
    private final BluetoothDevice m_Device;

    public BleDevice(BluetoothDevice device) {
        m_Device = device;
    }

    public BluetoothDevice getDevice() {
        return m_Device;
    }

    public String getMac() {
        return m_Device.getAddress();
    }

    /**
     * The device name, or null when unknown or when the BLUETOOTH_CONNECT permission is missing.
     */
    public String getName() {
        try {
            return m_Device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }
}
