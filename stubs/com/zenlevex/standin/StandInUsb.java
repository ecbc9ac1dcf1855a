package com.zenlevex.standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in of a key plugged into the phone's USB port (a device, not rebuilt). It is a UsbDevice
 * with a CCID interface (class 0x0B, bulk IN/OUT) and a HID interface (class 0x03, interrupt
 * IN/OUT) in front of a StandInKey, reached through ShadowStandInUsbDeviceConnection (registered
 * in robolectric.properties).
 * CCID reader: PC_to_RDR_IccPowerOn (0x62) answers the ATR and PC_to_RDR_XfrBlock (0x6F) an APDU,
 * both as RDR_to_PC_DataBlock (0x80) echoing the slot and sequence; a compute command (INS 18) is
 * first answered with a time-extension status. HID: CTAPHID INIT echoes the nonce and assigns a
 * channel, MSG carries APDUs and CBOR CTAP2 requests, in 64-byte reports. Vendor control requests
 * C0/F0 read and 40/F1 write the two-byte interface setting. A key plugged in without permission
 * is answered through ShadowStandInUsbManager (register it too) and answerPermission.
 */
public final class StandInUsb {

    private static final int PACKET = 64;
    private static final int CCID_HEADER = 10;
    private static final int CTAPHID_INIT = 0x86;
    private static final int CTAPHID_MSG = 0x83;
    private static final int CTAPHID_CBOR = 0x90;
    private static final int CTAPHID_ERROR = 0xBF;
    private static final int BROADCAST = 0xFFFFFFFF;

    private static UsbDevice sDevice;
    private static StandInKey sKey;
    private static final ByteArrayOutputStream sCcidOut = new ByteArrayOutputStream();
    private static final ArrayDeque<byte[]> sCcidIn = new ArrayDeque<>();
    private static final ByteArrayOutputStream sHidOut = new ByteArrayOutputStream();
    private static final ArrayDeque<byte[]> sHidIn = new ArrayDeque<>();
    private static final Set<Integer> sChannels = new HashSet<>();
    private static int sHidChannel;
    private static int sHidCommand;
    private static int sHidLength;
    private static int sNextChannel;
    private static byte[] sInterface = new byte[2];
    private static int sPowerOns;
    private static PendingIntent sPermissionAsked;

    private StandInUsb() {
    }

