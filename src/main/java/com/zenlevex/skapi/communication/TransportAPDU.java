/*
 * Keeps one link to a security key over NFC, USB (CCID or HID) or BLE and sends APDUs over it.
 * init builds the FtKitManager and BLE manager from an Activity context. startMonitor registers
 * discovery, and the NFC, USB and BLE listener objects set m_connection, m_Type and the connect
 * time when a session arrives and clear them on removal; the NFC and USB listeners also post
 * connect and disconnect messages to the handler. Send methods check m_Type and then go through
 * Transport, which follows 61xx replies with GET RESPONSE, or through Transport_BLE, which frames
 * bytes for the BLE manager. The applet cache m_CurrentApplet is reset on every connect, on
 * removal and on failed selects, so a SELECT is skipped only for a repeat on a live link.
 */
package com.zenlevex.skapi.communication;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import com.zenlevex.skapi.communication.apdu.Apdu;
import com.zenlevex.skapi.communication.apdu.ApduResponse;
import com.zenlevex.skapi.communication.exceptions.FtkeyCommunicationException;
import com.zenlevex.skapi.communication.exceptions.NfcDisabledException;
import com.zenlevex.skapi.communication.exceptions.NfcNotFoundException;
import com.zenlevex.skapi.communication.transport.Iso7816Connection;
import com.zenlevex.skapi.communication.transport.ble.BleDeviceManager;
import com.zenlevex.skapi.communication.transport.ble.BleSessionListener;
import com.zenlevex.skapi.communication.transport.ble.data.BleDevice;
import com.zenlevex.skapi.communication.transport.nfc.NfcSession;
import com.zenlevex.skapi.communication.transport.nfc.NfcSessionListener;
import com.zenlevex.skapi.communication.transport.usb.UsbSession;
import com.zenlevex.skapi.communication.transport.usb.UsbSessionListener;
import com.zenlevex.skapi.utils.Aid;
import com.zenlevex.skapi.utils.BaseManager;
import com.zenlevex.skapi.utils.Def;
import com.zenlevex.skapi.utils.HexUtil;
import com.zenlevex.skapi.utils.Logger;
import com.zenlevex.skapi.utils.SKError;
import com.zenlevex.skapi.utils.Transmit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Process-wide singleton that holds at most one NFC, USB (CCID or HID) or BLE connection. It routes
 * APDUs to that connection and caches the selected applet so repeat SELECTs are skipped.
 * Connection type and applet are static and volatile, so they are shared by every caller.
 */
public class TransportAPDU extends BaseManager {
    private final String TAG = "TransportAPDU";
    /**
     * Single shared instance; volatile so the double-checked locking in getInstance never hands
     * out a half-built object.
     */
    private static volatile TransportAPDU m_TransportAPDUInstance = null;

    /**
     * Open ISO 7816 link for NFC, CCID or HID; BLE traffic bypasses it and goes through
     * bleDeviceManager. Null before any session, after a removal and after a USB DisConnect.
     */
    private Iso7816Connection m_connection;
    /**
     * Active transport; NONE makes the Select and Send methods return the ERR_DEVICE_DISCONNECT
     * response. Set by the session listeners and by DisConnect.
     */
    private static volatile Transmit m_Type = Transmit.NONE;
    /**
     * Applet last selected with success through SelectAppletByAID; NONE forces the next select to
     * reach the key.
     */
    private static volatile Aid m_CurrentApplet = Aid.NONE;
    /**
     * Set once startMonitor has got discovery going; connectFido restarts monitoring when it is
     * false.
     */
    private boolean m_isMonitor;
    private BleDeviceManager bleDeviceManager;
    private FtKitManager m_FtKitManager;

    /**
     * Cached serial, taken from the USB device on USB connect or read from the key by
     * getSerialNumber; values of six or fewer characters count as absent.
     */
    private String m_SerialNumber;
    /**
     * Start of the current link, used by getConnectedTime; null after a disconnect. Its first
     * value is the time the instance was built, so before any session the count starts there.
     */
    private Date m_ConnectTime = new Date(System.currentTimeMillis());
    /**
     * Transports to watch, shared by all callers; startMonitor fills it and the USB listener reads
     * it to choose CCID or HID.
     */
    private static final List<Transmit> m_MonitorTypes = new ArrayList<>();

