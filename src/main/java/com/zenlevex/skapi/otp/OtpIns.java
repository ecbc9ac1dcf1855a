/*
 * Byte constants for the OTP applet protocol: instruction codes passed as the second Apdu
 * argument, and tag bytes that label the TLV fields in command and response data.
 */
package com.zenlevex.skapi.otp;

public class OtpIns {

    /**
     * Of these instructions, OtpManager sends only LIST_INS, PUT_INS, DELETE_INS and
     * CALCULATE_INS.
     */
    public static final byte SET_CODE_INS = ( byte ) 0X02;
    public static final byte RESET_INS = ( byte ) 0X07;
    public static final byte DELETE_INS = ( byte ) 0X08;
    public static final byte PUT_INS = ( byte ) 0X09;
    public static final byte LIST_INS = ( byte ) 0X17;
    public static final byte CALCULATE_INS = ( byte ) 0X18;
    public static final byte CALCULATE_ALL_INS = ( byte ) 0X1A;
    public static final byte VALIDATE_INS = ( byte ) 0X19;
    public static final byte SEND_REMAINING_INS = ( byte ) 0X1B;
    public static final byte GET_DEFAULT_INS = ( byte ) 0XE6;
    public static final byte SET_DEFAULT_INS = ( byte ) 0XE5;
    public static final byte SWAP_SLOT_INS = ( byte ) 0XE7;

    /**
     * OtpManager reads NAME_LIST_TAG from list responses and builds commands with KEY_TAG,
     * NAME_TAG, CHALLENGE_TAG and KEY_DOWN_TAG.
     */
    public static final byte NAME_LIST_TAG = ( byte ) 0X52;
    public static final byte KEY_DOWN_TAG = ( byte ) 0X5c;
    public static final byte KEY_TAG = ( byte ) 0X53;
    public static final byte NAME_TAG = ( byte ) 0X51;
    public static final byte CHALLENGE_TAG = ( byte ) 0X54;
    public static final byte RESPONSE_TAG = ( byte ) 0X55;
    public static final byte NO_RESPONSE_TAG = ( byte ) 0X77;
    public static final byte T_RESPONSE_TAG = ( byte ) 0X76;
    public static final byte PROPERTY_TAG = ( byte ) 0X58;
    public static final byte VERSION_TAG = ( byte ) 0X59;
    public static final byte IMF_TAG = ( byte ) 0X5a;
    public static final byte ALGORITHM_TAG = ( byte ) 0X5b;

}
