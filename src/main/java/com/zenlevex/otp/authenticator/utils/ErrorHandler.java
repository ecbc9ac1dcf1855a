/*
 * Maps fixed error-code strings to English messages for display; the map is filled once in the
 * static initializer and after that is only read.
 */
package com.zenlevex.otp.authenticator.utils;

import java.util.HashMap;
import java.util.Map;

public class ErrorHandler {
    private static final Map<String, String> map = new HashMap<>();

    static  {
        map.put("0x10010010", "Fail to read token info");
        map.put("0x10010015", "Fail to read current OTP");
        map.put("0x10010018", "Fail to program key code");
        map.put("0x10010025", "Fail to read serial number");

        map.put("0x10020010", "Invalid data format");
        map.put("0x10020011", "Invalid data length");
        map.put("0x10020012", "Invalid protocol head");
        map.put("0x10020013", "Invalid data type");
        map.put("0x10020014", "Incorrect check bits");

        map.put("0x10030011", "Unable to contact with card");
        map.put("0x10030012", "Fail to disconnect NFC");
        map.put("0x10030013", "Fail to send NFC data");

        // The message contains a line break, so it shows on two lines wherever newlines are
        // honoured.
        map.put("0x10040011", "No card detected\nEnsure direct contact with card is made");
        map.put("0x10040012", "Device does not support NFC");
        map.put("0x10040013", "NFC is disabled");

        map.put("0x10050010", "Transmission parameter error");
        map.put("0x10050011", "Serial number does not match with card");
        map.put("0x10050012", "Invalid key code length format");
    }

    public static String decode(String code){
        // Looks codes up by exact string, so case must match: "0x10040013" finds the NFC-disabled
        // text, while "0X10040013" or any unknown code gives null.
        return map.get(code);
    }
}
