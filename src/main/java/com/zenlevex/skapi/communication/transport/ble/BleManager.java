/*
 * Keeps one Android BLE scan and a set of GATT connections keyed by MAC address, and runs MTU,
 * notify and write operations on each connection one at a time. A scan registers its callback
 * under the manager's lock, collects results by MAC and ends through cancelScan on timeout, scan
 * failure or request. connect creates a Connection, which is itself the platform's GATT callback;
 * it reports success only after service discovery and leaves the map when closed. Each operation
 * is registered with begin before the platform call, and the matching GATT callback or a delayed
 * timeout on the main handler takes it back, so at most one of them reports. Without init, scan
 * reports onScanStarted(false) and connect fails.
 */
package com.zenlevex.skapi.communication.transport.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.zenlevex.skapi.communication.transport.ble.callback.BleGattCallback;
import com.zenlevex.skapi.communication.transport.ble.callback.BleMtuChangedCallback;
import com.zenlevex.skapi.communication.transport.ble.callback.BleNotifyCallback;
import com.zenlevex.skapi.communication.transport.ble.callback.BleScanCallback;
import com.zenlevex.skapi.communication.transport.ble.callback.BleWriteCallback;
import com.zenlevex.skapi.communication.transport.ble.data.BleDevice;
import com.zenlevex.skapi.communication.transport.ble.exception.BleException;
import com.zenlevex.skapi.communication.transport.ble.scan.BleScanRuleConfig;
import com.zenlevex.skapi.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide BLE helper on Android's BLE API: scans by a rule, keeps GATT connections by MAC
 * address and runs MTU, notify and write operations on them. One operation runs at a time per
 * device; each fails after the operate timeout. GATT results are reported on the Bluetooth binder
 * thread, scan results on the main thread.
 */
public class BleManager {
    private static final String TAG = "BleManager";
    /**
     * The standard Client Characteristic Configuration descriptor; writing it turns notifications
     * on or off at the peer.
     */
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Split size: the payload of the default 23-byte ATT MTU after its 3-byte header.
     */
    private static final int PACKET_SIZE = 20;
    private static final String NOT_CONNECTED = "Device is not connected";
    private static final String BUSY = "Another operation is running or the device disconnected";

    /**
     * Runs the scan timeout and every operation timeout on the main thread, while GATT results
     * arrive on the binder thread; the locks in Connection settle which of the two wins.
     */
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    /**
     * Written by connect and disconnect on the caller's thread and by close from binder callbacks,
     * hence a concurrent map.
     */
    private final Map<String, Connection> m_Connections = new ConcurrentHashMap<>();
    private Application m_Context;
    private BluetoothAdapter m_Adapter;
    /**
     * Checked in connect after the same device's earlier connection is closed, so reconnecting one
     * device does not count it twice; with a count of 0 every connect fails.
     */
    private int m_MaxConnectCount = 7;
    /**
     * Read each time begin posts a timeout, so a change affects only operations started later.
     */
    private long m_OperateTimeout = 5000;
    private BleScanRuleConfig m_ScanRule = new BleScanRuleConfig();

    // Scan state, guarded by this
    private BluetoothLeScanner m_Scanner;
    /**
     * Non-null exactly while a scan runs; this is the only running flag, set in scan and cleared
     * in cancelScan.
     */
    private BleScanCallback m_BleScanCallback;
    /**
     * Keyed by MAC in first-seen order; a repeated advertisement replaces the entry without moving
     * it.
     */
    private final Map<String, BleDevice> m_ScanResults = new LinkedHashMap<>();
    /**
     * One shared instance so cancelScan can withdraw the posted timeout with removeCallbacks.
     */
    private final Runnable m_ScanTimeout = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    private static final class Holder {
        /**
         * Created on first use of Holder, which class loading makes thread-safe.
         */
        static final BleManager INSTANCE = new BleManager();
    }

    private BleManager() {
    }

    public static BleManager getInstance() {
        return Holder.INSTANCE;
    }

    public void init(Application app) {
        m_Context = app;
        // m_Adapter stays null when the system has no Bluetooth service, which makes later scans
        // report onScanStarted(false).
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        m_Adapter = manager != null ? manager.getAdapter() : null;
    }

    public BleManager setMaxConnectCount(int count) {
        m_MaxConnectCount = count;
        return this;
    }

