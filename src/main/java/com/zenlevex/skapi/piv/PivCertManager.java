/*
 * Runs PIV key and certificate operations on a device by building TLV-encoded APDUs and sending
 * them through the shared TransportAPDU instance. generateKey, importCertificate,
 * deleteCertificate, importKey and sign first call PivModule.authenticate with the given PIN and
 * key, while readCertificate and decrypt send without it. Certificates live in data objects
 * addressed by CertSlot.getBytes, while key operations address the slot through CertSlot.id and
 * name the algorithm through KeyType.value. Refusals mostly surface as SKException carrying the
 * status word, but sign and decrypt return null instead. Other methods create key pairs in
 * software and build self-signed certificates signed with a local private key.
 */
package com.zenlevex.skapi.piv;

import com.zenlevex.skapi.communication.TransportAPDU;
import com.zenlevex.skapi.communication.apdu.Apdu;
import com.zenlevex.skapi.communication.apdu.ApduResponse;
import com.zenlevex.skapi.communication.apdu.Tlv;
import com.zenlevex.skapi.communication.apdu.Tlvs;
import com.zenlevex.skapi.utils.Def;
import com.zenlevex.skapi.utils.SKError;
import com.zenlevex.skapi.utils.SKException;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Holds no per-instance state; each call reaches the device through TransportAPDU.getInstance().
 */
public class PivCertManager {
    /**
     * 生成密钥对
     * @param slot 密钥槽
     * @param type 密钥类型
     * @param policy PIN策略
     * @param touchPolicy 触摸策略
     * @return 公钥
     * @throws SKException 操作失败时抛出
     */
    public PublicKey generateKey(String pin, byte[] key, CertSlot slot, KeyType type, PinPolicy policy, TouchPolicy touchPolicy) throws SKException {
        // Authentication comes before building the command, so if it throws nothing is sent.
        PivModule.authenticate(pin, key);

        // LinkedHashMap keeps insertion order, so the algorithm entry is encoded first, followed
        // by any PIN and touch policy entries.
        Map<Integer, byte[]> map = new LinkedHashMap<>();
        map.put((int) PivModule.TAG_GEN_ALGORITHM, new byte[]{type.value});

        // DEFAULT policies are left out of the template entirely, so no policy byte is sent for
        // them.
        if (policy != PinPolicy.DEFAULT) {
            map.put((int) PivModule.TAG_PIN_POLICY, new byte[]{(byte) policy.value});
        }
        if (touchPolicy != TouchPolicy.DEFAULT) {
            map.put((int) PivModule.TAG_TOUCH_POLICY, new byte[]{(byte) touchPolicy.value});
        }

        // 发送APDU命令
        Apdu apdu = new Apdu(0x00, PivModule.INS_GENERATE_ASYMMETRIC, 0x00, slot.id, new Tlv((byte) 0xAC, Tlvs.encodeMap(map)).getBytes());
        // The template travels wrapped in tag 0xAC, with P1 zero and the slot id as P2.
        ApduResponse response = TransportAPDU.getInstance().pivSendApduToCOS(apdu);
        // A refusal is reported with its status word, as readCertificate does
        if (!response.hasStatusCode(Def.SUCCESS_CODE)) {
            throw new SKException(response.statusCode());
        }
        byte[] bytes = response.responseData();

        // Decode and parse as DER encoded public key
        byte[] publicKeyBytes = Tlvs.unpackValue(0x7F49, bytes);
        // type must match the algorithm sent above, because it selects which inner tags
        // parsePublicKeyFromDevice reads from the unpacked value.
        return parsePublicKeyFromDevice(type, publicKeyBytes);
    }

