package com.zenlevex.standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in of the USB wire to a key (a device, not rebuilt): a Robolectric shadow of
 * UsbDeviceConnection that hands bulk and interrupt OUT bytes and control transfers to the
 * StandInUsb reader plugged in as the connection's device, and serves IN reads from it. A device
 * that is not (or no longer) plugged in fails every transfer with -1.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowStandInUsbDeviceConnection extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection mRealConnection;

    private UsbDevice device() {
        return ReflectionHelpers.getField(mRealConnection, "mDevice");
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        return StandInUsb.transfer(device(), endpoint, buffer, offset, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return StandInUsb.transfer(device(), endpoint, buffer, 0, length);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        return StandInUsb.control(device(), requestType, request, value, buffer, length);
    }
}