    /**
     * Milliseconds an MTU, notify or write operation may take before it fails.
     */
    public BleManager setOperateTimeout(long timeout) {
        m_OperateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        // Filters are built when a scan starts, but nameMatches reads the rule for every result,
        // so replacing it mid-scan changes name matching only.
        m_ScanRule = config;
    }

    /**
     * Scans by the rule until its timeout or cancelScan. A second scan while one runs, or a scan
     * with Bluetooth off, reports onScanStarted(false).
     */
    public void scan(BleScanCallback callback) {
        // getBluetoothLeScanner gives null while Bluetooth is off, which ends up as
        // onScanStarted(false).
        BluetoothLeScanner scanner = m_Adapter != null ? m_Adapter.getBluetoothLeScanner() : null;
        synchronized (this) {
            if (scanner != null && m_BleScanCallback == null) {
                m_Scanner = scanner;
                m_BleScanCallback = callback;
                m_ScanResults.clear();
            } else {
                scanner = null;
            }
        }
        // Reported on the caller's thread after the lock is released.
        callback.onScanStarted(scanner != null);
        if (scanner == null) {
            return;
        }
        try {
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // An empty filter list does not restrict the scan, leaving all selection to
            // nameMatches.
            scanner.startScan(buildFilters(), settings, m_ScanCallback);
        } catch (RuntimeException e) {
            // e.g. SecurityException without the scan permission: end the scan empty
            Logger.e(TAG, "startScan failed: " + e);
            // The caller has already seen onScanStarted(true) and now gets onScanFinished with an
            // empty list, since results were cleared above.
            cancelScan();
            return;
        }
        // A timeout of 0 or less leaves the scan running until cancelScan.
        if (m_ScanRule.getScanTimeOut() > 0) {
            m_Handler.postDelayed(m_ScanTimeout, m_ScanRule.getScanTimeOut());
        }
    }

    /**
     * Stops a running scan and reports onScanFinished; does nothing when none runs.
     */
    public void cancelScan() {
        BleScanCallback callback;
        List<BleDevice> results;
        synchronized (this) {
            callback = m_BleScanCallback;
            if (callback == null) {
                return;
            }
            // Clearing the callback under the lock makes the timeout, onScanFailed and an explicit
            // cancel race harmlessly: only the first one reports onScanFinished.
            m_BleScanCallback = null;
            // A copy taken under the lock, so results arriving afterwards cannot change the list
            // handed to the callback.
            results = new ArrayList<>(m_ScanResults.values());
        }
        m_Handler.removeCallbacks(m_ScanTimeout);
        try {
            // Must pass the same ScanCallback instance that started the scan.
            m_Scanner.stopScan(m_ScanCallback);
        } catch (RuntimeException e) {
            // Bluetooth turned off meanwhile
            Logger.e(TAG, "stopScan failed: " + e);
        }
        callback.onScanFinished(results);
    }