    /**
     * 读取证书
     * @param slot 密钥槽
     * @return 证书
     * @throws SKException 操作失败时抛出
     */
    public X509Certificate readCertificate(CertSlot slot) throws SKException {
        // The GET DATA body is only the object id tag carrying the slot's three bytes, for example
        // 5F C1 05 for PIV_OBJ_AUTHENTICATION.
        byte[] bytes = new Tlv(PivModule.TAG_OBJ_ID, slot.getBytes()).getBytes();
        Apdu apdu = new Apdu(0x00, PivModule.INS_GET_DATA, 0x3F, 0xFF, bytes);
        ApduResponse response = TransportAPDU.getInstance().pivSendApduToCOS(apdu);

        if (response.hasStatusCode(Def.SUCCESS_CODE)) {
            // The stored object is unwrapped from TAG_OBJ_DATA and split into a tag map holding
            // the certificate and its info byte.
            Map<Integer, byte[]> map = Tlvs.decodeMap(Tlvs.unpackValue(PivModule.TAG_OBJ_DATA, response.responseData()));
            byte[] info = map.get((int) PivModule.TAG_CERT_INFO);
            // A non-zero first info byte is rejected; importCertificate writes a single zero byte
            // here, so certificates it stores pass this check, and an absent or empty info entry
            // is also accepted.
            if (info != null && info.length > 0 && info[0] != 0) {
                throw new SKException(SKError.ERR_PIV_CERT);
            }

            // Bytes that CertificateFactory cannot read become ERR_PIV_CERT.
            return parseCertificate(map.get((int) PivModule.TAG_CERTIFICATE));
        } else if (response.hasStatusCode((short) 0x6A82)) {
            // No data present
            return null;
        } else {
            // Any other status word is thrown as is, so callers can tell an empty slot (null)
            // apart from a failure.
            throw new SKException(response.statusCode());
        }
    }

    /**
     * 导入证书
     * @param pin PIN
     * @param slot 密钥槽
     * @param certificate 证书
     * @throws SKException 操作失败时抛出
     */
    public void importCertificate(String pin, byte[] key, CertSlot slot, X509Certificate certificate) throws SKException {
        PivModule.authenticate(pin, key);

        // 发送APDU命令
        byte[] encoded;
        try {
            // An encoding failure is reported as ERR_PIV_CERT_ENCODE before anything is sent.
            encoded = certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new SKException(SKError.ERR_PIV_CERT_ENCODE);
        }

        // Entries are encoded in insertion order: the certificate, a one-byte zero info value,
        // then TAG_LRC with a null value.
        Map<Integer, byte[]> map = new LinkedHashMap<>();
        map.put((int) PivModule.TAG_CERTIFICATE, encoded);
        map.put((int) PivModule.TAG_CERT_INFO, new byte[1]);
        map.put((int) PivModule.TAG_LRC, null);

        // putObject places this map under the slot's object id and writes it with PUT DATA.
        ApduResponse response = putObject(slot, Tlvs.encodeMap(map));
        if (!response.hasStatusCode(Def.SUCCESS_CODE)) {
            throw new SKException(response.statusCode());
        }
    }

    /**
     * 删除证书
     * @param pin PIN
     * @param slot 密钥槽
     * @throws SKException 操作失败时抛出
     */
    public void deleteCertificate(String pin, byte[] key, CertSlot slot) throws SKException {
        PivModule.authenticate(pin, key);

        // 发送APDU命令
        ApduResponse response = putObject(slot, null);
        // The object is cleared by handing putObject null in place of certificate data; a refusal
        // surfaces as its status word.
        if (!response.hasStatusCode(Def.SUCCESS_CODE)) {
            throw new SKException(response.statusCode());
        }
    }