    private TransportAPDU() {

    }

    /**
     * The outer check skips the lock once the instance exists; the inner one keeps two racing
     * threads from each building one.
     */
    public static TransportAPDU getInstance() {
        if (null == m_TransportAPDUInstance) {
            synchronized (TransportAPDU.class) {
                if (null == m_TransportAPDUInstance) {
                    m_TransportAPDUInstance = new TransportAPDU();
                }
            }
        }
        return m_TransportAPDUInstance;
    }

    @Override
    public void init(Context c, Handler h) {
        super.init(c, h);
        m_Context = c;
        m_FtKitManager = new FtKitManager(m_Context);
        bleDeviceManager = new BleDeviceManager(m_Context, m_Handler);
        // BLE connect and disconnect reach bleSessionListener, which updates m_Type.
        bleDeviceManager.setSessionListener(bleSessionListener);
    }

    /**
     * A cached serial over six characters is returned without any traffic. Otherwise it first
     * tries the command 80 E3 03 00; if that fails it falls back to a SELECT with no AID and GET
     * DATA 9F7F, then reselects FIDO2. Every path returns a string, empty when nothing usable came
     * back.
     */
    public String getSerialNumber() {
        if (m_SerialNumber != null && m_SerialNumber.length() > 6) {
            return m_SerialNumber;
        }
        m_SerialNumber = "";

        ApduResponse response = Transport(new Apdu(0x80, 0xE3, 0x03, 0x00, null));
        if(response.hasStatusCode(Def.SUCCESS_CODE)) {
            for (byte b : response.responseData()) {
                // Only printable ASCII 0x20 to 0x7E is kept; for example the bytes 41 42 00 43
                // give "ABC".
                if (b >= 0x20 && b <= 0x7E) {
                    m_SerialNumber += (char) b;
                }
            }

            // Six or fewer printable characters count as no serial.
            if (m_SerialNumber.length() <= 6) {
                m_SerialNumber = "";
            }

            return m_SerialNumber;
        }

        // SELECT by name with an empty AID field, sent straight through Transport so the applet
        // cache is not consulted.
        response = Transport(new Apdu(0x00, 0xA4, 0x04, 0x00, null));
        if (!response.hasStatusCode(Def.SUCCESS_CODE)) {
            return m_SerialNumber;
        }

        // The SELECT above changed the applet on the key, so the cache no longer matches it.
        m_CurrentApplet = Aid.NONE;

        response = Transport(new Apdu(0x00, 0xCA, 0x9F, 0x7F, null));
        if (!response.hasStatusCode(Def.SUCCESS_CODE)) {
            // FIDO2 is reselected as below
            Transport(new Apdu(0x00, 0xA4, 0x04, 0x00, Aid.FIDO2.appletAID));
            return m_SerialNumber;
        }

        byte[] data = response.responseData();
        // Only the last 12 bytes are scanned; a 20-byte reply uses indexes 8 to 19, and a reply
        // under 12 bytes leaves the serial empty.
        if (data.length >= 12) {
            for (int i = data.length - 12; i < data.length; i++) {
                if (data[i] >= 0x20 && data[i] <= 0x7E) {
                    m_SerialNumber += (char) data[i];
                }
            }

            if (m_SerialNumber.length() <= 6) {
                m_SerialNumber = "";
            }
        }

        // This raw SELECT does not update the cache, which stays NONE, so the next
        // SelectAppletByAID sends a real SELECT.
        Transport(new Apdu(0x00, 0xA4, 0x04, 0x00, Aid.FIDO2.appletAID));

        return m_SerialNumber;
    }

    /**
     * Swaps the first CCID entry found for HID, or the first HID entry for CCID, and restarts
     * monitoring. Nothing happens when the list holds the requested kind but not the other, or for
     * NFC and BLE arguments.
     */
    public void changeMonitorType(Transmit transmitType) {
        for (int i = 0; i < m_MonitorTypes.size(); i++) {
            if ((m_MonitorTypes.get(i) == Transmit.CCID && transmitType == Transmit.HID) ||
                (m_MonitorTypes.get(i) == Transmit.HID && transmitType == Transmit.CCID)) {
                m_MonitorTypes.set(i, transmitType);
                // The shared list itself is passed, which startMonitor detects and does not copy
                // over itself.
                startMonitor(m_MonitorTypes);
                break;
            }
        }
    }