    private final ScanCallback m_ScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BleDevice device = new BleDevice(result.getDevice());
            // Checked outside the lock, since it reads only the rule and the device.
            if (!nameMatches(device)) {
                return;
            }
            BleScanCallback callback;
            boolean isNew;
            synchronized (BleManager.this) {
                callback = m_BleScanCallback;
                // Results that arrive after cancelScan are dropped.
                if (callback == null) {
                    return;
                }
                // Computed before the put; afterwards every MAC would look known.
                isNew = !m_ScanResults.containsKey(device.getMac());
                m_ScanResults.put(device.getMac(), device);
            }
            // onLeScan fires for every advertisement, onScanning only for the first from each MAC:
            // a device seen three times gives three onLeScan calls and one onScanning.
            callback.onLeScan(device);
            if (isNew) {
                callback.onScanning(device);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.e(TAG, "scan failed: " + errorCode);
            // Ends the scan as a cancel would, reporting whatever was collected.
            cancelScan();
        }
    };

    /**
     * One filter per service UUID, each also holding the MAC when the rule has one.
     */
    private List<ScanFilter> buildFilters() {
        // With two service UUIDs and a MAC this builds two filters, each with one UUID and the
        // MAC; the platform accepts a device matching any filter. Null UUID entries are skipped, a
        // MAC alone gives one MAC filter, and neither gives an empty list.
        List<ScanFilter> filters = new ArrayList<>();
        String mac = m_ScanRule.getDeviceMac();
        UUID[] uuids = m_ScanRule.getServiceUuids();
        for (UUID uuid : uuids != null ? uuids : new UUID[0]) {
            if (uuid != null) {
                ScanFilter.Builder builder = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid));
                if (!TextUtils.isEmpty(mac)) {
                    builder.setDeviceAddress(mac);
                }
                filters.add(builder.build());
            }
        }
        if (filters.isEmpty() && !TextUtils.isEmpty(mac)) {
            filters.add(new ScanFilter.Builder().setDeviceAddress(mac).build());
        }
        return filters;
    }

    /**
     * Names are matched here rather than by a ScanFilter, which cannot match part of a name.
     */
    private boolean nameMatches(BleDevice device) {
        // Null or empty wanted names are skipped; when none remain the method returns true, so an
        // empty rule accepts every device. A device with a null name fails every wanted name. With
        // fuzzy on, wanted "Key" matches name "MyKey-01"; with it off, only the exact name
        // matches.
        String[] names = m_ScanRule.getDeviceNames();
        boolean anyName = false;
        String name = null;
        for (String wanted : names != null ? names : new String[0]) {
            if (TextUtils.isEmpty(wanted)) {
                continue;
            }
            if (!anyName) {
                anyName = true;
                name = device.getName();
            }
            if (name != null && (m_ScanRule.isFuzzy() ? name.contains(wanted) : name.equals(wanted))) {
                return true;
            }
        }
        return !anyName;
    }

    /**
     * Connects over LE, closing an earlier connection to the same device first. Success is
     * reported once the services are discovered.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        // Reported before any check, so each failure below follows an onStartConnect.
        callback.onStartConnect();
        if (bleDevice == null || m_Context == null) {
            callback.onConnectFail(new BleException("BleManager is not initialised or the device is null"));
            return;
        }
        // The earlier connection's own callback gets onDisConnected or onConnectFail before this
        // one goes on.
        disconnect(bleDevice);
        if (m_Connections.size() >= m_MaxConnectCount) {
            callback.onConnectFail(new BleException("Too many connections, at most " + m_MaxConnectCount));
            return;
        }
        Connection connection = new Connection(bleDevice, callback);
        // Registered before connectGatt, so callbacks that arrive before it returns already find
        // this Connection in the map.
        m_Connections.put(bleDevice.getMac(), connection);
        BluetoothGatt gatt = null;
        try {
            // TRANSPORT_LE forces an LE link to dual-mode devices; autoConnect comes from the scan
            // rule.
            gatt = bleDevice.getDevice().connectGatt(m_Context, m_ScanRule.isAutoConnect(), connection,
                    BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            Logger.e(TAG, "connectGatt failed: " + e);
        }
        if (gatt == null) {
            // Still not connected, so close reports onConnectFail with the GATT_FAILURE status and
            // drops the map entry.
            connection.close(false, BluetoothGatt.GATT_FAILURE, "connectGatt failed");
        } else {
            // onConnectionStateChange may already have set the same object.
            connection.m_Gatt = gatt;
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        // False while a connection is still being set up; true only after service discovery
        // succeeded and before close.
        return connected(bleDevice) != null;
    }

    public void setMtu(BleDevice bleDevice, int mtu, final BleMtuChangedCallback callback) {
        Connection c = connected(bleDevice);
        if (c == null) {
            callback.onSetMTUFailure(new BleException(NOT_CONNECTED));
        } else if (!c.begin(callback, new Runnable() {
            @Override
            public void run() {
                callback.onSetMTUFailure(new BleException("MTU change timed out"));
            }
        })) {
            callback.onSetMTUFailure(new BleException(BUSY));
        } else if (!c.m_Gatt.requestMtu(mtu) && c.finish(BleMtuChangedCallback.class) != null) {
            callback.onSetMTUFailure(new BleException("requestMtu failed"));
        }
    }

    /**
     * Enables notifications of a characteristic and writes its CCC descriptor, if it has one.
     * onNotifySuccess follows the descriptor write; the callback then receives every value of
     * that characteristic until stopNotify or another notify on it.
     */
    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                       final BleNotifyCallback callback) {
        Connection c = connected(bleDevice);
        // find needs well-formed UUID strings, as UUID.fromString throws IllegalArgumentException
        // otherwise.
        BluetoothGattCharacteristic ch = c != null ? c.find(serviceUuid, characteristicUuid) : null;
        if (ch == null) {
            callback.onNotifyFailure(new BleException(c == null ? NOT_CONNECTED : "Characteristic not found"));
            return;
        }
        final UUID uuid = ch.getUuid();
        // Turns on local delivery of values for this characteristic; the descriptor write below
        // turns them on at the peer.
        if (!c.m_Gatt.setCharacteristicNotification(ch, true)) {
            callback.onNotifyFailure(new BleException("setCharacteristicNotification failed"));
            return;
        }
        // Registered before the descriptor write so values arriving just after it are delivered;
        // keyed by characteristic UUID alone, so a later notify on that UUID replaces this
        // callback.
        c.m_NotifyCallbacks.put(uuid, callback);
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CCC_DESCRIPTOR);
        if (descriptor == null) {
            // Without a CCC descriptor success comes at once, without taking the operation slot.
            callback.onNotifySuccess();
        } else if (!c.begin(callback, new Runnable() {
            @Override
            public void run() {
                // notifyFailed removes the registration only while it still maps to this callback,
                // so a newer notify on the same characteristic keeps its own.
                c.notifyFailed(uuid, callback, "Notify timed out");
            }
        })) {
            c.notifyFailed(uuid, callback, BUSY);
        } else if (!writeDescriptor(c.m_Gatt, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                && c.finish(BleNotifyCallback.class) != null) {
            c.notifyFailed(uuid, callback, "Writing the CCC descriptor failed");
        }
    }

    public void stopNotify(BleDevice bleDevice, String serviceUuid, String characteristicUuid) {
        Connection c = connected(bleDevice);
        BluetoothGattCharacteristic ch = c != null ? c.find(serviceUuid, characteristicUuid) : null;
        if (ch == null) {
            return;
        }
        // Removed first, so no further values reach the old callback whatever the descriptor write
        // does.
        c.m_NotifyCallbacks.remove(ch.getUuid());
        c.m_Gatt.setCharacteristicNotification(ch, false);
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CCC_DESCRIPTOR);
        if (descriptor != null) {
            // The result of this write is neither awaited nor reported.
            writeDescriptor(c.m_Gatt, descriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
    }

    /**
     * Writes data to a characteristic; with split, as 20-byte packets, each sent after the
     * previous one is acknowledged.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data,
                      boolean split, BleWriteCallback callback) {
        Connection c = connected(bleDevice);
        BluetoothGattCharacteristic ch = c != null ? c.find(serviceUuid, characteristicUuid) : null;
        if (ch == null || data == null || data.length == 0) {
            // Reasons are checked in this order: no connection, then unknown characteristic, then
            // missing data.
            String reason = c == null ? NOT_CONNECTED : ch == null ? "Characteristic not found" : "No data";
            callback.onWriteFailure(new BleException(reason));
            return;
        }
        List<byte[]> packets = new ArrayList<>();
        // Split 45 bytes gives packets of 20, 20 and 5; unsplit, one packet of 45.
        int size = split ? PACKET_SIZE : data.length;
        for (int i = 0; i < data.length; i += size) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        // The job starts at packet 0; later packets are sent from onCharacteristicWrite.
        c.writeNext(new WriteJob(ch, packets, callback));
    }

    /**
     * Closes the connection at once; a connected device reports onDisConnected(true, ...).
     */
    public void disconnect(BleDevice bleDevice) {
        // Uses the map entry whatever its state, so it also cancels a connection still being set
        // up, which then reports onConnectFail.
        Connection c = bleDevice != null ? m_Connections.get(bleDevice.getMac()) : null;
        if (c != null) {
            c.close(true, BluetoothGatt.GATT_SUCCESS, "Connection cancelled");
        }
    }

    public void disconnectAllDevice() {
        // Iterates a fixed copy, as each close removes its entry from the map.
        for (Connection c : new ArrayList<>(m_Connections.values())) {
            c.close(true, BluetoothGatt.GATT_SUCCESS, "Connection cancelled");
        }
    }

    /**
     * Stops scanning and closes every connection; the manager stays initialised.
     */
    public void destroy() {
        cancelScan();
        disconnectAllDevice();
        // Withdraws any timeouts still posted; close has already cleared every pending operation.
        m_Handler.removeCallbacksAndMessages(null);
    }

    private Connection connected(BleDevice bleDevice) {
        // Only connections whose services were discovered and which are not closed count.
        Connection c = bleDevice != null ? m_Connections.get(bleDevice.getMac()) : null;
        return c != null && c.m_Connected ? c : null;
    }

    @SuppressWarnings("deprecation")
    private static boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value) {
        // From API 33 the value is passed in and a status code returned; before that it is set on
        // the shared descriptor object first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
        }
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    @SuppressWarnings("deprecation")
    private static boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Uses the write type currently set on the characteristic.
            return gatt.writeCharacteristic(ch, value, ch.getWriteType()) == BluetoothStatusCodes.SUCCESS;
        }
        ch.setValue(value);
        return gatt.writeCharacteristic(ch);
    }

    /**
     * Packets of one write and how many are done.
     */
    private static final class WriteJob {
        final BluetoothGattCharacteristic m_Characteristic;
        final List<byte[]> m_Packets;
        final BleWriteCallback m_Callback;
        /**
         * Count of acknowledged packets, which is also the index of the next packet to send.
         */
        int m_Done;

        WriteJob(BluetoothGattCharacteristic characteristic, List<byte[]> packets, BleWriteCallback callback) {
            m_Characteristic = characteristic;
            m_Packets = packets;
            m_Callback = callback;
        }
    }

    /**
     * One GATT connection. m_Pending holds the running operation: its MTU or notify callback, or
     * its WriteJob. The platform may call back before the starting call returns, so an operation
     * is registered before it is started.
     */
    private final class Connection extends BluetoothGattCallback {
        private final BleDevice m_Device;
        private final BleGattCallback m_Callback;
        /**
         * Written on the caller's thread and read in binder callbacks, hence concurrent.
         */
        private final Map<UUID, BleNotifyCallback> m_NotifyCallbacks = new ConcurrentHashMap<>();
        /**
         * Set by connect and by onConnectionStateChange on different threads.
         */
        private volatile BluetoothGatt m_Gatt;
        /**
         * Read by connected() without the lock.
         */
        private volatile boolean m_Connected;
        /**
         * m_Closed, m_Pending and m_PendingSeq are guarded by the Connection's monitor.
         */
        private boolean m_Closed;
        private Object m_Pending;
        /**
         * Tells apart registrations of the same object: a WriteJob is registered again for each
         * packet. If packet 1 begins as seq 3 and is acknowledged after 4.9 s, packet 2 begins as
         * seq 4, and the seq-3 timeout at 5 s sees 4 and does nothing.
         */
        private int m_PendingSeq;

        Connection(BleDevice device, BleGattCallback callback) {
            m_Device = device;
            m_Callback = callback;
        }

        BluetoothGattCharacteristic find(String serviceUuid, String characteristicUuid) {
            // m_Gatt is set by then, since callers reach this only through connected(), which
            // requires service discovery.
            BluetoothGattService service = m_Gatt.getService(UUID.fromString(serviceUuid));
            return service != null ? service.getCharacteristic(UUID.fromString(characteristicUuid)) : null;
        }

        /**
         * Registers op as the running operation, timing it out after the operate timeout. False
         * when another one runs or the connection is closed.
         */
        boolean begin(final Object op, final Runnable onTimeout) {
            final int seq;
            synchronized (this) {
                // A closed connection accepts no operation, so nothing is started on a released
                // GATT client.
                if (m_Pending != null || m_Closed) {
                    return false;
                }
                m_Pending = op;
                seq = ++m_PendingSeq;
            }
            m_Handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (Connection.this) {
                        if (m_Pending != op || m_PendingSeq != seq) {
                            return;
                        }
                        m_Pending = null;
                    }
                    // Runs on the main thread after the lock is released; the slot is already
                    // free.
                    onTimeout.run();
                }
            }, m_OperateTimeout);
            return true;
        }

        /**
         * Takes the running operation if it is of the given kind, else returns null.
         */
        synchronized Object finish(Class<?> kind) {
            Object op = m_Pending;
            // A callback of another kind, for example onMtuChanged while a write is pending,
            // leaves the pending operation in place.
            if (!kind.isInstance(op)) {
                return null;
            }
            m_Pending = null;
            return op;
        }

        void notifyFailed(UUID uuid, BleNotifyCallback callback, String reason) {
            // Two-argument remove keeps a newer callback registered for the same UUID.
            m_NotifyCallbacks.remove(uuid, callback);
            callback.onNotifyFailure(new BleException(reason));
        }

        void writeNext(final WriteJob job) {
            if (!begin(job, new Runnable() {
                @Override
                public void run() {
                    job.m_Callback.onWriteFailure(new BleException("Write timed out"));
                }
            })) {
                job.m_Callback.onWriteFailure(new BleException(BUSY));
            } else if (!writeCharacteristic(m_Gatt, job.m_Characteristic, job.m_Packets.get(job.m_Done))
                    && finish(WriteJob.class) != null) {
                job.m_Callback.onWriteFailure(new BleException("writeCharacteristic failed"));
            }
        }

        /**
         * Ends the connection once: releases the GATT client and reports onDisConnected when it
         * was connected, onConnectFail otherwise.
         */
        void close(boolean active, int status, String reason) {
            boolean wasConnected;
            synchronized (this) {
                // Connect failure, discovery failure, link loss and disconnect may all reach here;
                // only the first one acts.
                if (m_Closed) {
                    return;
                }
                m_Closed = true;
                // Clearing the slot makes any posted timeout and any late GATT callback find
                // nothing, so no operation reports after close.
                m_Pending = null;
                wasConnected = m_Connected;
                m_Connected = false;
            }
            // Two-argument remove leaves a newer Connection for the same MAC in place.
            m_Connections.remove(m_Device.getMac(), this);
            BluetoothGatt gatt = m_Gatt;
            if (gatt != null) {
                try {
                    gatt.disconnect();
                    gatt.close();
                } catch (SecurityException e) {
                    Logger.e(TAG, "closing GATT failed: " + e);
                }
            }
            // An explicit disconnect reports onDisConnected with active true and GATT_SUCCESS;
            // link loss arrives through onConnectionStateChange with active false and the
            // platform's status.
            if (wasConnected) {
                m_Callback.onDisConnected(active, m_Device, gatt, status);
            } else {
                m_Callback.onConnectFail(new BleException(reason + " (GATT status " + status + ")"));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // This can arrive before connectGatt returns, so the Connection takes its GATT object
            // from here.
            m_Gatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    close(false, status, "Service discovery could not start");
                }
            } else {
                // Covers failed connects and later link loss alike; close picks onConnectFail or
                // onDisConnected by whether discovery had finished.
                close(false, status, "Connection failed");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                close(false, status, "Service discovery failed");
                return;
            }
            synchronized (this) {
                // Reported once; later discoveries, e.g. after a service change, are not
                if (m_Connected || m_Closed) {
                    return;
                }
                // Only from here do connected(), isConnected and the operations accept this
                // connection.
                m_Connected = true;
            }
            // Reported outside the lock.
            m_Callback.onConnectSuccess(m_Device, gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // finish checked the kind, so the cast holds.
            BleMtuChangedCallback callback = (BleMtuChangedCallback) finish(BleMtuChangedCallback.class);
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onMtuChanged(mtu);
            } else {
                callback.onSetMTUFailure(new BleException("MTU change failed (GATT status " + status + ")"));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only CCC writes end a notify operation.
            if (!CCC_DESCRIPTOR.equals(descriptor.getUuid())) {
                return;
            }
            BleNotifyCallback callback = (BleNotifyCallback) finish(BleNotifyCallback.class);
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onNotifySuccess();
            } else {
                notifyFailed(descriptor.getCharacteristic().getUuid(), callback,
                        "Writing the CCC descriptor failed (GATT status " + status + ")");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            // Taken before the status check, so the slot is free whether the packet succeeded or
            // failed.
            WriteJob job = (WriteJob) finish(WriteJob.class);
            if (job == null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                job.m_Callback.onWriteFailure(new BleException("Write failed (GATT status " + status + ")"));
                return;
            }
            // With three packets, the first acknowledgement reports onWriteSuccess(1, 3, packet 0)
            // and then sends packet 1.
            byte[] packet = job.m_Packets.get(job.m_Done++);
            job.m_Callback.onWriteSuccess(job.m_Done, job.m_Packets.size(), packet);
            // When the count reaches the size, the job ends; its last onWriteSuccess has current
            // equal to total.
            if (job.m_Done < job.m_Packets.size()) {
                writeNext(job);
            }
        }

        /**
         * Called before API 33, and by anything calling the old signature.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            // Reads the value stored on the characteristic object.
            onValue(ch, ch.getValue());
        }

        /**
         * Called from API 33 on; it does not chain to the old signature, so each value comes once.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
            onValue(ch, value);
        }

        private void onValue(BluetoothGattCharacteristic ch, byte[] value) {
            // Values for characteristics without a callback, for example after stopNotify, are
            // dropped.
            BleNotifyCallback callback = m_NotifyCallbacks.get(ch.getUuid());
            if (callback != null) {
                callback.onCharacteristicChanged(value);
            }
        }
    }
}
