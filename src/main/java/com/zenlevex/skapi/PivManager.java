/*
 * Runs PIV operations as asynchronous calls: PIN, PUK and management-key changes, reset,
 * certificate read, import and delete, key generation, signing, verification, encryption and
 * decryption. Each operation method queues one task on a shared single-thread executor, so tasks
 * run one at a time, in the order they are submitted, away from the caller's thread. Each task
 * that gets past its input checks runs selectPIV, then works through the shared PivPinManager or
 * PivCertManager and reports the result through its SKCallback. Its finally block then posts
 * STATE_FINISHED. init must be called before any operation, because selectPIV and every finally
 * block use m_handler.
 */
package com.zenlevex.skapi;

import android.os.Handler;
import android.os.Looper;

import com.zenlevex.skapi.communication.TransportAPDU;
import com.zenlevex.skapi.piv.CertSlot;
import com.zenlevex.skapi.piv.KeyType;
import com.zenlevex.skapi.piv.PinPolicy;
import com.zenlevex.skapi.piv.PivCertManager;
import com.zenlevex.skapi.piv.PivPinManager;
import com.zenlevex.skapi.piv.TouchPolicy;
import com.zenlevex.skapi.utils.Aid;
import com.zenlevex.skapi.utils.Def;
import com.zenlevex.skapi.utils.SKCallback;
import com.zenlevex.skapi.utils.SKError;
import com.zenlevex.skapi.utils.SKException;
import com.zenlevex.skapi.utils.Transmit;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class PivManager implements Serializable {
    private static final String TAG = "PivManager";
    private Handler m_handler;
    /**
     * Because there is one worker thread, device work never overlaps. The callbacks are invoked
     * directly on this worker thread, not on the handler's thread, so code that updates the UI
     * must switch threads itself.
     */
    private final ExecutorService m_ExecutorService = Executors.newSingleThreadExecutor();
    private static volatile PivManager m_PivManagerInstance;
    /**
     * These two sub-managers are static and shared by the singleton, and getInstance creates them
     * once.
     */
    private static PivPinManager m_PivPinManager;
    private static PivCertManager m_PivCertManager;

    /**
     * 获取PivManager单例
     *
     * @return 返回 PivManager 单例
     */
    public static PivManager getInstance() {
        if (m_PivManagerInstance == null) {
            // The lock is on SKManager.class, the same monitor that SKManager.getInstance uses, so
            // creating either singleton holds the other one off for a moment.
            synchronized (SKManager.class) {
                if (m_PivManagerInstance == null) {
                    // The sub-managers are assigned only on first creation, inside the lock, and
                    // before the instance is published.
                    m_PivPinManager = new PivPinManager();
                    m_PivCertManager = new PivCertManager();
                    m_PivManagerInstance = new PivManager();
                }
            }
        }
        return m_PivManagerInstance;
    }

    /**
     * 初始化方法
     *
     * @param handler The message loop for a thread.
     */
    public void init(Handler handler) {

        // A null handler falls back to one on the main looper. Calling init again replaces the
        // handler for tasks that run later.
        m_handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
    }

    /**
     * 选择 PIV 应用程序
     *
     * @throws SKException 连接或选择失败
     */
    private void selectPIV() throws SKException {
        // 若当前监视 HID，切换为 CCID
        // Switch monitoring from HID to CCID.
        if (TransportAPDU.getInstance().getMonitorType() == Transmit.HID)
            TransportAPDU.getInstance().changeMonitorType(Transmit.CCID);
        // The monitor is switched before connecting. A failed connection throws
        // ERR_DEVICE_DISCONNECT, and the calling task turns that into onError.
        if (!TransportAPDU.getInstance().connectFido())
            throw new SKException(SKError.ERR_DEVICE_DISCONNECT);

        // 选择 PIV 应用程序
        // Select the PIV application
        short statusCode = TransportAPDU.getInstance().SelectAppletByAID(Aid.PIV).statusCode();
        // Any status word other than the success code is thrown as an SKException carrying that
        // code, so no further command goes to the applet.
        if (Def.SUCCESS_CODE != statusCode)
            throw new SKException(statusCode);

        // STATE_WAITING is sent only after a successful select. A task that fails in selectPIV, or
        // that returns early from its input checks, posts only STATE_FINISHED.
        m_handler.sendEmptyMessage(Def.STATE_WAITING);
    }

    /**
     * 校验PIN
     *
     * @param pin        PIN
     * @param skCallback 回调
     */
    public void verifyPIN(String pin, final SKCallback skCallback) {
        // selectPIV runs before the sub-manager call, so the PIV application is selected on the
        // current connection before the PIN is sent.
        m_ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    selectPIV();
                    m_PivPinManager.verifyPIN(pin);
                    // Success carries no payload, and failure reports only the SKException
                    // message.
                    skCallback.onSuccess("Success", null);
                } catch (SKException e) {
                    skCallback.onError(e.getMessage());
                } finally {
                    // This finally block runs on success, on a caught error and on any early
                    // return, so listeners on the handler always get the end of the task.
                    m_handler.sendEmptyMessage(Def.STATE_FINISHED);
                }
            }
        });
    }

    /**
     * 修改PIN
     *
     * @param oldPin     旧PIN
     * @param newPin     新PIN
     * @param skCallback 回调
     */
    public void changePIN(final String oldPin, final String newPin, final SKCallback skCallback) {
        m_ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    selectPIV();
                    // The old and new PINs go to PivPinManager unchanged, and no length or format
                    // checks are made here.
                    m_PivPinManager.changePIN(oldPin, newPin);
                    skCallback.onSuccess("Success", null);
                } catch (SKException e) {
                    skCallback.onError(e.getMessage());
                } finally {
                    m_handler.sendEmptyMessage(Def.STATE_FINISHED);
                }
            }
        });
    }

    /**
     * 修改 PUK
     *
     * @param oldPuk     旧PUK
     * @param newPuk     新PUK
     * @param skCallback 回调
     */
    public void changePUK(final String oldPuk, final String newPuk, final SKCallback skCallback) {
        m_ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    selectPIV();
                    // The PUK change follows the same select, delegate and report order as
                    // changePIN.
                    m_PivPinManager.changePUK(oldPuk, newPuk);
                    skCallback.onSuccess("Success", null);
                } catch (SKException e) {
                    skCallback.onError(e.getMessage());
                } finally {
                    m_handler.sendEmptyMessage(Def.STATE_FINISHED);
                }
            }
        });
    }

    /**
     * 设置管理密钥
     *
     * @param pin              验证 PIN
     * @param oldManagementKey 旧管理密钥
     * @param newManagementKey 新管理密钥
     * @param skCallback       回调
     */
    public void setManagementKey(final String pin, final byte[] oldManagementKey, final byte[] newManagementKey, final SKCallback skCallback) {
        m_ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    selectPIV();
                    // The PIN and both management keys are passed straight through, and any
                    // failure comes back as the SKException message.
                    m_PivPinManager.setManagementKey(pin, oldManagementKey, newManagementKey);
                    skCallback.onSuccess("Success", null);
                } catch (SKException e) {
                    skCallback.onError(e.getMessage());
                } finally {
                    m_handler.sendEmptyMessage(Def.STATE_FINISHED);
                }
            }
        });
    }

    /**
     * 复位
     *
     * @param skCallback 回调
     */
    public void reset(final SKCallback skCallback) {
        m_ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    selectPIV();
                    // PivPinManager.reset reports the outcome itself
                    m_PivPinManager.reset(skCallback);
                } catch (SKException e) {
                    // Only failures thrown from selectPIV or from reset reach this path, and
                    // success is not reported here.
                    skCallback.onError(e.getMessage());
                } finally {
                    m_handler.sendEmptyMessage(Def.STATE_FINISHED);
                }
            }
        });
    }

    /**
     * 读取证书
     *
     * @param certSlot   证书 Slot
     * @param skCallback 回调
     */
    public void readCertificate(final CertSlot certSlot, final SKCallback skCallback) {
        m_ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    selectPIV();
                    X509Certificate x509Certificate = m_PivCertManager.readCertificate(certSlot);
                    // The certificate goes to the callback with no null check, unlike in verify
                    // and encrypt, which test it first.
                    skCallback.onSuccess("Success", x509Certificate);
                } catch (SKException e) {
                    skCallback.onError(e.getMessage());
                } finally {
                    m_handler.sendEmptyMessage(Def.STATE_FINISHED);
                }
            }
        });
    }

    /**
     * 导入证书
     *
     * @param pin              密码
     * @param managementKey    管理密钥
     * @param certSlot         证书 Slot
     * @param x509Certificate  证书数据
     * @param skCallback       回调
     */
    public void importCertificate(final String pin, final byte[] managementKey, final CertSlot certSlot, final X509Certificate x509Certificate, final SKCallback skCallback) {
        m_ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    selectPIV();
                    // The certificate is written with the given PIN and management key, and the
                    // callback gets a null payload on success.
                    m_PivCertManager.importCertificate(pin, managementKey, certSlot, x509Certificate);
                    skCallback.onSuccess("Success", null);
                } catch (SKException e) {
                    skCallback.onError(e.getMessage());
                } finally {
                    m_handler.sendEmptyMessage(Def.STATE_FINISHED);
                }
            }
        });
    }

    /**
     * 删除证书
     *
     * @param pin           验证 PIN
     * @param managementKey 管理密钥
     * @param certSlot      指定Slot
     * @param skCallback    回调
     */
    public void deleteCertificate(final String pin, final byte[] managementKey, final CertSlot certSlot, final SKCallback skCallback) {
        m_ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    selectPIV();
                    // The deletion needs both the PIN and the management key, and success is
                    // reported with no payload.
                    m_PivCertManager.deleteCertificate(pin, managementKey, certSlot);
                    skCallback.onSuccess("Success", null);
                } catch (SKException e) {
                    skCallback.onError(e.getMessage());
                } finally {
                    m_handler.sendEmptyMessage(Def.STATE_FINISHED);
                }
            }
        });
    }

    /**
     * 生成密钥对
     *
     * @param pin           验证 PIN
     * @param managementKey 管理密钥
     * @param certSlot      指定Slot
     * @param keyType       密钥类型
     * @param pinPolicy     PIN policy
     * @param touchPolicy   touch policy
     * @param skCallback    回调
     */
    public void generateKey(final String pin, final byte[] managementKey, final CertSlot certSlot, final KeyType keyType, final PinPolicy pinPolicy, final TouchPolicy touchPolicy, final SKCallback skCallback) {
        m_ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    selectPIV();
                    PublicKey publicKey = m_PivCertManager.generateKey(pin, managementKey, certSlot, keyType, pinPolicy, touchPolicy);
                    // A null public key from the sub-manager is reported as an error rather than a
                    // success with no payload.
                    if (publicKey != null) {
                        skCallback.onSuccess("Success", publicKey);
                    } else {
                        skCallback.onError("Failed to generate key pair.");

                    }
                } catch (SKException e) {
                    skCallback.onError(e.getMessage());
                } finally {
                    m_handler.sendEmptyMessage(Def.STATE_FINISHED);
                }
            }
        });
    }

    /**
     * 生成自签证书
     *
     * @param pin           验证 PIN
     * @param managementKey 管理密钥
     * @param certSlot      指定Slot
     * @param keyType       密钥类型
     * @param subject       证书信息
     * @param validityYear  有效期限
     * @param pinPolicy     PIN policy
     * @param touchPolicy   touch policy
     * @param skCallback    回调
     */
    public void generateSelfSignCertificate(final String pin, final byte[] managementKey, final CertSlot certSlot, final KeyType keyType, final String subject, final int validityYear, final PinPolicy pinPolicy, final TouchPolicy touchPolicy, final SKCallback skCallback) {
        m_ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    selectPIV();
                    KeyPair keyPair = null;
                    // The key pair is made by PivCertManager's static helpers, not by the instance
                    // generateKey used above. For example, ECCP384 maps to generateEcKey(384) and
                    // RSA2048 maps to generateRsaKey(2048).
                    if (keyType == KeyType.RSA1024)
                        keyPair = PivCertManager.generateRsaKey(1024);
                    else if (keyType == KeyType.RSA2048)
                        keyPair = PivCertManager.generateRsaKey(2048);
                    else if (keyType == KeyType.ECCP256)
                        keyPair = PivCertManager.generateEcKey(256);
                    else if (keyType == KeyType.ECCP384)
                        keyPair = PivCertManager.generateEcKey(384);
                    else {
                        // Any other key type stops here, before anything is written to the slot.
                        // selectPIV has already run, and the finally block still posts
                        // STATE_FINISHED.
                        skCallback.onError("The algorithm is not supported.");
                        return;
                    }
                    if (keyPair != null) {

                        // The order is: import the private key, build a certificate from the same
                        // pair, then import that certificate into the same slot. An exception at
                        // any step skips the rest, and this method does not undo the steps already
                        // done.
                        m_PivCertManager.importKey(pin, managementKey, certSlot, keyPair.getPrivate(), pinPolicy, touchPolicy);
                        X509Certificate x509Certificate = m_PivCertManager.createCertificate(pin, managementKey, certSlot, keyType, keyPair.getPublic(), keyPair.getPrivate(), subject, validityYear);
                        m_PivCertManager.importCertificate(pin, managementKey, certSlot, x509Certificate);
                        // The public key is not returned, so the payload is null.
                        skCallback.onSuccess("Success", null);
                    } else
                        skCallback.onError("Generate key pair error.");

                } catch (SKException e) {
                    skCallback.onError(e.getMessage());
                } finally {
                    m_handler.sendEmptyMessage(Def.STATE_FINISHED);
                }
            }
        });
    }

    /**
     * 签名
     *
     * @param pin           验证 PIN
     * @param managementKey 管理密钥
     * @param certSlot      指定Slot
     * @param keyType       密钥类型
     * @param message       Data to be signed.
     * @param algorithm     Signature algorithm.
     * @param skCallback    回调
     */
    public void sign(final String pin, final byte[] managementKey, final CertSlot certSlot, final KeyType keyType, final byte[] message, final Signature algorithm, final SKCallback skCallback) {
        m_ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Empty or null data is rejected before selectPIV, so the device is not
                    // contacted and STATE_WAITING is not sent.
                    if (message == null || message.length == 0) {
                        skCallback.onError("The data to be signed is empty.");
                        return;
                    }
                    selectPIV();
                    // The caller's Signature object and the key type are handed to the
                    // sub-manager, and a null result is reported as a signature error.
                    byte[] signature = m_PivCertManager.sign(pin, managementKey, certSlot, keyType, message, algorithm);
                    if (signature != null)
                        skCallback.onSuccess("Success", signature);
                    else
                        skCallback.onError("Signature error.");
                } catch (SKException e) {
                    skCallback.onError(e.getMessage());
                } finally {
                    m_handler.sendEmptyMessage(Def.STATE_FINISHED);
                }
            }
        });
    }

    /**
     * 验签
     *
     * @param certSlot      指定Slot
     * @param message       Data to be signed.
     * @param algorithm     signature algorithm.
     * @param signatureData Signature Data
     * @param skCallback    回调
     */
    public void verify(final CertSlot certSlot, final byte[] message, final Signature algorithm, final byte[] signatureData, final SKCallback skCallback) {
        m_ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (message == null || message.length == 0) {
                        skCallback.onError("The data to be signed is empty.");
                        return;
                    }
                    // Both inputs are checked before any device access, and a missing message is
                    // reported before a missing signature.
                    if (signatureData == null || signatureData.length == 0) {
                        skCallback.onError("Signature data is empty.");
                        return;
                    }
                    selectPIV();
                    // Verification happens here with the public key of the slot's certificate. The
                    // caller's Signature object is initialised and updated in place, so it keeps
                    // that state afterwards.
                    X509Certificate x509Certificate = m_PivCertManager.readCertificate(certSlot);
                    if (x509Certificate != null) {
                        PublicKey publicKey = x509Certificate.getPublicKey();
                        algorithm.initVerify(publicKey);
                        algorithm.update(message);
                        boolean validSignature = algorithm.verify(signatureData);
                        if (validSignature)
                            skCallback.onSuccess("Success", null);
                        else
                            skCallback.onError("Signature verification failed.");
                    } else {
                        skCallback.onError("There is no certificate for the current slot.");
                    }
                } catch (SKException | InvalidKeyException | SignatureException e) {
                    skCallback.onError(e.getMessage());
                } finally {
                    m_handler.sendEmptyMessage(Def.STATE_FINISHED);
                }
            }
        });
    }

    /**
     * 加密
     *
     * @param certSlot   指定Slot
     * @param message    Data to be encrypted.
     * @param cipher     Encryption algorithm.
     * @param skCallback 回调
     */
    public void encrypt(final CertSlot certSlot, final byte[] message, final Cipher cipher, final SKCallback skCallback) {
        m_ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (message == null || message.length == 0) {
                        skCallback.onError("The data to be encrypted is empty.");
                        return;
                    }

                    selectPIV();
                    X509Certificate x509Certificate = m_PivCertManager.readCertificate(certSlot);
                    if (x509Certificate != null) {
                        PublicKey publicKey = x509Certificate.getPublicKey();
                        // Encryption happens here with the certificate's public key, and the
                        // caller's Cipher is left set to encrypt mode.
                        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                        byte[] cipherText = cipher.doFinal(message);
                        if (cipherText != null)
                            skCallback.onSuccess("Success", cipherText);
                        else
                            skCallback.onError("Encrypt error.");
                    } else {
                        skCallback.onError("There is no certificate for the current slot.");
                    }
                } catch (SKException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
                    skCallback.onError(e.getMessage());
                } finally {
                    m_handler.sendEmptyMessage(Def.STATE_FINISHED);
                }
            }
        });
    }

    /**
     * 解密
     *
     * @param certSlot   指定Slot
     * @param cipherText Data to be decrypted.
     * @param cipher     Decryption algorithm.
     * @param skCallback 回调
     */
    public void decrypt(final CertSlot certSlot, final byte[] cipherText, final Cipher cipher, final SKCallback skCallback) {
        m_ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cipherText == null || cipherText.length == 0) {
                        skCallback.onError("The data to be decrypt is empty.");
                        return;
                    }

                    selectPIV();
                    // Unlike encrypt, decryption is handed to PivCertManager together with the
                    // slot and the caller's Cipher, and a null result is reported as a decrypt
                    // error.
                    byte[] plainText = m_PivCertManager.decrypt(certSlot, cipherText, cipher);
                    if (plainText != null)
                        skCallback.onSuccess("Success", plainText);
                    else
                        skCallback.onError("Decrypt error.");
                } catch (SKException e) {
                    skCallback.onError(e.getMessage());
                } finally {
                    m_handler.sendEmptyMessage(Def.STATE_FINISHED);
                }
            }
        });
    }
}
