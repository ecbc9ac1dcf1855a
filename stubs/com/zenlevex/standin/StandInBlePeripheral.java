package com.zenlevex.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in of a BLE key peripheral (a device, not rebuilt): a paired device that advertises the
 * key service and, once connected, offers a write and a notify characteristic. It gathers the
 * packets written (20 bytes, then a sequence byte and 19 bytes each) into a 0x83 frame (length
 * high, length low, APDU), hands the APDU to the key and, with notifications on, sends the key's
 * answer back as a 0x83 frame (length high, length low, up to 17 bytes) and continuation packets
 * (a sequence byte and up to 19 bytes). Needs ShadowStandInBluetoothGatt.
 */
public class StandInBlePeripheral {

    public static final UUID SERVICE = UUID.fromString("0000FFFD-0000-1000-8000-00805F9B34FB");
    public static final UUID WRITE = UUID.fromString("F1D0FFF1-DEAA-ECEE-B42F-C9BA7ED623BB");
    public static final UUID NOTIFY = UUID.fromString("F1D0FFF2-DEAA-ECEE-B42F-C9BA7ED623BB");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET = 20;
    private static final byte FRAME_MSG = (byte) 0x83;

    private final BluetoothDevice mDevice;
    private final ShadowStandInIsoDep.Card mKey;
    private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream();
    private int mNextSeq;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mNotify;

    public StandInBlePeripheral(String address, String name, ShadowStandInIsoDep.Card key) {
        mKey = key;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onConnect);
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Puts its advertisement (flags and the 128-bit service UUID) in range of the scanner.
     */
    public void advertise(BluetoothLeScanner scanner) {
        ByteBuffer ad = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        ad.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        ScanRecord record = ScanRecord.parseFromBytes(ad.array());
        shadowOf(scanner).addScanResult(new ScanResult(mDevice, record, -50, SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * A client connects: the services are offered and the link comes up on the main looper.
     */
    private void onConnect(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        mNotify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        mNotify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mNotify);
        ShadowStandInBluetoothGatt link = Shadow.extract(gatt);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(mNotify);
        link.attach(this);
        mGatt = gatt;
        new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(mDevice.getAddress()));
    }

    /**
     * Takes one written packet; true when it completes a 0x83 frame. A packet out of sequence
     * drops the frame.
     */
    synchronized boolean received(BluetoothGattCharacteristic characteristic) {
        byte[] packet = characteristic.getValue();
        if (!WRITE.equals(characteristic.getUuid()) || packet == null || packet.length == 0) {
            return false;
        }
        if (mFrame.size() == 0) {
            if (packet[0] != FRAME_MSG || packet.length < 3) {
                return false;
            }
            mFrame.write(packet, 0, packet.length);
            mNextSeq = 0;
        } else if ((packet[0] & 0xFF) == mNextSeq) {
            mFrame.write(packet, 1, packet.length - 1);
            mNextSeq++;
        } else {
            mFrame.reset();
            return false;
        }
        byte[] frame = mFrame.toByteArray();
        return frame.length >= 3 + (((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF));
    }

    /**
     * Sends the key's answer to the completed frame, if notifications are on.
     */
    synchronized void answer() {
        byte[] frame = mFrame.toByteArray();
        mFrame.reset();
        int length = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
        byte[] reply;
        try {
            reply = mKey.transceive(Arrays.copyOfRange(frame, 3, 3 + length));
        } catch (IOException e) {
            return; // the key is gone: no answer
        }
        if (!Arrays.equals(mNotify.getDescriptor(CCC).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        ShadowStandInBluetoothGatt link = Shadow.extract(mGatt);
        int first = Math.min(reply.length, PACKET - 3);
        byte[] head = new byte[3 + first];
        head[0] = FRAME_MSG;
        head[1] = (byte) (reply.length >> 8);
        head[2] = (byte) reply.length;
        System.arraycopy(reply, 0, head, 3, first);
        link.sendNotification(mGatt, mNotify, head);
        for (int at = first, seq = 0; at < reply.length; at += PACKET - 1, seq++) {
            byte[] part = new byte[1 + Math.min(PACKET - 1, reply.length - at)];
            part[0] = (byte) seq;
            System.arraycopy(reply, at, part, 1, part.length - 1);
            link.sendNotification(mGatt, mNotify, part);
        }
    }
}
