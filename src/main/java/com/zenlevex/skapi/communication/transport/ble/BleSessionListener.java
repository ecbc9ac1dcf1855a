/*
 * Callbacks fired when a BLE link is established and when it drops.
 */
package com.zenlevex.skapi.communication.transport.ble;

public interface BleSessionListener {

    void onSessionReceived();

    void onSessionRemoved();
}