    public void startMonitor(List<Transmit> transmitType) {
        // Runs before the list is replaced, so discovery is stopped for the types watched so far,
        // not the new ones.
        stopMonitor();

        try {
            // The caller may pass the monitor list itself; clearing it would lose the types.
            if (transmitType != m_MonitorTypes) {
                m_MonitorTypes.clear();
                m_MonitorTypes.addAll(transmitType);
            }

            Logger.d(TAG, "startMonitor begin");
            // USB first, and monitoring counts as started with it: a missing or disabled NFC
            // adapter neither keeps USB from starting nor makes connectFido reopen the USB link.
            if (transmitType.contains(Transmit.HID) || transmitType.contains(Transmit.CCID)) {
                Logger.d(TAG, "startMonitor begin OTG");
                m_FtKitManager.startUsbDiscovery(true, usbSessionListener);
                m_isMonitor = true;
            }

            if (transmitType.contains(Transmit.NFC)) {
                Logger.d(TAG, "startMonitor begin NFC");
                m_FtKitManager.startNfcDiscovery(true, (Activity) m_Context, nfcSessionListener);
            }

            // Not reached when NFC is disabled or missing; without USB, m_isMonitor then stays
            // false and connectFido will call startMonitor again.
            m_isMonitor = true;
            Logger.d(TAG, "startMonitor end");
        } catch (NfcDisabledException e) {
            Logger.e(TAG, "NFC is not open, please open it and try again!");
        } catch (NfcNotFoundException e) {
            Logger.e(TAG, "The Mobile phone does not support NFC!");
        }
    }

    /**
     * Closes any open link, stops discovery for the listed types and clears m_isMonitor; m_Type is
     * left as it is.
     */
    public void stopMonitor() {
        if (null != m_connection) {
            try {
                Logger.d(TAG, "stopMonitor begin close");
                m_connection.close();
                m_connection = null;
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage());
            }
        }

        // Discovery is unregistered only while the Activity is neither finishing nor destroyed;
        // otherwise only the link is closed and the flag cleared.
        if (m_FtKitManager != null && m_Context != null && !((Activity) m_Context).isFinishing() && !((Activity) m_Context).isDestroyed()) {
            if (m_MonitorTypes.contains(Transmit.HID) || m_MonitorTypes.contains(Transmit.CCID)) {
                Logger.d(TAG, "stopMonitor stopUsbDiscovery");
                m_FtKitManager.stopUsbDiscovery();
            }

            if (m_MonitorTypes.contains(Transmit.NFC)) {
                Logger.d(TAG, "stopMonitor stopNfcDiscovery");
                m_FtKitManager.stopNfcDiscovery((Activity) m_Context);
            }
        }

