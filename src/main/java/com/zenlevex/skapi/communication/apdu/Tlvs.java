package com.zenlevex.skapi.communication.apdu;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for runs of BER-TLV items placed back to back: parse them into lists or maps, encode
 * lists or maps of them, and take the value out of a single expected TLV. Tags follow Tlv, so
 * they are read and keyed unsigned. Malformed input throws IllegalArgumentException.
 */
public class Tlvs {

    private Tlvs() {
    }

    /**
     * Parses every TLV in data, in order. Null or empty data gives an empty list.
     *
     * @throws IllegalArgumentException when data does not split into whole TLVs
     */
    public static List<Tlv> parseTlvList(byte[] data) {
        List<Tlv> list = new ArrayList<>();
        if (data == null) {
            return list;
        }

        int offset = 0;
        while (offset < data.length) {
            Tlv tlv = Tlv.parse(data, offset);
            list.add(tlv);
            offset += tlv.encodedSize();
        }

        return list;
    }

    /**
     * Same as parseTlvList; used for DER contents such as the INTEGERs of an RSAPrivateKey.
     */
    public static List<Tlv> decodeList(byte[] data) {
        return parseTlvList(data);
    }

    /**
     * The encodings of the TLVs one after another. Null gives an empty array.
     */
    public static byte[] TlvToData(List<Tlv> tlvs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tlvs != null) {
            for (Tlv tlv : tlvs) {
                byte[] bytes = tlv.getBytes();
                out.write(bytes, 0, bytes.length);
            }
        }
        return out.toByteArray();
    }

    /**
     * Encodes each entry as a TLV in the map's iteration order, so a LinkedHashMap keeps its
     * insertion order. A null value gives an empty TLV such as 82 00. Keys may be sign-extended
     * bytes: (int) (byte) 0x80 encodes as tag 0x80. A null map gives an empty array.
     */
    public static byte[] encodeMap(Map<Integer, byte[]> map) {
        List<Tlv> tlvs = new ArrayList<>();
        if (map != null) {
            for (Map.Entry<Integer, byte[]> entry : map.entrySet()) {
                tlvs.add(new Tlv(entry.getKey(), entry.getValue()));
            }
        }
        return TlvToData(tlvs);
    }

    /**
     * Parses every TLV in data into a map from unsigned tag to value, in order, so 81 01 05 is
     * read with map.get(0x81). When a tag repeats, the last value wins. Null or empty data gives
     * an empty map.
     *
     * @throws IllegalArgumentException when data does not split into whole TLVs
     */
    public static Map<Integer, byte[]> decodeMap(byte[] data) {
        Map<Integer, byte[]> map = new LinkedHashMap<>();
        for (Tlv tlv : parseTlvList(data)) {
            map.put(tlv.getTag(), tlv.getValue());
        }
        return map;
    }

    /**
     * The value of the TLV at the start of data, which must carry tag; any bytes after that TLV
     * are ignored. The tag is compared unsigned, so (byte) 0x82 and 0x82 are the same.
     *
     * @throws IllegalArgumentException when data is null or malformed, or starts with another tag
     */
    public static byte[] unpackValue(int tag, byte[] data) {
        int expected = Tlv.normalizeTag(tag);
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException(String.format("No data, expected tag 0x%02X",
                    expected));
        }

        Tlv tlv = Tlv.parse(data, 0);
        if (tlv.getTag() != expected) {
            throw new IllegalArgumentException(String.format("Expected tag 0x%02X, found 0x%02X",
                    expected, tlv.getTag()));
        }

        return tlv.getValue();
    }
}
