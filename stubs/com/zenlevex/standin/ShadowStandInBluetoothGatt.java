package com.zenlevex.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the stand-in of a BLE key peripheral (a device, not rebuilt): the GATT client link.
 * Bytes written to a characteristic go to the peripheral attached at connect time, and the
 * peripheral's notifications reach the app's callback through sendNotification().
 */
@Implements(BluetoothGatt.class)
public class ShadowStandInBluetoothGatt extends ShadowBluetoothGatt {

    private StandInBlePeripheral mPeripheral;

    void attach(StandInBlePeripheral peripheral) {
        mPeripheral = peripheral;
    }

    /**
     * Runs for each accepted write: the peripheral takes the bytes, the write is acknowledged,
     * then the peripheral answers a completed frame.
     */
    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean complete = mPeripheral != null && mPeripheral.received(characteristic);
        boolean accepted = super.writeIncomingCharacteristic(characteristic);
        if (complete) {
            mPeripheral.answer();
        }
        return accepted;
    }

    void sendNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }
}
