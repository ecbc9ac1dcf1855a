package com.zenlevex.skapi.communication.transport.ble.scan;

import java.util.UUID;

/**
 * What BleManager scans for and how long, and whether connections auto-connect.
 */
public class BleScanRuleConfig {
    private UUID[] m_ServiceUuids;
    private String[] m_DeviceNames;
    private boolean m_Fuzzy;
    private String m_DeviceMac;
    private boolean m_AutoConnect;
    private long m_ScanTimeOut = 10000;

    /**
     * Service UUIDs to scan for; null entries are skipped.
     */
    public UUID[] getServiceUuids() {
        return m_ServiceUuids;
    }

    /**
     * Names to accept; empty entries are skipped, and no names accepts every device.
     */
    public String[] getDeviceNames() {
        return m_DeviceNames;
    }

    /**
     * True when a device name only has to contain one of the names.
     */
    public boolean isFuzzy() {
        return m_Fuzzy;
    }

    public String getDeviceMac() {
        return m_DeviceMac;
    }

    public boolean isAutoConnect() {
        return m_AutoConnect;
    }

    /**
     * Scan length in milliseconds; 0 or less scans until cancelled. 10 s by default.
     */
    public long getScanTimeOut() {
        return m_ScanTimeOut;
    }

    /**
     * Builds a BleScanRuleConfig.
     */
    public static class Builder {
        private final BleScanRuleConfig m_Config = new BleScanRuleConfig();

        public Builder setServiceUuids(UUID[] uuids) {
            m_Config.m_ServiceUuids = uuids;
            return this;
        }

        public Builder setDeviceName(boolean fuzzy, String... names) {
            m_Config.m_Fuzzy = fuzzy;
            m_Config.m_DeviceNames = names;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            m_Config.m_DeviceMac = mac;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            m_Config.m_AutoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            m_Config.m_ScanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return m_Config;
        }
    }
}
