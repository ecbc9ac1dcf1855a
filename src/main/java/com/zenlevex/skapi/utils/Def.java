/*
 * Holds constants shared across the library: result strings, the success status word, progress
 * messages, transport type codes and connection state codes. BaseManager extends this class, so
 * its subclasses use the constants without qualification. The PIV code compares every card
 * response against SUCCESS_CODE.
 */
package com.zenlevex.skapi.utils;

public class Def {
    public static final String SUCCESS = "Success";
    public static final String FAILED = "Failed";

    /**
     * ISO 7816 status word for normal completion. The cast is needed because 0x9000 is above
     * Short.MAX_VALUE, so the stored value is negative and matches the short that hasStatusCode
     * takes.
     */
    public static final short SUCCESS_CODE = (short) 0x9000;

    public static final String MSG_DEVICE_NOT_CONNECTED = "Device not connected";
    public static final String MSG_IN_PROGRESS = "Operation in progress, please wait...";
    public static final String MSG_PROGRESS_AUTHENTICATE_U2F = "U2F authentication in progress, please wait...";
    public static final String MSG_PROGRESS_AUTHENTICATE_FIDO2 = "FIDO2 authentication in progress, please wait...";
    public static final String MSG_PROGRESS_REGISTER_U2F = "U2F registration in progress, please wait...";
    public static final String MSG_PROGRESS_REGISTER_FIDO2 = "FIDO2 registration in progress, please wait...";
    public static final String MSG_PROGRESS_SERVER_GET = "Getting data from server, please wait...";
    public static final String MSG_PROGRESS_SERVER_POST = "Posting data to server, please wait...";

    public static final int TYPE_NONE = 0xff;

    public static final int TYPE_OTP = 0x10;
    public static final int TYPE_HID = 0x20;
    public static final int TYPE_BLE = 0x40;

    public static final int TYPE_CCID = 0x80;
    public static final int TYPE_USB = 0xa0;
    public static final int TYPE_NFC = 0xe0;

    /**
     * Private, so only this class sees it.
     */
    private static final int STATE_NONE = 0xa100;

    /**
     * The state codes run from 0xa101 to 0xa10e; STATE_FAILED, STATE_WAITING and STATE_FINISHED
     * are listed after the BLE states.
     */
    public static final int STATE_NFC_CONNECT = 0xa102;
    public static final int STATE_NFC_DISCONNECT = 0xa103;
    public static final int STATE_USB_CONNECT = 0xa104;
    public static final int STATE_USB_DISCONNECT = 0xa105;
    public static final int STATE_BLE_SCAN_START = 0xa106;
    public static final int STATE_BLE_SCANNING = 0xa107;
    public static final int STATE_BLE_SCAN_STOP = 0xa108;
    public static final int STATE_BLE_CONNECT_START = 0xa109;
    public static final int STATE_BLE_CONNECT_STOP = 0xa10a;
    public static final int STATE_BLE_CONNECT = 0xa10b;
    public static final int STATE_BLE_DIS_CONNECT = 0xa10c;
    public static final int STATE_FAILED = 0xa101;
    public static final int STATE_FINISHED = 0xa10e;
    public static final int STATE_WAITING = 0xa10d;

    public static final byte[] AID_FIDO2 = new byte[]{};
    public static final byte[] AID_U2F = new byte[]{};
}
