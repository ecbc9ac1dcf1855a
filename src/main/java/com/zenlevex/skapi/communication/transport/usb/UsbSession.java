/*
 * Wraps one attached USB key and its UsbManager so that callers can open an ISO 7816 link to it.
 * Both public open methods go through one private routine. That routine checks the device
 * permission, picks the first interface of the wanted class, and takes its first IN and first OUT
 * endpoint of the wanted transfer type. It then opens the device, claims the interface and hands
 * the connection to UsbIso7816Connection, with a flag that chooses CCID or HID framing. Each call
 * opens a new device connection, and the session keeps only the manager and the device.
 */
package com.zenlevex.skapi.communication.transport.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.zenlevex.skapi.communication.exceptions.FtkeyCommunicationException;
import com.zenlevex.skapi.communication.exceptions.NoPermissionsException;
import com.zenlevex.skapi.communication.transport.FtKeySession;
import com.zenlevex.skapi.communication.transport.Iso7816Connection;

/**
 * One attached USB key. Opens an ISO 7816 connection over its CCID interface, or over its HID
 * interface with CTAPHID framing.
 */
public class UsbSession implements FtKeySession {
    private final UsbManager m_UsbManager;
    private final UsbDevice m_UsbDevice;

    public UsbSession(UsbManager usbManager, UsbDevice usbDevice) {
        m_UsbManager = usbManager;
        m_UsbDevice = usbDevice;
    }

    public UsbDevice getUsbDevice() {
        return m_UsbDevice;
    }

    /**
     * Claims the CCID interface (class 0x0B) and talks over its bulk endpoints.
     */
    @Override
    public Iso7816Connection openIso7816Connection() throws FtkeyCommunicationException {
        return open(UsbConstants.USB_CLASS_CSCID, UsbConstants.USB_ENDPOINT_XFER_BULK, true);
    }

    /**
     * Claims the HID interface (class 0x03) and talks over its interrupt endpoints.
     */
    public Iso7816Connection openIso7816Connection_HID() throws FtkeyCommunicationException {
        return open(UsbConstants.USB_CLASS_HID, UsbConstants.USB_ENDPOINT_XFER_INT, false);
    }

    private Iso7816Connection open(int interfaceClass, int transferType, boolean isCCID)
            throws FtkeyCommunicationException {
        // The permission is checked before any lookup, so a missing grant is reported as
        // NoPermissionsException rather than as a failed open.
        if (!m_UsbManager.hasPermission(m_UsbDevice)) {
            throw new NoPermissionsException(m_UsbDevice);
        }

        UsbInterface usbInterface = null;
        // The loop condition stops at the first interface whose class matches, so later interfaces
        // of the same class are ignored.
        for (int i = 0; i < m_UsbDevice.getInterfaceCount() && usbInterface == null; i++) {
            if (m_UsbDevice.getInterface(i).getInterfaceClass() == interfaceClass) {
                usbInterface = m_UsbDevice.getInterface(i);
            }
        }
        if (usbInterface == null) {
            throw new FtkeyCommunicationException("No USB interface of class " + interfaceClass);
        }

        // First IN and first OUT endpoint of the wanted transfer type
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != transferType) {
                continue;
            }
            // The null checks keep the first endpoint in each direction, so a later IN or OUT
            // endpoint of the same type does not replace it.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && in == null) {
                in = endpoint;
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && out == null) {
                out = endpoint;
            }
        }
        if (in == null || out == null) {
            throw new FtkeyCommunicationException("USB interface lacks IN or OUT endpoint");
        }

        UsbDeviceConnection connection = m_UsbManager.openDevice(m_UsbDevice);
        if (connection == null) {
            throw new FtkeyCommunicationException("Cannot open USB device");
        }
        // force = true detaches a kernel driver, e.g. the HID one
        if (!connection.claimInterface(usbInterface, true)) {
            // The caller never receives this connection when the claim fails, so it is closed here
            // or the device handle would stay open.
            connection.close();
            throw new FtkeyCommunicationException("Cannot claim USB interface");
        }
        // isCCID is true only on the openIso7816Connection path and false on the HID path.
        return new UsbIso7816Connection(connection, in, out, isCCID);
    }
}
