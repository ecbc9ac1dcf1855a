/*
 * Maps string error codes to Android string resource ids. The table is static and is filled once,
 * when the class loads; decode looks up a code by its exact key.
 */
package com.zenlevex.otp.authenticator.data;

import com.zenlevex.otp.authenticator.R;

import java.util.HashMap;
import java.util.Map;

public class BurnSecretCode {

    /**
     * Keys must match exactly. "0x13" and "0x10050012" are separate entries even though they give
     * the same resource.
     */
    private static final Map<String, Integer> map = new HashMap<>();

    static {
        map.put("0x10010010", R.string.error_cmd_10_fail);
        map.put("0x10010015", R.string.error_cmd_15_fail);
        map.put("0x10010018", R.string.error_cmd_18_fail);
        map.put("0x10010025", R.string.error_cmd_25_fail);

        map.put("0x10020010", R.string.error_cmd_result_format);
        map.put("0x10020011", R.string.error_cmd_result_len);
        map.put("0x10020012", R.string.error_cmd_result_head);
        map.put("0x10020013", R.string.error_cmd_result_type);
        map.put("0x10020014", R.string.error_cmd_result_chech);

        map.put("0x10030011", R.string.burn_seed_nfc_connect_error);
        map.put("0x10030012", R.string.burn_seed_nfc_connect_disconnect);
        map.put("0x10030013", R.string.excp_comm_transceive);

        map.put("0x10040011", R.string.burn_seed_nfc_no_token);
        map.put("0x10040012", R.string.burn_seed_nfc_error);
        map.put("0x10040013", R.string.burn_seed_nfc_disable);
        map.put("0x10050010", R.string.error_paraneter);
        map.put("0x10050011", R.string.error_para_serial);
        map.put("0x10050012", R.string.error_para_seed);
        map.put("0x13", R.string.error_para_seed);
    }


    /**
     * For a code that is not in the table, map.get returns null, and unboxing that to int throws
     * NullPointerException. Only the listed keys yield a resource id.
     */
    public static int decode(String Code) throws Exception {
        return map.get(Code);
    }
}
