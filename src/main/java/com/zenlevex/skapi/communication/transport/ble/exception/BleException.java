package com.zenlevex.skapi.communication.transport.ble.exception;

/**
 * Why a BLE operation failed. It is handed to failure callbacks, not thrown.
 */
public class BleException {
    private final String m_Description;

    public BleException(String description) {
        m_Description = description;
    }

    public String getDescription() {
        return m_Description;
    }

    @Override
    public String toString() {
        return "BleException: " + m_Description;
    }
}
