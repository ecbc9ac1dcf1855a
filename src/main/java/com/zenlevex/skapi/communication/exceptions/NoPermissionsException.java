package com.zenlevex.skapi.communication.exceptions;

import android.hardware.usb.UsbDevice;
import android.os.Build;

/**
 * This exception is thrown if no permissions are granted to communicate with the device.
 *
 */

public class NoPermissionsException extends FtkeyCommunicationException {
    static final long serialVersionUID = 1L;

    /**
     * getProductName exists only from Lollipop (API 21); older releases fall back to the device
     * name.
     */
    public NoPermissionsException(UsbDevice device) {
        super("No permission granted to communicate with device " +
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? device.getProductName() : device.getDeviceName()));
    }
}