    /**
     * Sends a private key's components to the slot with IMPORT KEY, choosing KeyType from the key
     * itself: EC by curve field size, RSA by modulus bit length. Only 256/384-bit EC and
     * 1024/2048-bit RSA with public exponent 65537 are taken; anything else throws after
     * authentication but before any command is sent.
     */
    public void importKey(String pin, byte[] key, CertSlot slot, PrivateKey privateKey, PinPolicy pinPolicy, TouchPolicy touchPolicy) throws SKException {
        PivModule.authenticate(pin, key);

        Map<Integer, byte[]> map = new LinkedHashMap<>();
        KeyType type;
        List<BigInteger> integers;

        String algorithm = privateKey.getAlgorithm();
        switch (algorithm) {
            case "EC":
                ECPrivateKey ecPrivateKey = (ECPrivateKey) privateKey;
                // Field size in bits picks the curve, so 256 selects ECCP256 and a 32-byte scalar.
                int size = ecPrivateKey.getParams().getCurve().getField().getFieldSize();
                switch (size) {
                    case 256:
                        type = KeyType.ECCP256;
                        break;
                    case 384:
                        type = KeyType.ECCP384;
                        break;
                    default:
                        throw new SKException(SKError.ERR_PIV_KEY_TYPE);
                }
                // The private scalar goes under tag 6, left-padded or trimmed by bytesToLength to
                // exactly size/8 bytes.
                map.put(6, bytesToLength(ecPrivateKey.getS(), size / 8));
                break;
            case "RSA":
                RSAPrivateCrtKey rsaPrivateKey;
                // CRT keys give their eight values directly in the order modulus, public exponent,
                // private exponent, P, Q, exponent for P, exponent for Q, coefficient; other RSA
                // keys are accepted only as PKCS#8 and decoded to the same order.
                if (privateKey instanceof RSAPrivateCrtKey) {
                    rsaPrivateKey = (RSAPrivateCrtKey) privateKey;
                    integers = Arrays.asList(rsaPrivateKey.getModulus(), rsaPrivateKey.getPublicExponent(),
                            rsaPrivateKey.getPrivateExponent(), rsaPrivateKey.getPrimeP(),
                            rsaPrivateKey.getPrimeQ(), rsaPrivateKey.getPrimeExponentP(),
                            rsaPrivateKey.getPrimeExponentQ(), rsaPrivateKey.getCrtCoefficient());
                } else {
                    if ("PKCS#8".equals(privateKey.getFormat())) {
                        integers = parsePkcs8RsaKeyValues(privateKey.getEncoded());
                    } else {
                        throw new SKException(SKError.ERR_PIV_RSA_PRIVATE_KEY);
                    }
                }
                // Index 1 of the list is the public exponent.
                if (integers.get(1).intValue() != 65537) {
                    throw new SKException(SKError.ERR_PIV_RSA_PUBLIC_KEY);
                }

                // The binary string of the positive modulus has one character per bit, so a
                // 2048-bit modulus gives 2048 and selects RSA2048.
                int bitModulus = integers.get(0).toString(2).length();
                switch (bitModulus) {
                    case 1024:
                        type = KeyType.RSA1024;
                        break;
                    case 2048:
                        type = KeyType.RSA2048;
                        break;
                    default:
                        throw new SKException(SKError.ERR_PIV_KEY_TYPE);
                }

                // Each CRT value is sized to half the modulus length in bytes: 2048 / 8 / 2 = 128
                // bytes, or 64 for RSA1024; the values at indexes 0 to 2 are not sent.
                int len = bitModulus / 8 / 2;
                // Tags 0x01 to 0x05 carry P, Q, the exponent for P, the exponent for Q and the
                // coefficient, in that order.
                map.put(0x01, bytesToLength(integers.get(3), len));
                map.put(0x02, bytesToLength(integers.get(4), len));
                map.put(0x03, bytesToLength(integers.get(5), len));
                map.put(0x04, bytesToLength(integers.get(6), len));
                map.put(0x05, bytesToLength(integers.get(7), len));
                break;
            default:
                throw new SKException(SKError.ERR_PIV_KEY_TYPE);
        }

        // Policy entries follow the key components and are omitted when DEFAULT.
        if (pinPolicy != PinPolicy.DEFAULT) {
            map.put((int) PivModule.TAG_PIN_POLICY, new byte[]{(byte) pinPolicy.value});
        }
        if (touchPolicy != TouchPolicy.DEFAULT) {
            map.put((int) PivModule.TAG_TOUCH_POLICY, new byte[]{(byte) touchPolicy.value});
        }

        // 发送APDU命令
        Apdu apdu = new Apdu(0x00, PivModule.INS_IMPORT_KEY, type.value, slot.id, Tlvs.encodeMap(map));
        // Here P1 carries the algorithm byte and P2 the slot id, whereas generateKey puts the
        // algorithm inside its template.
        ApduResponse response = TransportAPDU.getInstance().pivSendApduToCOS(apdu);

        if (!response.hasStatusCode(Def.SUCCESS_CODE)) {
            throw new SKException(response.statusCode());
        }
    }

