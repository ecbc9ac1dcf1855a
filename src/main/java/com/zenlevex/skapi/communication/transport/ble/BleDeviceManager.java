/*
 * Manages one Bluetooth LE link to a key device, used to send command bytes and collect the reply.
 * Setup goes through checkPermissions, which checks that Bluetooth is on, that location permission
 * is held and that GPS is enabled, then sets a scan rule keyed on one service UUID and starts
 * scanning. Scan and connection events reach the supplied Handler as Def message codes, and a
 * successful connect stores the linked device in m_BleDevice. execute then blocks its caller while
 * a single worker thread subscribes to the notify characteristic and writes the packetised
 * command. Incoming frames are reassembled until the whole reply has arrived, the link drops or
 * the wait runs out.
 */
package com.zenlevex.skapi.communication.transport.ble;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenlevex.skapi.communication.apdu.ApduResponse;
import com.zenlevex.skapi.communication.transport.ble.callback.BleGattCallback;
import com.zenlevex.skapi.communication.transport.ble.callback.BleMtuChangedCallback;
import com.zenlevex.skapi.communication.transport.ble.callback.BleNotifyCallback;
import com.zenlevex.skapi.communication.transport.ble.callback.BleScanCallback;
import com.zenlevex.skapi.communication.transport.ble.callback.BleWriteCallback;
import com.zenlevex.skapi.communication.transport.ble.data.BleDevice;
import com.zenlevex.skapi.communication.transport.ble.exception.BleException;
import com.zenlevex.skapi.communication.transport.ble.scan.BleScanRuleConfig;
import com.zenlevex.skapi.utils.Def;
import com.zenlevex.skapi.utils.HexUtil;
import com.zenlevex.skapi.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleDeviceManager {

    /**
     * Request codes passed to Android; the matching result comes back through the Activity's own
     * result callbacks with the same code.
     */
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    private static final int REQUEST_BT_ENABLE_CODE = 200;
    private final Context m_Context;
    private final Handler m_Handler;
    /**
     * Service and characteristic UUID strings. They are used both as the scan filter and as the
     * targets for the notify and write calls.
     */
    private static final String BTBaseSevice = "0000FFFD-0000-1000-8000-00805F9B34FB";
    private static final String BTWriteCharacterStr = "F1D0FFF1-DEAA-ECEE-B42F-C9BA7ED623BB";
    private static final String BTNoticeCharacterStr = "F1D0FFF2-DEAA-ECEE-B42F-C9BA7ED623BB";
    private static final String BTLengthCharacterStr = "F1D0FFF3-DEAA-ECEE-B42F-C9BA7ED623BB";

    /**
     * Backs the device-picker dialog; each row map uses the DEVICE_NAME and DEVICE_MAC keys
     * declared below.
     */
    private SimpleAdapter deviceAdapter;
    private List<Map<String, String>> list_device;
    private List<BleDevice> m_BleDeviceList;
    /**
     * Device of the current link: set by onConnectSuccess and by the picker dialog, and cleared to
     * null on connect failure or disconnect. isConnected, execute, notify and write all use it.
     */
    private BleDevice m_BleDevice;
    private AlertDialog deviceAlertDialog;
    /**
     * Volatile because execute polls it on the caller's thread, while the notify and write
     * callbacks clear it on other threads; false means the exchange has ended, with or without a
     * reply.
     */
    private volatile boolean isSendingData = false;
    /**
     * Reassembly buffer for one reply. recvDataLen holds the length announced in the reply header,
     * and pos is the number of bytes copied into the buffer so far.
     */
    private byte[] recvData = new byte[0];
    private int recvDataLen = 0;
    private static final String DEVICE_NAME = "name";
    private static final String DEVICE_MAC = "mac";
    private int pos = 0;
    private BleSessionListener m_SessionListener;
    /**
     * A single thread, so packet building and notify setup for successive execute calls run one
     * after another.
     */
    private ExecutorService m_ExecutorService = Executors.newSingleThreadExecutor();
    private String TAG = "BleDeviceManager";

    public BleDeviceManager(Context context, Handler handler) {
        m_Context = context;
        m_Handler = handler;
        // The context must be an Activity, since it is cast here and later for runOnUiThread and
        // permission requests.
        BleManager.getInstance().init(((Activity)context).getApplication());
        // Allows up to 7 simultaneous connections and sets the operation timeout to 5000 ms in the
        // BLE library.
        BleManager.getInstance().setMaxConnectCount(7).setOperateTimeout(5000);
        m_BleDeviceList = new ArrayList<>();
        list_device = new ArrayList<>();
        deviceAdapter = new SimpleAdapter(m_Context, list_device, android.R.layout.simple_expandable_list_item_2,
                new String[]{DEVICE_NAME, DEVICE_MAC}, new int[]{android.R.id.text1, android.R.id.text2});

    }

    /**
     * Told when a connect succeeds and when the link drops.
     */
    public void setSessionListener(BleSessionListener listener) {
        m_SessionListener = listener;
    }

    /**
     * Whether the device is connected
     */
    public boolean isConnected() {
        if (m_BleDevice == null) {
           return false;
        }
        // The stored device alone is not enough, so the library is asked whether that device's
        // link is still up.
        return BleManager.getInstance().isConnected(m_BleDevice);
    }

    public void checkPermissions() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If Bluetooth is off, an enable request is launched and the method stops there; it must
        // be called again once Bluetooth is on before any scan starts.
        if (!bluetoothAdapter.isEnabled()) {
            Intent openBtIntentCB = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            openBtIntentCB.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_Context.startActivity(openBtIntentCB);
            return;
        }


        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> deniedList = new ArrayList<>();
        // Permissions already granted go straight to onPermissionGranted, which may start a scan.
        // Denied ones are collected and requested together with REQUEST_CODE_PERMISSION_LOCATION.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(m_Context, permission) == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else {
                deniedList.add(permission);
            }
        }
        if (!deniedList.isEmpty()) {
            String[] denyPermissions = deniedList.toArray(new String[deniedList.size()]);
            ActivityCompat.requestPermissions((Activity) m_Context, denyPermissions, REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    /**
     * Permission has been granted
     */
    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // From Android M onward, BLE scanning needs location turned on. If GPS is off, a
                // non-cancelable dialog offers a link to location settings and no scan starts;
                // checkPermissions has to run again afterwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    new android.app.AlertDialog.Builder(m_Context)
                            .setTitle("提示")
                            .setMessage("当前手机扫描蓝牙需要打开定位功能。")
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })

                            .setPositiveButton("前往设置",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            m_Context.startActivity(intent);
                                        }
                                    })

                            .setCancelable(false)
                            .show();
                } else {
                    setScanRule();
                    startScan();
                }
                break;
        }
    }

    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) m_Context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS being off, which leads to the settings dialog
        // rather than a scan.
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void setScanRule() {
        String[] serviceSrt = {BTBaseSevice};
        UUID[] serviceUuids = new UUID[serviceSrt.length];
        for (int i = 0; i < serviceSrt.length; i++) {
            String name = serviceSrt[i];
            // Only strings with five dash-separated parts are parsed as UUIDs; any other string
            // leaves a null entry in the filter array.
            String[] components = name.split("-");
            if (components.length != 5) {
                serviceUuids[i] = null;
            } else {
                serviceUuids[i] = UUID.fromString(name);
            }
        }

        // Filters by service UUID only, since the name and MAC filters are empty. There is no
        // auto-connect, and a scan stops after 10000 ms.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(serviceUuids)
                .setDeviceName(true,  "")
                .setDeviceMac("")
                .setAutoConnect(false)
                .setScanTimeOut(10000)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }


    private void startScan() {
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                m_Handler.sendEmptyMessage(Def.STATE_BLE_SCAN_START);
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // Each device found is posted as the message object with STATE_BLE_SCANNING, so
                // the Handler receives the BleDevice itself.
                Message msg = m_Handler.obtainMessage(Def.STATE_BLE_SCANNING, bleDevice);
                m_Handler.sendMessage(msg);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                m_Handler.sendEmptyMessage(Def.STATE_BLE_SCAN_STOP);
            }
        });
    }

    public void stopScan() {
        BleManager.getInstance().cancelScan();
    }



    public void connect(final BleDevice bleDevice) {
        if (bleDevice == null) {
            ((Activity) m_Context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(m_Context, "Device cannot be null", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        // createBond only starts bonding. If the state read right after it is still BOND_NONE, the
        // method shows a toast and returns without connecting, so connect has to be called again
        // once pairing finishes.
        if (bleDevice.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
            bleDevice.getDevice().createBond();
            if (bleDevice.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                ((Activity) m_Context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(m_Context, "The device is not paired. Please pair the device first", Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
        }

        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                m_Handler.sendEmptyMessage(Def.STATE_BLE_CONNECT_START);
            }

            @Override
            public void onConnectFail(BleException exception) {
                m_BleDevice = null;
                Logger.i(TAG, "connect-->onConnectFail"+exception.toString());
                m_Handler.sendEmptyMessage(Def.STATE_BLE_CONNECT_STOP);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // The success message goes out first, then the device is stored and the listener
                // is told. Until m_BleDevice is set, isConnected still reports false.
                Message msg = m_Handler.obtainMessage(Def.STATE_BLE_CONNECT, bleDevice);
                m_Handler.sendMessage(msg);
                m_BleDevice = bleDevice;
                if (m_SessionListener != null) {
                    m_SessionListener.onSessionReceived();
                }
                // Scanning is cancelled once linked, so the scan no longer runs alongside the
                // session.
                BleManager.getInstance().cancelScan();
                // An ATT MTU of 23 leaves 20 payload bytes per write. That matches the 20-byte
                // packets built by splitIntoPackets.
                BleManager.getInstance().setMtu(bleDevice, 23, new BleMtuChangedCallback() {
                    @Override
                    public void onSetMTUFailure(BleException exception) {
                        Logger.i(TAG, "onsetMTUFailure"+exception.toString());
                    }

                    @Override
                    public void onMtuChanged(int mtu) {
                        Logger.i(TAG, "onMtuChanged: "+mtu);
                    }
                });

            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice
                    device, BluetoothGatt gatt, int status) {
                // Clearing m_BleDevice makes isConnected false, which ends any execute call still
                // waiting.
                Message msg = m_Handler.obtainMessage(Def.STATE_BLE_DIS_CONNECT, device);
                m_Handler.sendMessage(msg);
                m_BleDevice = null;
                if (m_SessionListener != null) {
                    m_SessionListener.onSessionRemoved();
                }
            }
        });
    }

    /**
     * Disconnect the Bluetooth device and clean up the bluetooth
     */
    public void disConnect() {
        // Cancels scanning, drops the current link if it is up, disconnects every device and then
        // destroys the BleManager state.
        BleManager.getInstance().cancelScan();
        if (BleManager.getInstance().isConnected(m_BleDevice))
            BleManager.getInstance().disconnect(m_BleDevice);
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
    }


    public ApduResponse execute(final byte[] bData) {
        // Default reply 0xFF 0xFF, returned on disconnect, on timeout, or when the exchange ends
        // with no data (recvDataLen still 0).
        ApduResponse apduResponse = new ApduResponse(new byte[]{(byte)0xFF, (byte) 0xFF});

        // Resets the reassembly state and raises the busy flag before the worker starts, so a
        // callback from the new exchange cannot arrive before the reset.
        recvData = new byte[0];
        recvDataLen = 0;
        isSendingData = true;
        m_ExecutorService.execute(new Runnable() {
                                      @Override
                                      public void run() {
                                          byte[] transferBytes = splitIntoPackets(bData);
                                          enableNotify(transferBytes);
                                      }
                                  }
        );
        // Polls up to 100 times at 300 ms, which gives roughly 30 seconds at most before the
        // default reply is returned. An interrupt only cuts one sleep short.
        for (int i = 0; i < 100; ++i) {
            if (!isConnected()) {
                return apduResponse;
            }
            if (!isSendingData) {
                if (recvDataLen > 0) {
                    apduResponse = new ApduResponse(recvData);
                }
                return apduResponse;
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        }
        return apduResponse;
    }

    private void enableNotify(final byte[] data) {
        // Subscribes to the notify characteristic before writing, so the reply frames have a
        // listener. Each execute call subscribes again.
        BleManager.getInstance().notify(
                m_BleDevice,
                BTBaseSevice,
                BTNoticeCharacterStr,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        // Clears the buffer and position just before writing, so continuation
                        // frames arriving before a 0x83 header are dropped by the null check in
                        // reassemble.
                        recvData = null;
                        recvDataLen = 0;
                        pos = 0;
                        writeData(data);
                    }

                    @Override
                    public void onNotifyFailure(final BleException exception) {
                        // A failed subscription ends the exchange, and execute returns the default
                        // reply.
                        isSendingData = false;
                        Logger.d(TAG, exception.getDescription());
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        reassemble(data);
                        Logger.i(TAG, HexUtil.encodeHexStr(data));
                    }

                });
    }

    private void writeData(byte[] data) {
            // Sends the whole packetised array in one call with the library's split flag set; each
            // chunk written is only logged.
            BleManager.getInstance().write(
                    m_BleDevice,
                    BTBaseSevice,
                    BTWriteCharacterStr,
                    data,
                    true,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            Logger.i(TAG,
                                    "[ current:" + current + " total:" + total + " ]  " + HexUtil.formatHexString(justWrite));
                        }

                        @Override
                        public void onWriteFailure(final BleException exception) {
                            // A failed write ends the exchange and drops the notify subscription
                            // that enableNotify set up.
                            isSendingData = false;
                            BleManager.getInstance().stopNotify(m_BleDevice,
                                    BTBaseSevice,
                                    BTNoticeCharacterStr

                            );
                        }
                    });

    }

    /**
     * Splits the data into a 20-byte first packet followed by packets of a
     * one-byte sequence number and up to 19 data bytes.
     */
    private byte[] splitIntoPackets(byte[] bData){
        // Data of 20 bytes or less goes out unchanged. For longer data, each packet after the
        // first gets a one-byte sequence number: 0, 1, 2 and so on. Example with 50 bytes: 30
        // remain after the first 20, packet = 30/19+1 = 2, and 30%19 = 11, so the output is 52
        // bytes. It holds bytes 0–19, then 0x00 and bytes 20–38, then 0x01 and bytes 39–49.
        if(bData.length <= 20){
            return bData;
        }else {
            int packet = (bData.length - 20) / 19 + 1;
            byte[] senddata;
            if((bData.length - 20) % 19 != 0){
                senddata = new byte[bData.length + packet];
            }else {
                // When the remainder is an exact multiple of 19, the last full packet is written
                // by the loop and no extra sequence byte is needed. For example, 39 bytes produce
                // 40.
                senddata = new byte[bData.length + packet - 1];
            }
            System.arraycopy(bData, 0, senddata, 0, 20);
            int i = 1;
            for(; i < packet; i++){
                senddata[i*20] = (byte) (i-1);
                if(i == 1){
                    System.arraycopy(bData, (i-1)*19+20,senddata,21,19);
                }else{
                    System.arraycopy(bData, (i-1)*19+20,senddata,(i-1)*20+21,19);
                }
            }
            if((bData.length - 20) % 19 != 0){
                // After the loop, i is one past the last full packet, so the partial tail gets
                // sequence i-1 and starts at offset (i-1)*20+21.
                senddata[i*20] = (byte) (i-1);
                System.arraycopy(bData, (i-1)*19+20, senddata, (i-1)*20+21,(bData.length - 20) %19);
            }
            return senddata;
        }
    }

    private void reassemble(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // A 0x83 frame is a reply header: bytes 1–2 give the big-endian reply length, and payload
        // starts at byte 3. Any other first byte marks a continuation frame, whose byte 0 is
        // skipped and the rest appended at pos.
        if ((data[0] == (byte) 0x82)
                || (data[0] == (byte) 0x81)
                || (data[0] == (byte) 0xBE)
                || (data[0] == (byte) 0xBF)) {
            // these frames carry no response data
            return;
        } else if (data[0] == (byte) 0x83) {
            if (data.length < 3) {
                return;
            }
            int frameLen = ((data[1] & 0xFF) << 8) + (data[2] & 0xFF);
            // A header whose payload would overflow the buffer is dropped. The buffer has two
            // bytes of slack beyond frameLen for a status word.
            if (data.length - 3 > frameLen + 2) {
                return;
            }
            recvDataLen = frameLen;
            recvData = new byte[recvDataLen + 2];
            pos += data.length - 3;
            System.arraycopy(data, 3, recvData, 0, data.length - 3);
        } else {
            // Continuation data is dropped if no header has been seen yet or if it would run past
            // the buffer.
            if (recvData == null || pos < 0 || pos + data.length - 1 > recvData.length) {
                return;
            }
            System.arraycopy(data, 1, recvData, pos, data.length - 1);
            pos += data.length - 1;
        }

        // The reply is complete when pos reaches the announced length. Example: 83 00 04 11 22
        // then 00 90 00 gives pos 2 and then 4. The data ends in 90 00, so recvData is trimmed to
        // 11 22 90 00. Had it ended with other bytes, 90 00 would be written into the two spare
        // slots.
        if (recvDataLen == pos) {
            if ((recvDataLen >= 2) && ((recvData[recvDataLen - 2] & 0xFF) == 0x90) && (recvData[recvDataLen - 1] == 0)) {
                byte[] buffer = new byte[recvDataLen];
                System.arraycopy(recvData, 0, buffer, 0, recvDataLen);
                recvData = new byte[recvDataLen];
                System.arraycopy(buffer, 0, recvData, 0, recvDataLen);
            }else {
                recvData[recvDataLen] = (byte) 0x90;
                recvData[recvDataLen + 1] = 0;
            }
            // Clearing the flag releases the polling loop in execute, which then wraps recvData in
            // an ApduResponse.
            isSendingData = false;
        }
    }

    private void initSingleChoiceDialog() {
        ((Activity) m_Context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
                builder.setTitle("Select Bluetooth device");
                // Picking a row stores the device at the same index in m_BleDeviceList and
                // connects to it. This relies on both lists being kept in step.
                builder.setSingleChoiceItems(deviceAdapter, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        m_BleDevice = m_BleDeviceList.get(which);
                        connect(m_BleDevice);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel empties both the rows shown and the device list behind them.
                        list_device.clear();
                        m_BleDeviceList.clear();
                    }
                });

                deviceAlertDialog = builder.show();
                deviceAlertDialog.dismiss();
            }
        });

    }
}
