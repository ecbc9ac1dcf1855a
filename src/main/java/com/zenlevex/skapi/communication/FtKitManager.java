package com.zenlevex.skapi.communication;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.zenlevex.skapi.communication.exceptions.NfcDisabledException;
import com.zenlevex.skapi.communication.exceptions.NfcNotFoundException;
import com.zenlevex.skapi.communication.exceptions.NoPermissionsException;
import com.zenlevex.skapi.communication.transport.nfc.NfcDeviceManager;
import com.zenlevex.skapi.communication.transport.nfc.NfcSessionListener;
import com.zenlevex.skapi.communication.transport.usb.UsbSession;
import com.zenlevex.skapi.communication.transport.usb.UsbSessionListener;
import com.zenlevex.skapi.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts and stops key discovery. NFC goes through NfcDeviceManager; USB watches the attach,
 * detach and permission broadcasts and reports every key (a device with a CCID or HID interface)
 * as a UsbSession.
 */
public class FtKitManager {
    private static final String TAG = "FtKitManager";

    private final Context m_Context;
    private final NfcDeviceManager m_NfcDeviceManager;
    private final UsbManager m_UsbManager;
    private final String m_PermissionAction;
    // Reported sessions by device name, so each key is reported once until it is removed
    private final Map<String, UsbSession> m_UsbSessions = new HashMap<>();
    private UsbSessionListener m_UsbListener;
    private boolean m_HandlePermissions;
    private boolean m_UsbStarted;

    public FtKitManager(Context context) {
        // Discovery outlives a single activity, so USB uses the application context
        Context app = context.getApplicationContext();
        m_Context = app != null ? app : context;
        m_NfcDeviceManager = new NfcDeviceManager(context);
        m_UsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        m_PermissionAction = context.getPackageName() + ".USB_PERMISSION";
    }

    public void startNfcDiscovery(boolean forceIfDisabled, Activity activity, NfcSessionListener listener)
            throws NfcDisabledException, NfcNotFoundException {
        m_NfcDeviceManager.setListener(listener);
        m_NfcDeviceManager.enable(activity, forceIfDisabled);
    }

    public void stopNfcDiscovery(Activity activity) {
        m_NfcDeviceManager.disable(activity);
    }

    /**
     * Reports keys already attached, then keys as they come and go. With handlePermissions a key
     * without access is reported only after the user grants it; without it the key is reported
     * at once and opening it throws NoPermissionsException.
     */
    public void startUsbDiscovery(boolean handlePermissions, UsbSessionListener listener) {
        stopUsbDiscovery();
        if (m_UsbManager == null) {
            Logger.e(TAG, "USB host is not available");
            return;
        }
        m_UsbListener = listener;
        m_HandlePermissions = handlePermissions;

        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(m_PermissionAction);
        // Attach and detach come from the system and the permission reply from our own
        // PendingIntent, so a non-exported receiver gets all three. Before API 33 ContextCompat
        // would need a manifest permission for that, and receivers are exported there anyway.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? ContextCompat.RECEIVER_NOT_EXPORTED : ContextCompat.RECEIVER_EXPORTED;
        ContextCompat.registerReceiver(m_Context, m_UsbReceiver, filter, flags);
        m_UsbStarted = true;

        for (UsbDevice device : m_UsbManager.getDeviceList().values()) {
            if (isKey(device)) {
                onKeyAttached(device);
            }
        }
    }

    /**
     * Stops watching; keys still attached are reported again by the next start.
     */
    public void stopUsbDiscovery() {
        if (m_UsbStarted) {
            m_Context.unregisterReceiver(m_UsbReceiver);
            m_UsbStarted = false;
        }
        m_UsbSessions.clear();
    }

    private final BroadcastReceiver m_UsbReceiver = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("deprecation")
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            if (device == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbSession session = m_UsbSessions.remove(device.getDeviceName());
                if (session != null) {
                    m_UsbListener.onSessionRemoved(session);
                }
                return;
            }
            if (!isKey(device)) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                onKeyAttached(device);
            } else if (m_PermissionAction.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    addSession(device);
                } else {
                    m_UsbListener.onError(new UsbSession(m_UsbManager, device), new NoPermissionsException(device));
                }
            }
        }
    };

    private void onKeyAttached(UsbDevice device) {
        if (!m_HandlePermissions || m_UsbManager.hasPermission(device)) {
            addSession(device);
            return;
        }
        // The system fills the device and the answer into this explicit, mutable intent
        Intent intent = new Intent(m_PermissionAction).setPackage(m_Context.getPackageName());
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        try {
            m_UsbManager.requestPermission(device, PendingIntent.getBroadcast(m_Context, 0, intent, flags));
        } catch (RuntimeException e) {
            m_UsbListener.onError(new UsbSession(m_UsbManager, device), e);
        }
    }

    private void addSession(UsbDevice device) {
        if (m_UsbSessions.containsKey(device.getDeviceName())) {
            return;
        }
        UsbSession session = new UsbSession(m_UsbManager, device);
        m_UsbSessions.put(device.getDeviceName(), session);
        m_UsbListener.onSessionReceived(session);
    }

    /**
     * A key is any device with a CCID (0x0B) or HID (0x03) interface.
     */
    private static boolean isKey(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            int interfaceClass = device.getInterface(i).getInterfaceClass();
            if (interfaceClass == UsbConstants.USB_CLASS_CSCID || interfaceClass == UsbConstants.USB_CLASS_HID) {
                return true;
            }
        }
        return false;
    }
}