    /**
     * 签名
     * @param pin PIN
     * @param slot 密钥槽
     * @param type 密钥类型
     * @param tbs 需要签名的原文，一般来说，这里用sha256算法进行hash后的内容
     * @return 签名结果
     * @throws SKException 操作失败时抛出
     */
    public byte[] sign(String pin, byte[] key, CertSlot slot, KeyType type, byte[] tbs, Signature signature) throws SKException {
        try {
            PivModule.authenticate(pin, key);

            // Padding.pad shapes tbs for the key type and signature algorithm, and the padded
            // block goes to the device as a challenge through usePrivateKey; a refusal comes back
            // as null rather than an exception.
            byte[] padded = Padding.pad(type, tbs, signature);
            return usePrivateKey(slot, type, padded, false);
        } catch (NoSuchAlgorithmException e) {
            // A NoSuchAlgorithmException raised in this block is reported as ERR_PIV_UNKNOWN.
            throw new SKException(SKError.ERR_PIV_UNKNOWN);
        }
    }

    /**
     * 解密
     * @param slot 密钥槽
     * @param encrypted 加密后的数据
     * @return 解密后的数据
     * @throws SKException 操作失败时抛出
     */
    public byte[] decrypt(CertSlot slot, byte[] encrypted, Cipher cipher) throws SKException {
        // The RSA size is inferred from the ciphertext length: 128 bytes means RSA1024 and 256
        // bytes RSA2048, while any other length throws ERR_PIV_KEY_LENGTH before the device is
        // contacted. EC types are never chosen here.
        KeyType type;
        switch (encrypted.length) {
            case 128:
                type = KeyType.RSA1024;
                break;
            case 256:
                type = KeyType.RSA2048;
                break;
            default:
                throw new SKException(SKError.ERR_PIV_KEY_LENGTH);
        }

        // Null means the device returned a non-success status or no data.
        byte[] padded = usePrivateKey(slot, type, encrypted, false);

        if (padded == null) {
            return null;
        } else {
            // The raw block from the device goes to Padding.unpad along with the caller's Cipher.
            return Padding.unpad(padded, cipher);
        }
    }

    /**
     * Builds a PUT DATA body of the object id followed by the data, addressed with P1/P2 3F FF
     * like readCertificate's GET DATA; deleteCertificate passes null as encoded. It returns the
     * raw response so each caller decides how to treat the status.
     */
    private ApduResponse putObject(CertSlot slot, byte[] encoded) {
        Map<Integer, byte[]> map = new LinkedHashMap<>();
        map.put((int) PivModule.TAG_OBJ_ID, slot.getBytes());
        map.put((int) PivModule.TAG_OBJ_DATA, encoded);

        Apdu apdu = new Apdu(0x00, PivModule.INS_PUT_DATA, 0x3F, 0xFF, Tlvs.encodeMap(map));
        return TransportAPDU.getInstance().pivSendApduToCOS(apdu);
    }

