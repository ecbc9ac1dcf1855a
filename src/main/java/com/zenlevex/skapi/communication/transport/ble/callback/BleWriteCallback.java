package com.zenlevex.skapi.communication.transport.ble.callback;

import com.zenlevex.skapi.communication.transport.ble.exception.BleException;

/**
 * Progress of BleManager.write: one onWriteSuccess per packet written, or one onWriteFailure.
 */
public abstract class BleWriteCallback {

    /**
     * @param current   1-based number of the packet just written
     * @param total     number of packets
     * @param justWrite the bytes of that packet
     */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
