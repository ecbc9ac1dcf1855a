/*
 * Assigns each transport a fixed int code; OTP, HID, BLE and CCID each set one distinct bit.
 */
package com.zenlevex.skapi.utils;

public enum Transmit {
    NONE            (0x00),
    OTP             (0x10),
    HID             (0x20),
    BLE             (0x40),
    CCID            (0x80),
    NFC   (0xE0);

    public final int value;
    Transmit(int _value){ value = _value; }
}
