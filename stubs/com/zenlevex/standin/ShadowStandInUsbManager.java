package com.zenlevex.standin;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in of the system's USB permission prompt (part of the phone, not rebuilt): a Robolectric
 * shadow of UsbManager that keeps the PendingIntent of a permission request for the StandInUsb
 * key, so that StandInUsb.answerPermission can answer it as the system does once the user taps.
 */
@Implements(UsbManager.class)
public class ShadowStandInUsbManager extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        StandInUsb.permissionAsked(device, pendingIntent);
    }
}
