/*
 * Callback contract for a USB session being received, removed, or reporting an error.
 */
package com.zenlevex.skapi.communication.transport.usb;

public interface UsbSessionListener {

    void onSessionReceived(UsbSession usbSession);
    void onSessionRemoved(UsbSession usbSession);
    void onError(UsbSession usbSession, Throwable error);

}