    /**
     * Any CertificateException is turned into ERR_PIV_CERT.
     */
    private X509Certificate parseCertificate(byte[] encoded) throws SKException {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(bais);
        } catch (CertificateException e) {
            throw new SKException(SKError.ERR_PIV_CERT);
        }
    }

    /**
     * Fixed bytes placed in front of a P-256 point from the device, so that the concatenation can
     * be read by KeyFactory through X509EncodedKeySpec.
     */
    private static final byte[] KEY_PREFIX_P256 = {
            0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x02,
            0x01, 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x03, 0x01, 0x07,
            0x03, 0x42, 0x00
    };

    /**
     * Same role as KEY_PREFIX_P256, for P-384 points.
     */
    private static final byte[] KEY_PREFIX_P384 = {
            0x30, 0x76, 0x30, 0x10, 0x06, 0x07, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x02,
            0x01, 0x06, 0x05, 0x2B, (byte) 0x81, 0x04, 0x00, 0x22, 0x03, 0x62, 0x00
    };


    /**
     * Reads the inner TLV map of a generated key: RSA types take the modulus from tag 0x81 and the
     * exponent from 0x82, and every other type is treated as EC and takes its point from tag 0x86.
     */
    private static PublicKey parsePublicKeyFromDevice(KeyType type, byte[] encoded) throws SKException {
        PublicKey publicKey;

        Map<Integer, byte[]> map = Tlvs.decodeMap(encoded);
        switch (type) {
            case RSA1024:
            case RSA2048:
                // Signum 1 keeps the values positive even when the top bit of the first byte is
                // set.
                BigInteger n = new BigInteger(1, map.get(0x81));
                BigInteger e = new BigInteger(1, map.get(0x82));

                publicKey = publicRsaKey(n, e);
                break;

            default:
                byte[] point = map.get(0x86);
                publicKey = publicEccKey(type, point);
        }

        return publicKey;
    }

    /**
     * Only ECCP256 and ECCP384 have prefixes, and any other type throws ERR_PIV_KEY_TYPE; both
     * KeyFactory failures map to ERR_PIV_GENERATE_ECC.
     */
    private static PublicKey publicEccKey(KeyType type, byte[] point) throws SKException {
        byte[] prefix;

        switch (type) {
            case ECCP256:
                prefix = KEY_PREFIX_P256;
                break;

            case ECCP384:
                prefix = KEY_PREFIX_P384;
                break;

            default:
                throw new SKException(SKError.ERR_PIV_KEY_TYPE);
        }

        // The point is appended unchanged after the prefix.
        byte[] encoded = ByteBuffer.allocate(prefix.length + point.length)
                .put(prefix).put(point).array();

        PublicKey publicKey = null;
        try {
            publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (NoSuchAlgorithmException e) {
            throw new SKException(SKError.ERR_PIV_GENERATE_ECC);
        } catch (InvalidKeySpecException e) {
            throw new SKException(SKError.ERR_PIV_GENERATE_ECC);
        }

        return publicKey;
    }

    /**
     * Both KeyFactory failures map to ERR_PIV_GENERATE_RSA.
     */
    private static PublicKey publicRsaKey(BigInteger n, BigInteger e) throws SKException {
        PublicKey publicKey = null;
        try {
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
        } catch (NoSuchAlgorithmException ex) {
            throw new SKException(SKError.ERR_PIV_GENERATE_RSA);
        } catch (InvalidKeySpecException ex) {
            throw new SKException(SKError.ERR_PIV_GENERATE_RSA);
        }
        return publicKey;
    }

    /**
     * Runs one private-key operation on the device with a dynamic authentication template and
     * returns the raw result.
     */
    private byte[] usePrivateKey(CertSlot slot, KeyType type, byte[] message, boolean ecdh) {
        Map<Integer, byte[]> map = new LinkedHashMap<>();
        // The response tag goes first with a null value, then the message under the challenge tag,
        // or under the exponentiation tag when ecdh is true; both callers in this class pass
        // false.
        map.put((int) PivModule.TAG_AUTH_RESPONSE, null);
        map.put(!ecdh ? (int) PivModule.TAG_AUTH_CHALLENGE : (int) PivModule.TAG_AUTH_EXPONENTIATION, message);
        byte[] bytes = new Tlv(PivModule.TAG_DYN_AUTH, Tlvs.encodeMap(map)).getBytes();

        // P1 names the algorithm and P2 the slot, so type must match the key stored in that slot.
        Apdu apdu = new Apdu(0x00, PivModule.INS_AUTHENTICATE, type.value, slot.id, bytes);
        ApduResponse response = TransportAPDU.getInstance().pivSendApduToCOS(apdu);

        // The answer is unwrapped twice, first from TAG_DYN_AUTH and then from TAG_AUTH_RESPONSE;
        // a non-success status or missing data yields null instead of an exception.
        if (response.hasStatusCode(Def.SUCCESS_CODE) && response.responseData() != null) {
            return Tlvs.unpackValue(PivModule.TAG_AUTH_RESPONSE, Tlvs.unpackValue(PivModule.TAG_DYN_AUTH, response.responseData()));
        } else {
            return null;
        }
    }

    /**
     * Fits a BigInteger's two's-complement bytes to exactly len: longer arrays keep their last len
     * bytes, and shorter ones are left-padded with zeros. For example, a 256-bit scalar with its
     * top bit set yields 33 bytes with a leading 0x00 sign byte, trimmed to 32, while a 31-byte
     * value gains one zero byte in front.
     */
    private static byte[] bytesToLength(BigInteger n, int len) {
        byte[] bytes = n.toByteArray();
        if (bytes.length == len) {
            return bytes;
        } else if (bytes.length > len) {
            return Arrays.copyOfRange(bytes, bytes.length - len, bytes.length);
        } else {
            byte[] result = new byte[len];
            System.arraycopy(bytes, 0, result, len - bytes.length, bytes.length);

            return result;
        }

    }

    /**
     * Walks the PKCS#8 DER by tags: the outer SEQUENCE's fields, the OCTET STRING (0x04) among
     * them, and the SEQUENCE (0x30) inside that, whose INTEGERs are read in order. The first
     * integer, the version, must be 0 and is removed, which leaves modulus first and public
     * exponent second as importKey expects. Any failure, including a missing tag, becomes
     * ERR_PIV_UNKNOWN.
     */
    private static List<BigInteger> parsePkcs8RsaKeyValues(byte[] pkcs8der) throws SKException {
        List<BigInteger> ret;

        try {
            Map<Integer, byte[]> pkcs8Fields = Tlvs.decodeMap(Tlvs.unpackValue(0x30, pkcs8der));
            Map<Integer, byte[]> octetStringFields = Tlvs.decodeMap(pkcs8Fields.get(0x04));
            byte[] bytes = octetStringFields.get(0x30);
            List<Tlv> listValue = Tlvs.decodeList(bytes);

            ret = new ArrayList<>();
            for (Tlv tlv: listValue) {
                // new BigInteger(byte[]) reads each value as two's complement, matching DER
                // INTEGER encoding.
                ret.add(new BigInteger(tlv.getValue()));
            }
            if (ret.remove(0).intValue() != 0) {
                throw new SKException(SKError.ERR_PIV_UNKNOWN);
            }

            return ret;
        } catch (Exception ex) {
            throw new SKException(SKError.ERR_PIV_UNKNOWN);
        }
    }

    /**
     * 256 selects secp256r1 and 384 selects secp384r1; any other size returns null rather than
     * throwing.
     */
    public static KeyPair generateEcKey(int keySize) throws SKException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            switch (keySize) {
                case 256:
                    generator.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
                    break;
                case 384:
                    generator.initialize(new ECGenParameterSpec("secp384r1"), new SecureRandom());
                    break;
                default:
                    return null;
            }

            return generator.generateKeyPair();

        } catch (NoSuchAlgorithmException e) {
            throw new SKException(SKError.ERR_PIV_GENERATE_ECC);
        } catch (InvalidAlgorithmParameterException e) {
            throw new SKException(SKError.ERR_PIV_GENERATE_ECC);
        }
    }

    /**
     * Only 1024 and 2048 are accepted; any other size returns null rather than throwing.
     */
    public static KeyPair generateRsaKey(int keySize) throws SKException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            switch (keySize) {
                case 1024:
                case 2048:
                    generator.initialize(keySize);
                    break;
                default:
                    return null;
            }

            return generator.generateKeyPair();

        } catch (NoSuchAlgorithmException e) {
            throw new SKException(SKError.ERR_PIV_GENERATE_RSA);
        }
    }

    /**
     * 生成证书
     * @param slot 密钥槽
     * @param type 密钥类型
     * @param publicKey 公钥
     * @param privateKey 私钥
     * @param cn 证书主题名称 CN 域值
     * @param validityYear 过期年限
     * @return 生成的证书
     * @throws SKException 操作失败时抛出
     */
    public X509Certificate createCertificate(String pin, byte[] key, CertSlot slot, KeyType type,
                                             PublicKey publicKey, PrivateKey privateKey,
                                             String cn, int validityYear) throws SKException {
        try {
            // TbsCertificate ::= SEQUENCE(
            // version [0] ,
            // serialNumber ,
            // signature ,
            // issuer ,
            // validity ,
            // subject ,
            // subjectPublicKeyInfo ,
            // issuerUniqueID [1] IMPLICIT IssuerUniqueIdentifier OPTIONAL,
            // -- If present , version MUST be v2 or v3　
            // subjectUniqueID [2] IMPLICIT SubjectUniqueIdentifier OPTIONAL,
            // -- If present , version MUST be v2 or v3　
            // extensions [3] Extensions OPTIONAL-- If present , version MUST be v3　
            // }
            Date notBefore = new Date();
            // notAfter is now plus validityYear calendar years, so 2 adds two years. 0 makes
            // notAfter equal notBefore.
            Calendar c = Calendar.getInstance();
            c.setTime(notBefore);
            c.add(Calendar.YEAR, validityYear);

            Date notAfter = c.getTime();
            // Issuer and subject are the same name, so the certificate is self-signed, and its
            // serial is 80 random bits.
            X500Name issuer = new X500Name("CN=" + cn);
            X500Name subject = issuer;
            X509v3CertificateBuilder x509v3CertificateBuilder =
                    new X509v3CertificateBuilder(issuer,
                            new BigInteger(80, new Random()),
                            notBefore,
                            notAfter,
                            subject,
                            SubjectPublicKeyInfo.getInstance(ASN1Sequence.getInstance(publicKey.getEncoded())));
            String signatureAlgorithm;
            ASN1ObjectIdentifier identifier;

            // Both EC sizes use SHA256WithECDSA and both RSA sizes use SHA256WithRSA.
            switch (type) {
                case ECCP256:
                case ECCP384:
                    signatureAlgorithm = "SHA256WithECDSA";
                    identifier = X9ObjectIdentifiers.ecdsa_with_SHA256;
                    break;

                case RSA1024:
                case RSA2048:
                    signatureAlgorithm = "SHA256WithRSA";
                    identifier = PKCSObjectIdentifiers.sha256WithRSAEncryption;
                    break;

                default:
                    throw new SKException(SKError.ERR_PIV_ALGORITHM);
            }

            Signature signer = Signature.getInstance(signatureAlgorithm);
            // Signing happens in software with the supplied privateKey, not on the device.
            ContentSigner sigGen = new JcaContentSignerBuilder(signatureAlgorithm).build(privateKey);
            X509CertificateHolder x509CertificateHolder = x509v3CertificateBuilder.build(sigGen);

            // Parsing the BouncyCastle holder's encoding again yields a JCA X509Certificate.
            ByteArrayInputStream in = new ByteArrayInputStream(x509CertificateHolder.getEncoded());
            CertificateFactory fact = CertificateFactory.getInstance("X.509");
            return (X509Certificate) fact.generateCertificate(in);
        } catch (Exception ex) {
            // Every failure in the block, including the SKException for an unknown type, is
            // rethrown as ERR_PIV_CREATE_CERT.
            throw new SKException(SKError.ERR_PIV_CREATE_CERT);
        }
    }
}
