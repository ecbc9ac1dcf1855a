package com.zenlevex.skapi.communication.transport.ble.callback;

import com.zenlevex.skapi.communication.transport.ble.data.BleDevice;

import java.util.List;

/**
 * Results of BleManager.scan, delivered on the main thread.
 */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /**
     * Every advertisement that passes the scan rule, repeats included. Does nothing by default.
     */
    public void onLeScan(BleDevice bleDevice) {
    }

    /**
     * Each device the first time it is seen in this scan.
     */
    public abstract void onScanning(BleDevice bleDevice);

    /**
     * The scan timed out, was cancelled or failed; the list holds each device found once.
     */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
