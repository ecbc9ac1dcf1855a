/*
 * Parses the token's eight-byte info response into readable fields, or carries only an error
 * string when the read failed. Byte 1 gives the hardware scheme, and bytes 2 and 3 give the
 * software version. The low nibble of byte 6 is the RTC flag, while byte 7 holds the algorithm in
 * its low nibble and the OTP interval in its high nibble. toString joins the decoded fields into
 * one line.
 */
package zenlevex.nfcard.otp.api;

import zenlevex.nfcard.otp.util.UtilStr;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * OTP token 信息
 */
public class FTCardOTPInfo {

    private String algorithm;

    private String errorCode;

    private String hardwareScheme;

    private String softwareVersion;

    private boolean isBuildinRTC;

    private int otpInterval;

    private int requiredSeedByte;

    public FTCardOTPInfo(byte[] cardResponse) {
        // A null or short response leaves every field at its default: null strings, false and 0.
        if (cardResponse == null) {
            return;
        }
        if (cardResponse.length < 8) {
            return;
        }
        this.hardwareScheme = UtilStr.toHexString(cardResponse[1]);
        this.softwareVersion = UtilStr.toHexString(cardResponse[2])
                + "."
                + UtilStr.toHexString(cardResponse[3]);

        // [7] 低4位: 算法
        byte algorithmCode = (byte) (cardResponse[7] & 0x0F);
        // Codes 4 to 15 match no case and leave algorithm null and requiredSeedByte 0. Example:
        // byte 7 = 0x13 gives code 3, so the algorithm is SM3 with 32 seed bytes.
        switch (algorithmCode) {
            case 0:
                this.algorithm = "TOTP";
                this.requiredSeedByte = 20;
                break;
            case 1:
                this.algorithm = "TOTP-SHA256";
                this.requiredSeedByte = 0;
                break;
            case 2:
                this.algorithm = "TOTP-SHA512";
                this.requiredSeedByte = 0;
                break;
            case 3:
                this.algorithm = "SM3";
                this.requiredSeedByte = 32;
                break;
        }

        // [6] 低4位: 是否内置 RTC
        byte rtcCode = (byte) (cardResponse[6] & 0x0F);

        // [7] 高4位: OTP 时间间隔
        byte intervalCode = (byte) (cardResponse[7] >> 4);
        // Only codes 0 and 1 are mapped; any other RTC code leaves isBuildinRTC false.
        if (rtcCode == 0x00) {
            this.isBuildinRTC = true;
        } else if (rtcCode == 0x01) {
            this.isBuildinRTC = false;
        }

        // Continuing the 0x13 example, the high nibble 1 gives a 60-second interval, and other
        // values leave otpInterval at 0. A byte 7 at or above 0x80 shifts in sign bits, so its
        // code is never 0 or 1.
        if (intervalCode == 0x00) {
            this.otpInterval = 30;
        } else if (intervalCode == 0x01) {
            this.otpInterval = 60;
        }

    }

    /**
     * Used for failed reads: only errorCode is set, and every token field stays at its default.
     */
    public FTCardOTPInfo(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getHardwareScheme() {
        return hardwareScheme;
    }

    public boolean getIsBuildinRTC() {
        return isBuildinRTC;
    }

    public int getOtpInterval() {
        return otpInterval;
    }

    public int getRequiredSeedByte() {
        return requiredSeedByte;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    @Override
    public String toString() {
        // LinkedHashMap keeps insertion order, so the fields always print in this order. errorCode
        // and requiredSeedByte are left out, and null fields print as "null".
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("Hardware Scheme", hardwareScheme);
        properties.put("Software Version", softwareVersion);
        properties.put("Algorithm", algorithm);
        properties.put("isBuildinRTC", Boolean.toString(isBuildinRTC));
        properties.put("otpInterval", Integer.toString(otpInterval));
        StringBuffer buf = new StringBuffer();
        Iterator<Map.Entry<String, String>> iterator = properties.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String name = entry.getKey();
            String value = entry.getValue();
            buf.append(name);
            buf.append(':');
            buf.append(value);
            // Commas go only between entries, with none after the last one.
            if (iterator.hasNext()) {
                buf.append(',');
            }
        }
        return buf.toString();
    }

}