    /**
     * Plugs the key in: the UsbManager lists it (with or without the app's permission) and the
     * attach broadcast goes out as the system sends it.
     */
    public static UsbDevice plugIn(Context context, StandInKey key, boolean hasPermission) {
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)});
        UsbInterface hid = new UsbInterface(1, 0, "FIDO", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, PACKET, 5),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, PACKET, 5)});
        UsbConfiguration configuration = new UsbConfiguration(1, "key", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{ccid, hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x096E, 0x0858, 0, 0, 0,
                "Stand-in", "Stand-in key", "1.00", new UsbConfiguration[]{configuration},
                key.getSerial(), false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return key.getSerial();
                    }
                });
        synchronized (StandInUsb.class) {
            clear();
            sDevice = device;
            sKey = key;
            sInterface = new byte[]{0x00, 0x03};
        }
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, hasPermission);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /**
     * Pulls the key out: the UsbManager forgets it, transfers fail and the detach broadcast goes
     * out. Call it after each test (it clears this stand-in's state).
     */
    public static void unplug(Context context) {
        UsbDevice device;
        synchronized (StandInUsb.class) {
            device = sDevice;
            clear();
        }
        if (device != null) {
            shadowOf(usbManager(context)).removeUsbDevice(device);
            context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                    .putExtra(UsbManager.EXTRA_DEVICE, device));
        }
    }

    static synchronized void permissionAsked(UsbDevice device, PendingIntent pendingIntent) {
        if (plugged(device)) {
            sPermissionAsked = pendingIntent;
        }
    }

    /**
     * The user answers the permission request for the key: the system records the grant and sends
     * the app's PendingIntent with the device and the answer filled in.
     *
     * @return false when no request is pending
     */
    public static boolean answerPermission(Context context, boolean granted) throws PendingIntent.CanceledException {
        PendingIntent pendingIntent;
        UsbDevice device;
        synchronized (StandInUsb.class) {
            pendingIntent = sPermissionAsked;
            device = sDevice;
            sPermissionAsked = null;
        }
        if (pendingIntent == null || device == null) {
            return false;
        }
        if (granted) {
            shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, true);
        }
        pendingIntent.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        return true;
    }

    /** How often the reader powered the key on (PC_to_RDR_IccPowerOn) since it was plugged in. */
    public static synchronized int powerOns() {
        return sPowerOns;
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private static void clear() {
        sDevice = null;
        sKey = null;
        sCcidOut.reset();
        sCcidIn.clear();
        sHidOut.reset();
        sHidIn.clear();
        sChannels.clear();
        sNextChannel = 1;
        sHidLength = -1;
        sPermissionAsked = null;
        sPowerOns = 0;
    }

    private static boolean plugged(UsbDevice device) {
        return sDevice != null && device != null && sDevice.getDeviceName().equals(device.getDeviceName());
    }

    /**
     * One bulk or interrupt transfer: OUT bytes go to the reader, IN reads take the next queued
     * packet (0 bytes when nothing is pending).
     */
    static synchronized int transfer(UsbDevice device, UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        if (!plugged(device)) {
            return -1;
        }
        boolean hid = endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (hid) {
                hidOut(Arrays.copyOfRange(buffer, offset, offset + length));
            } else {
                sCcidOut.write(buffer, offset, length);
                ccidOut();
            }
            return length;
        }
        ArrayDeque<byte[]> queue = hid ? sHidIn : sCcidIn;
        byte[] head = queue.peek();
        if (head == null) {
            return 0;
        }
        int size = Math.min(Math.min(length, endpoint.getMaxPacketSize()), head.length);
        System.arraycopy(head, 0, buffer, offset, size);
        queue.poll();
        if (size < head.length) {
            queue.push(Arrays.copyOfRange(head, size, head.length));
        }
        return size;
    }

    /**
     * Vendor requests: C0/F0 reads the two interface bytes, 40/F1 sets them from wValue.
     */
    static synchronized int control(UsbDevice device, int requestType, int request, int value, byte[] buffer, int length) {
        if (!plugged(device)) {
            return -1;
        }
        if (requestType == 0xC0 && request == 0xF0) {
            int size = Math.min(length, sInterface.length);
            System.arraycopy(sInterface, 0, buffer, 0, size);
            return size;
        }
        if (requestType == 0x40 && request == 0xF1) {
            sInterface = new byte[]{(byte) (value >> 8), (byte) value};
            return length;
        }
        return -1;
    }

    // CCID reader: whole PC_to_RDR messages are taken from the OUT bytes as they complete.
    private static void ccidOut() {
        byte[] bytes = sCcidOut.toByteArray();
        while (bytes.length >= CCID_HEADER) {
            ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            int type = header.get(0) & 0xFF;
            int length = header.getInt(1);
            int slot = header.get(5);
            int sequence = header.get(6);
            if (bytes.length < CCID_HEADER + length) {
                break;
            }
            byte[] data = Arrays.copyOfRange(bytes, CCID_HEADER, CCID_HEADER + length);
            bytes = Arrays.copyOfRange(bytes, CCID_HEADER + length, bytes.length);
            if (type == 0x62) {
                sPowerOns++;
                sCcidIn.add(ccidMessage(0x80, slot, sequence, 0x00, 0x00, atr()));
            } else if (type == 0x6F) {
                if (data.length > 1 && (data[1] & 0xFF) == 0x18) {
                    // Computing takes a while: ask the host for more time first
                    sCcidIn.add(ccidMessage(0x80, slot, sequence, 0x80, 0x01, new byte[0]));
                }
                sCcidIn.add(ccidMessage(0x80, slot, sequence, 0x00, 0x00, sKey.transceive(data)));
            } else {
                // RDR_to_PC_SlotStatus: command failed, command not supported
                sCcidIn.add(ccidMessage(0x81, slot, sequence, 0x40, 0x00, new byte[0]));
            }
        }
        sCcidOut.reset();
        sCcidOut.write(bytes, 0, bytes.length);
    }

    private static byte[] ccidMessage(int type, int slot, int sequence, int status, int error, byte[] data) {
        return ByteBuffer.allocate(CCID_HEADER + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) type).putInt(data.length).put((byte) slot).put((byte) sequence)
                .put((byte) status).put((byte) error).put((byte) 0x00).put(data).array();
    }

    /**
     * ATR: TS 3B, T0 with the count of historical bytes (the serial), TD1 80 and TD2 01 (T=1),
     * then the historical bytes and the check byte TCK (XOR of T0 to the last historical byte).
     */
    private static byte[] atr() {
        byte[] history = sKey.getSerial().getBytes();
        history = Arrays.copyOf(history, Math.min(15, history.length));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x3B);
        out.write(0x80 | history.length);
        out.write(0x80);
        out.write(0x01);
        out.write(history, 0, history.length);
        int tck = 0;
        byte[] bytes = out.toByteArray();
        for (int i = 1; i < bytes.length; i++) {
            tck ^= bytes[i];
        }
        out.write(tck);
        return out.toByteArray();
    }

    // CTAPHID: a message is gathered from its initialization and continuation reports.
    private static void hidOut(byte[] report) {
        if (report.length < 5) {
            return;
        }
        int channel = ByteBuffer.wrap(report).getInt(0);
        int start;
        if ((report[4] & 0x80) != 0) {
            sHidChannel = channel;
            sHidCommand = report[4] & 0xFF;
            sHidLength = report.length < 7 ? 0 : ((report[5] & 0xFF) << 8) | (report[6] & 0xFF);
            sHidOut.reset();
            start = 7;
        } else if (sHidLength < 0 || channel != sHidChannel) {
            return;
        } else {
            start = 5;
        }
        sHidOut.write(report, start, Math.max(0, Math.min(report.length, start + sHidLength - sHidOut.size()) - start));
        if (sHidOut.size() < sHidLength) {
            return;
        }
        byte[] data = sHidOut.toByteArray();
        sHidOut.reset();
        sHidLength = -1;
        if (sHidCommand == CTAPHID_INIT && channel == BROADCAST && data.length == 8) {
            int assigned = sNextChannel++;
            sChannels.add(assigned);
            byte[] answer = ByteBuffer.allocate(17).put(data).putInt(assigned)
                    // CTAPHID protocol 2, version 1.0.0, capabilities WINK and CBOR
                    .put((byte) 2).put((byte) 1).put((byte) 0).put((byte) 0).put((byte) 0x05).array();
            hidAnswer(BROADCAST, CTAPHID_INIT, answer);
        } else if (!sChannels.contains(channel)) {
            hidAnswer(channel, CTAPHID_ERROR, new byte[]{0x0B});
        } else if (sHidCommand == CTAPHID_MSG) {
            hidAnswer(channel, CTAPHID_MSG, sKey.transceive(data));
        } else if (sHidCommand == CTAPHID_CBOR) {
            hidAnswer(channel, CTAPHID_CBOR, sKey.ctap(data));
        } else {
            hidAnswer(channel, CTAPHID_ERROR, new byte[]{0x01});
        }
    }

    private static void hidAnswer(int channel, int command, byte[] data) {
        int offset = 0;
        int sequence = 0;
        do {
            ByteBuffer report = ByteBuffer.allocate(PACKET).putInt(channel);
            if (offset == 0) {
                report.put((byte) command).putShort((short) data.length);
            } else {
                report.put((byte) sequence++);
            }
            int size = Math.min(report.remaining(), data.length - offset);
            report.put(data, offset, size);
            offset += size;
            sHidIn.add(report.array());
        } while (offset < data.length);
    }
}