        m_isMonitor = false;
    }

    /**
     * Returns the active transport only while monitoring; after stopMonitor it reports NONE even
     * though m_Type may still be set.
     */
    public Transmit getMonitorType(){
        if (m_isMonitor) {
            return m_Type;
        } else {
            return Transmit.NONE;
        }
    }

    /**
     * NFC needs the link to report isConnected, USB only needs a link object, and BLE asks
     * bleDeviceManager; NONE is never connected. A false result also clears the applet cache, so
     * the next select goes to the key.
     */
    public synchronized boolean IsConnected() {
        boolean isConnected = false;
        Logger.d(TAG, "IsConnected m_Type = " + m_Type);
        if (m_Type == Transmit.NFC) {
            if (null != m_connection && m_connection.isConnected()) {
                isConnected = true;
            } else {
                Logger.d(TAG, "IsConnected NFC Not connected");
            }
        } else if (m_Type == Transmit.CCID || m_Type == Transmit.HID) {
            if (null != m_connection) {
                isConnected = true;
            } else {
                Logger.d(TAG, "IsConnected USB Not connected");
            }
        } else if (m_Type == Transmit.BLE) {
            isConnected = bleDeviceManager != null && bleDeviceManager.isConnected();
        }

        if (!isConnected) {
            m_CurrentApplet = Aid.NONE;
        }

        return isConnected;
    }

    public synchronized boolean connectFido() {
        if (!m_isMonitor) {
            // Restarts discovery with the stored types when monitoring has stopped or never got
            // going.
            startMonitor(m_MonitorTypes);
        }

        // Checked right away, so this is true only if a session is already open; later NFC and USB
        // sessions are announced through handler messages.
        return IsConnected();
    }

    /**
     * Closes the NFC or USB link and posts the matching disconnect message; a BLE link is left
     * alone and is closed with bleDisConnect. For NFC the closed link stays in m_connection, and
     * the applet cache is cleared by the next IsConnected call, which now returns false.
     */
    public synchronized void DisConnect() {
        if (m_Type == Transmit.NFC) {
            // Reported here, before the link closes, so the watcher's later report is ignored and
            // a task started meanwhile waits for the key instead of using the closed link
            m_Type = Transmit.NONE;
            m_ConnectTime = null;
            m_Handler.sendEmptyMessage(Def.STATE_NFC_DISCONNECT);
            if (m_connection != null) {
                try {
                    m_connection.close();
                } catch (IOException e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
        } else if (m_Type == Transmit.CCID || m_Type == Transmit.HID) {
            if (m_connection != null) {
                // If close throws, nothing is cleared and no message is posted; the failure is
                // only logged.
                try {
                    m_connection.close();
                    // Cleared as a removal does, so IsConnected is false and a new session is taken
                    m_connection = null;
                    m_Type = Transmit.NONE;
                    m_ConnectTime = null;
                    // USB device disconnected
                    m_Handler.sendEmptyMessage(Def.STATE_USB_DISCONNECT);
                } catch (IOException e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Selects an applet by AID, skipping the SELECT when the HID FIDO2 case or the cache already
     * answers it; {-112, 0} is the status word 90 00. A NONE AID returns the disconnect error
     * without touching the cache.
     */
    public synchronized ApduResponse SelectAppletByAID(Aid aid) {
        ApduResponse apduResponse = new ApduResponse(SKError.ERR_DEVICE_DISCONNECT);
        if (aid == Aid.NONE) {
            Logger.e(TAG, "AID is null!!");
            return apduResponse;
        }

        // Over HID, FIDO2 is reported as selected without sending anything and without updating
        // the cache.
        if(m_Type == Transmit.HID && aid == Aid.FIDO2) {
            return new ApduResponse(new byte[]{-112, 0});
        }

        if (m_CurrentApplet != Aid.NONE && m_CurrentApplet == aid) {
            return new ApduResponse(new byte[]{-112, 0});
        }

        Apdu select = new Apdu(0x00, 0xA4, 0x04, 0x00, aid.appletAID);
        // ISO links call execute directly rather than Transport, so a 61xx reply is returned as it
        // is, without GET RESPONSE.
        if (m_Type == Transmit.NFC || m_Type == Transmit.CCID || m_Type == Transmit.HID) {
            if (null == m_connection || !m_connection.isConnected()) {
                return apduResponse;
            }
            try {
                apduResponse = m_connection.execute(select);
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage());
            }
        } else if (m_Type == Transmit.BLE) {
            apduResponse = Transport_BLE(select.getCommandData());
        }

        // Any other status, for example the default after an IOException or with no transport set,
        // clears the cache so the next select is sent again.
        if (apduResponse.hasStatusCode(Def.SUCCESS_CODE)) {
            m_CurrentApplet = aid;
        } else{
            m_CurrentApplet = Aid.NONE;
        }

        return apduResponse;
    }

    /**
     * Raw bytes go through the chunking Transport(byte[]), or as they are over BLE. The default
     * response comes back when no NFC, USB or BLE type is set.
     */
    public synchronized ApduResponse SendApduToCOS(byte[] command) {
        ApduResponse apduResponse = new ApduResponse(SKError.ERR_DEVICE_DISCONNECT);
        if (m_Type == Transmit.NFC || m_Type == Transmit.CCID || m_Type == Transmit.HID) {
            // Transport(byte[]) returns the disconnect error for a null or empty command.
            apduResponse = Transport(command);
        } else if (m_Type == Transmit.BLE) {
            apduResponse = Transport_BLE(command);
        }

        return apduResponse;
    }

    /**
     * Splits data over 255 bytes into chained pieces: each but the last uses class 0x10, the ISO
     * 7816 chaining bit, and the last uses 0x00; the class of the given command is not kept. The
     * first piece without status 90 00 is returned and the rest are not sent. A command with 255
     * data bytes or fewer is sent unchanged.
     */
    public synchronized ApduResponse pivSendApduToCOS(Apdu command) {
        ApduResponse apduResponse = new ApduResponse(SKError.ERR_DEVICE_DISCONNECT);
        if (m_Type == Transmit.NFC || m_Type == Transmit.CCID || m_Type == Transmit.HID || m_Type == Transmit.BLE) {
            byte[] data = command.getData();
            if (data != null && data.length > 255) {
                int start = 0;
                // For 600 bytes the loop sends bytes 0 to 254 and 255 to 509, and the last piece
                // holds 90 bytes; for 510 bytes the last piece holds a full 255, so it is never
                // empty.
                while (start + 255 < data.length) {
                    byte[] subData = new byte[255];
                    System.arraycopy(data, start, subData, 0, 255);
                    start += 255;

                    // Transport(Apdu) also handles BLE, so this path covers all four transports.
                    apduResponse = Transport(new Apdu(0x10, command.getIns(), command.getP1(), command.getP2(), subData));
                    if (!apduResponse.hasStatusCode(Def.SUCCESS_CODE)) {
                        return apduResponse;
                    }
                }

                byte[] subData = new byte[data.length - start];
                System.arraycopy(data, start, subData, 0, subData.length);

                apduResponse = Transport(new Apdu(0x00, command.getIns(), command.getP1(), command.getP2(), subData));
            } else {
                apduResponse = Transport(command);
            }
        }

        return apduResponse;
    }

    public synchronized ApduResponse SendApduToCOS(Apdu command) {
        ApduResponse apduResponse = new ApduResponse(SKError.ERR_DEVICE_DISCONNECT);
        if (m_Type == Transmit.NFC || m_Type == Transmit.CCID || m_Type == Transmit.HID || m_Type == Transmit.BLE) {
            apduResponse = Transport(command);
        }

        return apduResponse;
    }

    /**
     * Sends one APDU and gathers the whole reply: 90 00 ends the loop with data and status, 61xx
     * swaps in GET RESPONSE and keeps the data, and any other status ends it with the status bytes
     * only. For example 200 bytes with 61 20, then 32 bytes with 90 00, give 232 data bytes
     * followed by 90 00. A null command returns the ATR instead.
     */
    private ApduResponse Transport(Apdu command) {
        if (m_Type == Transmit.BLE) {
            return Transport_BLE(command.getCommandData());
        }
        // Returned when the link is missing or closed, and when an IOException ends the exchange,
        // dropping any data gathered so far.
        ApduResponse apduResponse = new ApduResponse(SKError.ERR_DEVICE_DISCONNECT);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (null != m_connection && m_connection.isConnected()) {
                if (command == null) {
                    byte[] atr = m_connection.getAtr();
                    return new ApduResponse(atr);
                } else {
                    Logger.d("------------>", HexUtil.encodeHexStr(command.getCommandData()));
                    // If the link drops between rounds, the loop ends and whatever was gathered,
                    // possibly with no status word, is returned.
                    while (null != m_connection && m_connection.isConnected()) {
                        ApduResponse response = m_connection.execute(command);
                        byte[] data = response.responseData();
                        short statusCode = response.statusCode();

                        if (response.hasStatusCode(Def.SUCCESS_CODE)) {
                            if (data != null) {
                                out.write(data);
                            }

                            // The status word goes last, high byte first, so the result reads as
                            // data followed by SW1 SW2.
                            out.write((statusCode >> 8) & 0xFF);
                            out.write(statusCode & 0xFF);

                            break;
                        } else if (response.hasStatusCode((byte) 0x61)) {
                            // 61xx: more data available, fetch it with GET RESPONSE
                            command = new Apdu(0x00, 0xC0, 0x00, 0x00, null, Apdu.Type.SHORT);
                            if (data != null) {
                                out.write(data);
                            }
                        } else {
                            // Error replies keep only their status word; any data the key sent
                            // with it is dropped.
                            out.write((statusCode >> 8) & 0xFF);
                            out.write(statusCode & 0xFF);
                            break;
                        }
                    }

                    Logger.d("<------------", HexUtil.encodeHexStr(out.toByteArray()));
                    apduResponse = new ApduResponse(out.toByteArray());

                    return apduResponse;
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage());
        }

        return apduResponse;
    }

    /**
     * HID links take the raw bytes as they are; other ISO links get them wrapped in chained INS
     * 0x10 commands. A null or empty command, or no open link, returns the disconnect error.
     */
    private ApduResponse Transport(byte[] command) {
        ApduResponse apduResponse = new ApduResponse(SKError.ERR_DEVICE_DISCONNECT);
        if (null != m_connection && m_connection.isConnected() && command != null && command.length != 0) {
            if (m_Type == Transmit.HID) {
                Logger.d("------------>", HexUtil.encodeHexStr(command));

                try {
                    apduResponse = m_connection.execute(command);
                } catch (IOException e) {
                    Logger.e(TAG, e.getMessage());
                }

                Logger.d("<------------", HexUtil.encodeHexStr(apduResponse.getData()));
            } else {
                // Raw bytes are wrapped as data of INS 0x10 commands in 240-byte pieces. Pieces
                // before the last use class 0x90, which is 0x80 with the ISO 7816 chaining bit. The
                // last piece, 1 to 240 bytes, uses 0x80. For 500 bytes: seq = 2 and mod = 20, so
                // two 240-byte pieces go with 0x90 and one 20-byte piece with 0x80; 480 bytes go as
                // 240 with 0x90 and 240 with 0x80.
                int len = 240;
                // Uses length minus one rather than length, so an exact multiple of 240 still
                // leaves a full last piece for class 0x80 instead of an empty one.
                int seq = (command.length - 1) / len;
                int mod = command.length - seq * len;

                for (int i = 0; i < seq; i++) {
                    byte[] piece = new byte[len];
                    System.arraycopy(command, i * len, piece, 0, len);

                    Apdu apdu = new Apdu(0x90, 0x10, 0x00, 0x00, piece);
                    apduResponse = Transport(apdu);

                    // A failed piece ends the transfer; later pieces are not sent and its reply is
                    // returned.
                    if (!apduResponse.hasStatusCode(Def.SUCCESS_CODE)) {
                        return apduResponse;
                    }
                }

                if (mod > 0) {
                    byte[] lastPiece = new byte[mod];
                    System.arraycopy(command, seq * len, lastPiece, 0, mod);

                    Apdu apdu = new Apdu(0x80, 0x10, 0x00, 0x00, lastPiece);
                    apduResponse = Transport(apdu);
                }
            }
        }

        return apduResponse;
    }

    /**
     * Takes a new NFC session only when no link is active, opens an ISO 7816 link on it, then
     * records the type, time and an empty applet cache and posts STATE_NFC_CONNECT.
     */
    private final NfcSessionListener nfcSessionListener = new NfcSessionListener() {
        @Override
        public void onSessionReceived(NfcSession myNfcSession) {
            try {
                Logger.d(TAG, "NfcSessionListener onSessionReceived");
                // Both must be set to refuse the session: after DisConnect on NFC m_Type is NONE
                // while m_connection still holds the closed link, so the next tap opens a new
                // link.
                if (m_Type != Transmit.NONE && null != m_connection) {
                    Logger.d(TAG, "NfcSessionListener onSessionReceived IsConnected");
                    return;
                }

                m_connection = myNfcSession.openIso7816Connection();
                if (m_connection == null) {
                    Logger.d(TAG, "NfcSessionListener onSessionReceived m_connection = null");
                    return;
                }

                m_connection.setTimeout(30 * 1000);
                byte[] atr = m_connection.getAtr();
                if (null != atr && 0 != atr.length) {
                    Logger.i("ATR", HexUtil.encodeHexStr(atr));
                }

                // Set before the message is posted, so a handler that queries this class sees NFC.
                m_Type = Transmit.NFC;
                // NFC device connected
                m_Handler.sendEmptyMessage(Def.STATE_NFC_CONNECT);

                m_CurrentApplet = Aid.NONE;
                m_ConnectTime = new Date(System.currentTimeMillis());
                Logger.d(TAG, "NfcSessionListener onSessionReceived success");
            } catch (IOException e) {
                // Opening the link or reading the ATR failed; the type is set to NONE and no
                // message is posted.
                Logger.e(TAG, e.getMessage());
                m_Type = Transmit.NONE;
            }

        }

        @Override
        public void onSessionRemoved(NfcSession myNfcSession) {
            try {
                Logger.d(TAG, "NfcSessionListener onSessionRemoved");
                if (m_Type != Transmit.NFC) {
                    Logger.d(TAG, "NfcSessionListener onSessionRemoved m_Type != NFC");
                    return;
                }

                if (null != m_connection) {
                    m_connection.close();
                    m_connection = null;
                }

                m_CurrentApplet = Aid.NONE;
                Logger.d(TAG, "NFC device is removed!");
                m_ConnectTime = null;
                m_Type = Transmit.NONE;

                // NFC device disconnected
                m_Handler.sendEmptyMessage(Def.STATE_NFC_DISCONNECT);
                Logger.d(TAG, "NfcSessionListener onSessionRemoved success");
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage());
                m_Type = Transmit.NONE;
            }
        }
    };

    private final UsbSessionListener usbSessionListener = new UsbSessionListener() {
        @Override
        public void onSessionReceived(final UsbSession myUsbSession) {
            try {
                Logger.d(TAG, "UsbSessionListener onSessionReceived");
                if (m_Type != Transmit.NONE && null != m_connection) {
                    Logger.d(TAG, "UsbSessionListener onSessionReceived IsConnected");
                    return;
                }

                UsbDevice usbDev = myUsbSession.getUsbDevice();

                // The device serial replaces the cached one, so getSerialNumber returns it without
                // querying the key when it is over six characters.
                m_SerialNumber = usbDev.getSerialNumber();

                // CCID wins when both kinds are listed.
                if (m_MonitorTypes.contains(Transmit.CCID)) {
                    m_connection = myUsbSession.openIso7816Connection();
                    m_Type = Transmit.CCID;
                    Logger.d(TAG, "UsbSessionListener CCID Connected");
                } else if (m_MonitorTypes.contains(Transmit.HID)) {
                    m_connection = myUsbSession.openIso7816Connection_HID();
                    m_Type = Transmit.HID;
                    Logger.d(TAG, "UsbSessionListener HID Connected");
                }

                // A failed open leaves the type NONE and posts no message.
                if (m_connection == null) {
                    Logger.d(TAG, "UsbSessionListener connect error");
                    m_Type = Transmit.NONE;
                    return;
                }

                m_connection.setTimeout(30 * 1000);
                m_ConnectTime = new Date(System.currentTimeMillis());
                Logger.d(TAG, "UsbSessionListener onSessionReceived success");
            } catch (FtkeyCommunicationException e) {
                Logger.e(TAG, e.getMessage());
                m_connection = null;
                m_Type = Transmit.NONE;
                return;
            }

            // A failed ATR read is only logged; the link is still reported as connected.
            try {
                byte[] atr = m_connection.getAtr();
                Logger.i("ATR", HexUtil.encodeHexStr(atr));
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage());
            }

            // USB device connected
            m_Handler.sendEmptyMessage(Def.STATE_USB_CONNECT);
            m_CurrentApplet = Aid.NONE;
        }

        @Override
        public void onSessionRemoved(UsbSession myUsbSession) {
            try {
                Logger.d(TAG, "UsbSessionListener onSessionRemoved");
                if (m_Type != Transmit.HID && m_Type != Transmit.CCID) {
                    Logger.d(TAG, "UsbSessionListener onSessionRemoved m_Type != Transmit.USB");
                    return;
                }

                if (null != m_connection) {
                    m_connection.close();
                    m_connection = null;
                    m_SerialNumber = "";
                }

                m_CurrentApplet = Aid.NONE;
                m_ConnectTime = null;
                m_Type = Transmit.NONE;
                Logger.e(TAG, "Usb device is removed!");

                // USB device disconnected
                m_Handler.sendEmptyMessage(Def.STATE_USB_DISCONNECT);
                Logger.d(TAG, "UsbSessionListener onSessionRemoved success");
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage());
                m_Type = Transmit.NONE;
            }
        }

        @Override
        public void onError(final UsbSession myUsbSession, final Throwable myThrowable) {
            Logger.e(TAG, myThrowable.getMessage());
            m_Type = Transmit.NONE;
        }
    };

    /**
     * Only m_Type, the time and the applet cache change here; BLE traffic uses bleDeviceManager,
     * not m_connection, and no handler message is posted.
     */
    private final BleSessionListener bleSessionListener = new BleSessionListener() {
        @Override
        public void onSessionReceived() {
            m_Type = Transmit.BLE;
            m_ConnectTime = new Date(System.currentTimeMillis());
            m_CurrentApplet = Aid.NONE;
        }

        @Override
        public void onSessionRemoved() {
            // A BLE removal does not reset an NFC or USB type, but the applet cache is cleared in
            // any case.
            if (m_Type == Transmit.BLE) {
                m_Type = Transmit.NONE;
                m_ConnectTime = null;
            }
            m_CurrentApplet = Aid.NONE;
        }
    };

    /**
     * Frames a command for BLE as 0x83, a two-byte big-endian length and the bytes; a 5-byte
     * command becomes 83 00 05 followed by those 5 bytes. The manager's reply is returned as it
     * is, and the logging allows for it being null.
     */
    private ApduResponse Transport_BLE(byte[] command) {
        ApduResponse apduResponse = new ApduResponse(SKError.ERR_DEVICE_DISCONNECT);
        if (bleDeviceManager != null && bleDeviceManager.isConnected()) {
            byte[] buf = new byte[command.length + 3];
            buf[0] = (byte) 0x83;
            buf[1] = (byte) (command.length >> 8);
            buf[2] = (byte) command.length;

            System.arraycopy(command, 0, buf, 3, command.length);

            Logger.d("BLE","------------> " + HexUtil.encodeHexStr(buf));
            apduResponse = bleDeviceManager.execute(buf);
            Logger.d("BLE","<------------ " + (apduResponse == null ? "" : HexUtil.encodeHexStr(apduResponse.getData())));
        }
        return apduResponse;
    }

    /**
     * Reads two bytes with ctl_Transfer request 0xF0 and joins them high byte first, so 01 02
     * gives 258. Returns -1 when a USB type has no open link, and 0 for NFC, BLE or NONE since the
     * buffer stays zero.
     */
    public int getInterface() {
        byte[] infoRes = new byte[2];

        if (m_Type == Transmit.CCID || m_Type == Transmit.HID) {
            if (null == m_connection || !m_connection.isConnected()) {
                return -1;
            }
            m_connection.ctl_Transfer(0xC0, 0xF0, 0, 0, infoRes, 2);
        }

        return ((infoRes[0] & 0xFF) << 8) + (infoRes[1] & 0xFF);
    }

    /**
     * Sends infoByte to a USB key with ctl_Transfer request 0xF1; with no open USB link, or for
     * NFC and BLE, it does nothing.
     */
    public void setInterface(int infoByte) {
        byte[] infoRes = new byte[2];

        if (m_Type == Transmit.CCID || m_Type == Transmit.HID) {
            if (null != m_connection && m_connection.isConnected()) {
                m_connection.ctl_Transfer(0x40, 0xF1, infoByte, 0, infoRes, 2);
            }
        }
    }

    /**
     * Whole seconds since m_ConnectTime, truncated: 12 345 ms gives 12. Returns 0 when there is no
     * connect time or the clock reads earlier than it.
     */
    public int getConnectedTime() {
        Date nowTime = new Date(System.currentTimeMillis());
        long connectedTime = 0;

        if (m_ConnectTime != null && nowTime.getTime() >= m_ConnectTime.getTime()) {
            connectedTime = nowTime.getTime() - m_ConnectTime.getTime();
        }

        return (int) (connectedTime / 1000);
    }

    /**
     * Needs init first, since bleDeviceManager is created there; before init this and the other
     * BLE calls throw NullPointerException.
     */
    public void bleStartScan() {
        bleDeviceManager.checkPermissions();
    }

    public void bleStopScan() {
        bleDeviceManager.stopScan();
    }

    /**
     * m_Type becomes BLE only through bleSessionListener, not on return of this call.
     */
    public void bleConnect(BleDevice bleDevice) {
        bleDeviceManager.connect(bleDevice);
    }

    public void bleDisConnect() {
        bleDeviceManager.disConnect();
    }
}
