package com.zenlevex.otp.authenticator.alg;

import com.zenlevex.otp.authenticator.utils.StrTool;

public class OtpConstant {

    /**
     * Pads the key to 20 bytes for sha1, 32 for sha256 or 64 for sha512. A longer key gives null. An
     * exact length or an unknown algorithm returns the key unchanged. Algorithm names are matched
     * ignoring case.
     */
    public static String checklenght(String algorithm ,String key) {

        if (StrTool.strEqualsIgnoreCase("sha1", algorithm)) {
            if (StrTool.stringToBytes(key).length > 20) {
                return null;
            } else if (StrTool.stringToBytes(key).length < 20) {
                return padWithZeros(key, 20 - StrTool.stringToBytes(key).length);
            }
        } else if (StrTool.strEqualsIgnoreCase("sha256", algorithm)) {
            if (StrTool.stringToBytes(key).length > 32) {
                return null;
            } else if (StrTool.stringToBytes(key).length < 32) {
                return padWithZeros(key, 32 - StrTool.stringToBytes(key).length);
            }
        } else if (StrTool.strEqualsIgnoreCase("sha512", algorithm)) {
            if (StrTool.stringToBytes(key).length > 64) {
                return null;
            } else if (StrTool.stringToBytes(key).length < 64) {
                return padWithZeros(key, 64 - StrTool.stringToBytes(key).length);
            }
        }

        return key;
    }
    /**
     * Appends "00" size times, and a size of 0 or less leaves the string unchanged. For example,
     * ("ab", 2) gives "ab0000".
     */
    public static String padWithZeros(String baseStr,int size){
        for (int i=0;i<size;i++){
            baseStr=baseStr+"00";
        }
        return baseStr;
    }

}
