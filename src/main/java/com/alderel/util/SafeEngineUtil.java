package com.alderel.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.alderel.dao.Cert;
import com.alderel.scsk.EnumCertVerifyMode;
import com.alderel.scsk.EnumGmAlgorithmID;
import com.alderel.scsk.ScskResultException;
import com.alderel.scsk.AlderelCryptoDevice;
import com.alderel.scsk.AlderelCryptoDeviceGenKeyPairResponse;
import com.alderel.scsk.AlderelCryptoDeviceResponse;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, and each device-using method builds its own device object, so calls
 * share no device state through this class. The only shared inputs are the constants below and
 * what SpUtil has stored.
 */
public class SafeEngineUtil {

    /**
     * Default service base returned by getUcmUrl when the release flag is true and no override URL
     * is stored.
     */
    private static String SAFE_ENGINE_URL_TEST = "https://ucm.test.example/s3/002/ucm/v4/";
    /**
     * Default service base returned by getUcmUrl when the release flag is false and no override
     * URL is stored.
     */
    private static String SAFE_ENGINE_URL_RELEASE = "https://ucm.release.example/s3/009/ucm/v4/";

    /**
     * Transformation for encryptAES and decryptAES. ECB mode takes no IV, so the key is the only
     * secret input.
     */
    private static final String AES_ALGORITHMS_CA = "AES/ECB/PKCS5Padding";
    /**
     * Transformation for the WithIv helpers. It is always paired with AES_IV as the IV.
     */
    private static final String AES_ALGORITHMS_CA_CBC = "AES/CBC/PKCS5Padding";
    /**
     * Turned into key bytes by getSecretKeySpec with getBytes(). AES accepts only 16, 24 or 32 key
     * bytes, so a change to this text must keep one of those byte lengths, or cipher init fails.
     */
    private static final String AES_PRIVITE_KEY = "YOUR_AES_KEY_16B";
    /**
     * Turned into IV bytes with UTF-8. CBC with AES needs exactly 16 IV bytes; any other length
     * makes cipher init throw InvalidAlgorithmParameterException, which the helpers only print.
     */
    private static final String AES_IV = "YOUR_AES_IV_16BY";
    /**
     * Passed unchanged as the third argument of every setLicenseWithURL call in this class.
     */
    private static final int isNotSSL = 1;

    /**
     * Resolves the service URL from preferences. A non-empty stored override always wins; only
     * without one does the stored release flag pick a default. Example: empty override and release
     * flag true give the release base.
     */
    public static String getUcmUrl(Context context) {
        String url = SpUtil.getInstance(context).getString(CommonValue.SP_KEY_UCM_URL);
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        // getBoolean_true reads SP_KEY_IS_RELEASE; the value used for a missing key is decided
        // inside SpUtil.
        return SpUtil.getInstance(context).getBoolean_true(CommonValue.SP_KEY_IS_RELEASE) ? SAFE_ENGINE_URL_RELEASE : SAFE_ENGINE_URL_TEST;
    }

    /**
     * Same lookup, but the caller's isRelease replaces the stored flag. A stored override is still
     * returned even when it disagrees with isRelease.
     */
    public static String getUcmUrl(Context context, boolean isRelease) {
        String url = SpUtil.getInstance(context).getString(CommonValue.SP_KEY_UCM_URL);
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        return isRelease ? SAFE_ENGINE_URL_RELEASE : SAFE_ENGINE_URL_TEST;
    }

    /**
     * 同D1用户签名
     *
     * @param context
     * @param data
     * @param pin
     * @param containerId
     * @param base64
     * @return result[0]:  状态码
     * result[1]:  成功时为签名值，失败时为失败信息
     */
    public static String[] signRawData(Context context, String data, String pin, String containerId, String signAlg, boolean base64) {
        // The URL is read from preferences first, so an override stored in SpUtil changes which
        // service this call registers against.
        String ucmUrl = getUcmUrl(context);
        // Status goes in slot 0 ("0", a device code or "-1") and the signature or a message in
        // slot 1. If signing returns a nonzero code without throwing, both slots stay null, so
        // callers must handle null.
        String[] result = new String[2];
        byte[] dataBytes;
        try {
            // With base64 true the input is Base64 of the bytes to sign, so "AQID" signs the three
            // bytes 1, 2, 3. With false, the UTF-8 bytes of the text itself are signed.
            if (base64) {
                dataBytes = Base64.decode(data, Base64.NO_WRAP);
            } else {
                dataBytes = data.getBytes("UTF-8");
            }

        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // Android Base64.decode throws IllegalArgumentException on malformed text, so bad
            // input ends here as status "-1" with the decoder's message instead of escaping.
            result[0] = "-1";
            result[1] = e.getMessage();
            return result;
        }
        // The device id is concatenated into a one-member JSON object, such as {"deviceID":"abc"},
        // which setLicenseWithURL receives as its second argument.
        String deviceId = CommonUtil.getDeviceId(context);
        // A new device object per call; license and PIN state set on it here are not reused by any
        // other method.
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        // Looked up by container id alone. Null means no key record for that id and ends the call
        // with status "-1" before any device work.
        Cert cert = SpUtil.getInstance(context).getCert(containerId);
        if (cert == null) {
            result[0] = "-1";
            result[1] = "无对应私钥";
            return result;
        }
        // The stored key blob that the PIN is verified against below.
        String privateKey = cert.getPrivateKey();
        // The outer try only traps JSONException. Each ScskResultException is caught at its own
        // step, so the failing step decides which code and message come back.
        try {

            try {
                // Order per call is license, then PIN check, then signing. A license failure
                // returns its device code and message before the PIN is ever checked.
                alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            } catch (ScskResultException err) {
                result[0] = "" + err.getErrorCode();
                result[1] = err.getMessage();
                return result;
            }
            //验证pin
            try {
                // The response is ignored; only a thrown ScskResultException counts as a failed
                // check. Its code is kept, but the message is replaced with a fixed text.
                alderelCryptoDevice.verifyUserPinWithUcmKey(privateKey, pin);
            } catch (ScskResultException err) {
                result[0] = "" + err.getErrorCode();
                result[1] = "密码错误";
                return result;
            }
            AlderelCryptoDeviceResponse response;
            // "1" selects RSA signing with SHA-256; any other value, including "", selects SM2. A
            // null signAlg throws NullPointerException, which is not caught here.
            if (signAlg.equals("1")) {
                try {
                    response = alderelCryptoDevice.doRSAsignatureWithRaw(dataBytes, EnumGmAlgorithmID.SHA256);
                } catch (ScskResultException err) {
                    result[0] = "" + err.getErrorCode();
                    result[1] = err.getMessage();
                    return result;
                }
            } else {
                try {
                    response = alderelCryptoDevice.doSM2signatureWithRaw(dataBytes);
                } catch (ScskResultException err) {
                    result[0] = "" + err.getErrorCode();
                    result[1] = err.getMessage();
                    return result;
                }
            }
            // Only code 0 fills the result, and the signature text is passed on exactly as the
            // device returned it.
            if (response.code == 0) {
                result[0] = "0";
                result[1] = response.data;
            }

        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        }
        return result;
    }

    /**
     * 同D1用户签名--带证书
     *
     * @param context
     * @param data
     * @param pin
     * @param containerId
     * @param base64
     * @param ownerId
     * @return result[0]:  状态码
     * result[1]:  成功时为签名值，失败时为失败信息
     */
    public static String[] signRawData(Context context, String data, String pin, String containerId, String signAlg, boolean base64,
                                       String ownerId, boolean isRelease) {
        // Same flow as the previous overload with two differences: the URL follows the caller's
        // isRelease flag, and the Cert lookup uses both containerId and ownerId.
        String ucmUrl = getUcmUrl(context, isRelease);
        String[] result = new String[2];
        byte[] dataBytes;
        try {
            if (base64) {
                dataBytes = Base64.decode(data, Base64.NO_WRAP);
            } else {
                dataBytes = data.getBytes("UTF-8");
            }

        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            result[0] = "-1";
            result[1] = e.getMessage();
            return result;
        }
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        // Two-key lookup through SpUtil. A null result ends the call with status "-1" before
        // licensing.
        Cert cert = SpUtil.getInstance(context).getCert(containerId, ownerId);
        if (cert == null) {
            result[0] = "-1";
            result[1] = "无对应私钥";
            return result;
        }
        String privateKey = cert.getPrivateKey();
        try {

            try {
                alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            } catch (ScskResultException err) {
                result[0] = "" + err.getErrorCode();
                result[1] = err.getMessage();
                return result;
            }
            //验证pin
            try {
                alderelCryptoDevice.verifyUserPinWithUcmKey(privateKey, pin);
            } catch (ScskResultException err) {
                result[0] = "" + err.getErrorCode();
                result[1] = "密码错误";
                return result;
            }
            AlderelCryptoDeviceResponse response;
            if (signAlg.equals("1")) {
                try {
                    response = alderelCryptoDevice.doRSAsignatureWithRaw(dataBytes, EnumGmAlgorithmID.SHA256);
                } catch (ScskResultException err) {
                    result[0] = "" + err.getErrorCode();
                    result[1] = err.getMessage();
                    return result;
                }
            } else {
                try {
                    response = alderelCryptoDevice.doSM2signatureWithRaw(dataBytes);
                } catch (ScskResultException err) {
                    result[0] = "" + err.getErrorCode();
                    result[1] = err.getMessage();
                    return result;
                }
            }
            if (response.code == 0) {
                result[0] = "0";
                result[1] = response.data;
            }

        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        }
        return result;
    }

    /**
     * 同D1用户签名--带证书
     *
     * @param context
     * @param data
     * @param pin
     * @param containerId
     * @param base64
     * @param ownerId
     * @return result[0]:  状态码
     * result[1]:  成功时为签名值，失败时为失败信息
     *
     */
    public static String[] signRawData(Context context, String data, String pin, String containerId, String signAlg, boolean base64,
                                       String ownerId, boolean isRelease,int counts,String errorCodes) {
        // Retrying overload: counts is the number of signing attempts allowed and errorCodes the
        // trail gathered so far. The trail is returned in slot 2 of the three-slot result.
        String ucmUrl = getUcmUrl(context, isRelease);
        // Slot 2 is set on each failure path. On success it stays null, and slots 0 and 1 also
        // stay null if signing returns a nonzero code without throwing.
        String[] result = new String[3];
        byte[] dataBytes;
        try {
            if (base64) {
                dataBytes = Base64.decode(data, Base64.NO_WRAP);
            } else {
                dataBytes = data.getBytes("UTF-8");
            }

        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // Input decoding failures are not retried; they return the trail received from the
            // caller unchanged.
            result[0] = "-1";
            result[1] = e.getMessage();
            result[2] = errorCodes;
            return result;
        }
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        Cert cert = SpUtil.getInstance(context).getCert(containerId, ownerId);
        if (cert == null) {
            result[0] = "-1";
            result[1] = "无对应私钥";
            result[2] = errorCodes;
            return result;
        }
        String privateKey = cert.getPrivateKey();
        try {

            try {
                // License and PIN failures return at once without retrying and without adding to
                // the trail; only the two signing calls below consume counts.
                alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            } catch (ScskResultException err) {
                result[0] = "" + err.getErrorCode();
                result[1] = err.getMessage();
                result[2] = errorCodes;
                return result;
            }
            //验证pin
            try {
                alderelCryptoDevice.verifyUserPinWithUcmKey(privateKey, pin);
            } catch (ScskResultException err) {
                result[0] = "" + err.getErrorCode();
                result[1] = "密码错误";
                result[2] = errorCodes;
                return result;
            }
            AlderelCryptoDeviceResponse response;
            if (signAlg.equals("1")) {
                try {
                    response = alderelCryptoDevice.doRSAsignatureWithRaw(dataBytes, EnumGmAlgorithmID.SHA256);
                } catch (ScskResultException err) {
                    // Each signing failure appends its code and a comma. Example: counts 3,
                    // errorCodes "" and code 7 every time. Call one gives "7," and counts 2; call
                    // two gives "7,7," and counts 1; call three gives "7,7,7," and counts 0, so
                    // the result is "7", the message and "7,7,7,".
                    String errCodeAll = errorCodes + err.getErrorCode() + ",";
                    counts--;
                    // The check follows the decrement, so counts 1, 0 or a negative value all
                    // allow exactly one attempt before returning.
                    if (counts <= 0) {
                        result[0] = "" + err.getErrorCode();
                        result[1] = err.getMessage();
                        result[2] = errCodeAll;
                        return result;
                    }else{
                        // The retry re-runs the whole method: data is decoded again, the Cert
                        // re-read, a new device object licensed and the PIN verified before
                        // signing again. Recursion depth grows with counts.
                        return signRawData(context,data,pin,containerId,signAlg,base64,ownerId,isRelease,counts,errCodeAll);
                    }
                }
            } else {
                try {
                    response = alderelCryptoDevice.doSM2signatureWithRaw(dataBytes);
                } catch (ScskResultException err) {
                    // The SM2 branch counts and builds the trail exactly as the RSA branch above
                    // does.
                    String errCodeAll = errorCodes + err.getErrorCode() + ",";
                    counts--;
                    if (counts <= 0) {
                        result[0] = "" + err.getErrorCode();
                        result[1] = err.getMessage();
                        result[2] = errCodeAll;
                        return result;
                    }else{
                        return signRawData(context,data,pin,containerId,signAlg,base64,ownerId,isRelease,counts,errCodeAll);
                    }
                }
            }
            if (response.code == 0) {
                result[0] = "0";
                result[1] = response.data;
            }

        } catch (JSONException err) {
            // A JSONException is not retried and is not added to the trail; slot 2 keeps the trail
            // passed in.
            result[0] = "-1";
            result[1] = err.getMessage();
            result[2] = errorCodes;
        }
        return result;
    }


    /**
     * 带p7签名的签名值
     *
     * @param context
     * @param data
     * @param pin
     * @param containerId
     * @param signAlg
     * @param base64
     * @param flag
     * @return result[0]:  状态码
     * result[1]:  成功时为签名值，失败时为失败信息
     */
    public static String[] signRawDataWithP7(Context context, String data, String pin, String containerId, String signAlg, boolean base64, int flag, String ownerId) {
        // PKCS#7 variant. Besides the private key, it needs the Cert's signing certificate, which
        // is Base64-decoded and passed to the device together with the data and the caller's flag.
        // The URL comes from stored preferences, not from a parameter.
        String ucmUrl = getUcmUrl(context);
        String[] result = new String[2];
        byte[] dataBytes;
        try {
            if (base64) {
                dataBytes = Base64.decode(data, Base64.NO_WRAP);
            } else {
                dataBytes = data.getBytes("UTF-8");
            }

        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            result[0] = "-1";
            result[1] = e.getMessage();
            return result;
        }
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        // Looked up by container id and ownerId; a null result ends the call with status "-1".
        Cert cert = SpUtil.getInstance(context).getCert(containerId, ownerId);
        if (cert == null) {
            result[0] = "-1";
            result[1] = "无对应私钥";
            return result;
        }
        String privateKey = cert.getPrivateKey();
        String signCert = cert.getSignCert();
        // An empty or null certificate ends the call with status "-1" before any device call, even
        // though the private key exists.
        if (TextUtils.isEmpty(signCert)) {
            result[0] = "-1";
            result[1] = "无对应证书";
            return result;
        }
        // This try catches any Exception, not only JSONException. A malformed certificate, a null
        // signAlg or another runtime error therefore also ends as status "-1" with that
        // exception's message.
        try {
            // The certificate is decoded before setLicenseWithURL runs, so bad certificate text
            // fails before the device is registered.
            byte[] decodeSignCert = Base64.decode(signCert, Base64.NO_WRAP);
            try {
                alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            } catch (ScskResultException err) {
                result[0] = "" + err.getErrorCode();
                result[1] = err.getMessage();
                return result;
            }
            //验证pin
            try {
                alderelCryptoDevice.verifyUserPinWithUcmKey(privateKey, pin);
            } catch (ScskResultException err) {
                result[0] = "" + err.getErrorCode();
                result[1] = "密码错误";
                return result;
            }
            AlderelCryptoDeviceResponse response;
            // In the PKCS#7 path, "1" selects RSA with SHA-1, while the raw signing methods use
            // SHA-256 for the same code. Any other value selects SM2 with the certificate.
            if (signAlg.equals("1")) {
                try {
                    response = alderelCryptoDevice.doRSAsignatureWithRawPK7(dataBytes, decodeSignCert,
                            EnumGmAlgorithmID.SHA1, flag);
                } catch (ScskResultException err) {
                    result[0] = "" + err.getErrorCode();
                    result[1] = err.getMessage();
                    return result;
                }
            } else {
                try {
                    response = alderelCryptoDevice.doSM2signatureWithRawPk7(dataBytes, decodeSignCert, flag);
                } catch (ScskResultException err) {
                    result[0] = "" + err.getErrorCode();
                    result[1] = err.getMessage();
                    return result;
                }
            }
            // Only code 0 fills the result; a nonzero code leaves both slots null.
            if (response.code == 0) {
                result[0] = "0";
                result[1] = response.data;
            }

        } catch (Exception err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        }
        return result;
    }

    /**
     * 带p7签名的签名值--带证书
     *
     * @param context
     * @param data
     * @param pin
     * @param containerId
     * @param signAlg
     * @param base64
     * @param flag
     * @return result[0]:  状态码
     * result[1]:  成功时为签名值，失败时为失败信息
     */
    public static String[] signRawDataWithP7(Context context, String data, String pin, String containerId, String signAlg, boolean base64, int flag, String ownerId,
                                             int counts, String errorCodes) {
        // Retrying PKCS#7 overload. Unlike the retrying signRawData, it resolves the URL from the
        // stored release flag, and the try below catches only JSONException.
        String ucmUrl = getUcmUrl(context);
        // Slot 2 carries the trail on failure and stays null on success.
        String[] result = new String[3];
        byte[] dataBytes;
        try {
            if (base64) {
                dataBytes = Base64.decode(data, Base64.NO_WRAP);
            } else {
                dataBytes = data.getBytes("UTF-8");
            }

        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            result[0] = "-1";
            result[1] = e.getMessage();
            result[2] = errorCodes;
            return result;
        }
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        Cert cert = SpUtil.getInstance(context).getCert(containerId, ownerId);
        if (cert == null) {
            result[0] = "-1";
            result[1] = "无对应私钥";
            result[2] = errorCodes;
            return result;
        }
        String privateKey = cert.getPrivateKey();
        String signCert = cert.getSignCert();
        if (TextUtils.isEmpty(signCert)) {
            result[0] = "-1";
            result[1] = "无对应证书";
            result[2] = errorCodes;
            return result;
        }
        try {
            // Here the decode sits inside a try that catches only JSONException. Malformed
            // certificate text therefore throws IllegalArgumentException out of the method instead
            // of becoming a status.
            byte[] decodeSignCert = Base64.decode(signCert, Base64.NO_WRAP);
            try {
                alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            } catch (ScskResultException err) {
                result[0] = "" + err.getErrorCode();
                result[1] = err.getMessage();
                result[2] = errorCodes;
                return result;
            }
            //验证pin
            try {
                alderelCryptoDevice.verifyUserPinWithUcmKey(privateKey, pin);
            } catch (ScskResultException err) {
                result[0] = "" + err.getErrorCode();
                result[1] = "密码错误";
                result[2] = errorCodes;
                return result;
            }
            AlderelCryptoDeviceResponse response;
            if (signAlg.equals("1")) {
                try {
                    response = alderelCryptoDevice.doRSAsignatureWithRawPK7(dataBytes, decodeSignCert,
                            EnumGmAlgorithmID.SHA1, flag);
                } catch (ScskResultException err) {
                    // errorCodes is appended in place, which gives the same trail as building a
                    // new string: one failure with code 12 after an empty trail yields "12,".
                    errorCodes += err.getErrorCode() + ",";
                    counts--;
                    if (counts <= 0) {
                        result[0] = "" + err.getErrorCode();
                        result[1] = err.getMessage();
                        result[2] = errorCodes;
                        return result;
                    } else {
                        // The recursive retry repeats the Cert lookup, certificate decoding,
                        // licensing and PIN check. Only signing failures count down.
                        return signRawDataWithP7(context, data, pin, containerId, signAlg, base64, flag, ownerId, counts, errorCodes);
                    }
                }
            } else {
                try {
                    response = alderelCryptoDevice.doSM2signatureWithRawPk7(dataBytes, decodeSignCert, flag);
                } catch (ScskResultException err) {
                    errorCodes += err.getErrorCode() + ",";
                    counts--;
                    if (counts <= 0) {
                        result[0] = "" + err.getErrorCode();
                        result[1] = err.getMessage();
                        result[2] = errorCodes;
                        return result;
                    } else {
                        return signRawDataWithP7(context, data, pin, containerId, signAlg, base64, flag, ownerId, counts, errorCodes);
                    }
                }
            }
            if (response.code == 0) {
                result[0] = "0";
                result[1] = response.data;
            }

        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
            result[2] = errorCodes;
        }
        return result;
    }

    /**
     * 通过私钥进行签名
     *
     * @param context
     * @param data
     * @param pin
     * @param privateKey
     * @param base64
     * @return result[0]:  状态码
     * result[1]:  成功时为签名值，失败时为失败信息
     */
    public static String[] signRawDataWithPrivateKey(Context context, String data, String pin, String privateKey, String signAlg, boolean base64) {
        // Signs with a key blob supplied by the caller instead of one found by container id. The
        // order is otherwise the same: license, PIN check, then RSA with SHA-256 for "1" or SM2
        // for any other value.
        String ucmUrl = getUcmUrl(context);
        String[] result = new String[2];
        byte[] dataBytes;
        try {
            if (base64) {
                dataBytes = Base64.decode(data, Base64.NO_WRAP);
            } else {
                dataBytes = data.getBytes("UTF-8");
            }

        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            result[0] = "-1";
            result[1] = e.getMessage();
            return result;
        }
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        // An empty or null key is rejected after the input has been decoded, but before any device
        // call.
        if (TextUtils.isEmpty(privateKey)) {
            result[0] = "-1";
            result[1] = "无对应私钥";
            return result;
        }
        try {
            try {
                alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            } catch (ScskResultException err) {
                result[0] = "" + err.getErrorCode();
                result[1] = err.getMessage();
                return result;
            }
            //验证pin
            try {
                alderelCryptoDevice.verifyUserPinWithUcmKey(privateKey, pin);
            } catch (ScskResultException err) {
                result[0] = "" + err.getErrorCode();
                result[1] = "密码错误";
                return result;
            }
            AlderelCryptoDeviceResponse response;
            if (signAlg.equals("1")) {
                try {
                    response = alderelCryptoDevice.doRSAsignatureWithRaw(dataBytes, EnumGmAlgorithmID.SHA256);
                } catch (ScskResultException err) {
                    result[0] = "" + err.getErrorCode();
                    result[1] = err.getMessage();
                    return result;
                }
            } else {
                try {
                    response = alderelCryptoDevice.doSM2signatureWithRaw(dataBytes);
                } catch (ScskResultException err) {
                    result[0] = "" + err.getErrorCode();
                    result[1] = err.getMessage();
                    return result;
                }
            }
            if (response.code == 0) {
                result[0] = "0";
                result[1] = response.data;
            }

        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        }
        return result;

    }

    /**
     * 同D1验证pin
     *
     * @param context
     * @param privateKey
     * @param pin
     * @return true : pin正确    false： pin错误
     * @throws ScskResultException
     */
    public static boolean verifyPin(Context context, String privateKey, String pin) throws ScskResultException {
        // Returns true only when the device reports code 0. A JSONException yields false silently,
        // while an ScskResultException from licensing or verification propagates, so callers must
        // handle both a false return and a thrown exception.
        String ucmUrl = getUcmUrl(context);
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        boolean verifyPin = false;
        try {
            // The license step must succeed here; its ScskResultException is not caught and leaves
            // the method before the PIN is checked.
            alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //验证pin
            AlderelCryptoDeviceResponse pinResponse = alderelCryptoDevice.verifyUserPinWithUcmKey(privateKey, pin);
            if (pinResponse.code == 0) {
                verifyPin = true;
            }
        } catch (JSONException err) {
        }
        return verifyPin;
    }

    /**
     * 同D1验证pin--带证书
     *
     * @param context
     * @param privateKey
     * @param pin
     * @param isRelease
     * @return true : pin正确    false： pin错误
     * @throws ScskResultException
     */
    public static boolean verifyPin(Context context, String privateKey, String pin, boolean isRelease) throws ScskResultException {
        // Same as the other verifyPin, except the default URL follows the caller's isRelease flag
        // when no override is stored.
        String ucmUrl = getUcmUrl(context, isRelease);
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        boolean verifyPin = false;
        try {
            alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //验证pin
            AlderelCryptoDeviceResponse pinResponse = alderelCryptoDevice.verifyUserPinWithUcmKey(privateKey, pin);
            if (pinResponse.code == 0) {
                verifyPin = true;
            }
        } catch (JSONException err) {
        }
        return verifyPin;
    }

    /**
     * 同D1密码修改
     *
     * @param context
     * @param privateKey
     * @param oldpin
     * @param newPin
     * @return result[0]:  状态码
     * result[1]:  成功时为私钥，失败时为失败信息
     * @throws ScskResultException
     */
    public static String[] changePin(Context context, String privateKey, String oldpin, String newPin) throws ScskResultException {
        // Changes the PIN protecting privateKey. On success, slot 1 holds the key blob the device
        // returns, and storing it is left to the caller; changePinWithContainerId is the variant
        // that saves it.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[2];
        try {
            // ScskResultException from licensing or the change is not caught here and propagates.
            // Only JSONException becomes status "-1".
            alderelCryptoDevice.setLicenseWithURL(getUcmUrl(context), "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //修改pin
            AlderelCryptoDeviceResponse pinResponse = alderelCryptoDevice.changeUserPinWithUcmKey(privateKey, oldpin, newPin);
            if (pinResponse.code == 0) {
                String prikeyNew = pinResponse.data;
                result[0] = "0";
                result[1] = prikeyNew;
            } else {
                // A nonzero device code is reported in slot 0, and slot 1 stays null.
                result[0] = "" + pinResponse.code;
            }
        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        }
        return result;
    }

    /**
     * D1密码分别修改
     *
     * @param context
     * @param privateKey
     * @param secPrivateKey
     * @param oldpin
     * @param newPin
     * @return result[0]:  状态码
     * result[1]:  成功时为私钥，失败时为失败信息
     * @throws ScskResultException
     */
    public static String[] changePinPart(Context context, String privateKey, String secPrivateKey, String oldpin, String newPin) throws ScskResultException {
        // Applies one PIN change to two key blobs in turn, on one device object, licensing it
        // again before the second change. Slot 1 carries the first new blob and slot 2 the second.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        // Three slots: status, first new blob and second new blob. A JSON failure in the second
        // step puts a message in slot 2.
        String[] result = new String[3];
        try {
            alderelCryptoDevice.setLicenseWithURL(getUcmUrl(context), "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //修改pin
            AlderelCryptoDeviceResponse pinResponse = alderelCryptoDevice.changeUserPinWithUcmKey(privateKey, oldpin, newPin);
            if (pinResponse.code == 0) {
                String prikeyNew = pinResponse.data;
                result[0] = "0";
                result[1] = prikeyNew;
            } else {
                result[0] = "" + pinResponse.code;
            }
        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        }
        //修改pin
        try {
            // This part runs even when the first change returned a nonzero code or a
            // JSONException. An ScskResultException from the first part has already left the
            // method.
            alderelCryptoDevice.setLicenseWithURL(getUcmUrl(context), "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            AlderelCryptoDeviceResponse pinSecResponse = alderelCryptoDevice.changeUserPinWithUcmKey(secPrivateKey, oldpin, newPin);
            if (pinSecResponse.code == 0) {
                String prikeyNew = pinSecResponse.data;
                // result[0] keeps the first key's code: "0" only when both keys took the new pin.
                result[2] = prikeyNew;
            } else {
                // A failure of the second change overwrites slot 0 with its own code. Slot 1 may
                // still hold a new blob from a first change that succeeded.
                result[0] = "" + pinSecResponse.code;
            }
        } catch (JSONException err) {
            result[0] = "-1";
            // The message goes into slot 2, the place meant for the second blob, so slot 1 keeps
            // whatever the first step wrote.
            result[2] = err.getMessage();
        }
        return result;
    }

    /**
     * D1单个密码修改
     *
     * @param context
     * @param containerId
     * @param oldpin
     * @param newPin
     * @return result[0]:  状态码
     * result[1]:  失败时为失败信息
     * @throws ScskResultException
     */
    public static String[] changePinWithContainerId(Context context, String containerId, String oldpin, String newPin) throws ScskResultException {
        // Looks up the Cert by container id, changes its PIN, and on success writes the new key
        // blob and the new PIN back through SpUtil.saveCert.
        String deviceId = CommonUtil.getDeviceId(context);
        Cert cert = SpUtil.getInstance(context).getCert(containerId);
        if (cert == null) {
            // A missing Cert returns a two-slot array built inline, with the same shape as the
            // normal result.
            return new String[]{"-1", "无对应私钥"};
        }
        String privateKey = cert.getPrivateKey();
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[2];
        try {
            // ScskResultException inside this block, from licensing or the change, is caught below
            // as a general Exception and becomes status "-1" with its message.
            alderelCryptoDevice.setLicenseWithURL(getUcmUrl(context), "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //修改pin
            AlderelCryptoDeviceResponse pinResponse = alderelCryptoDevice.changeUserPinWithUcmKey(privateKey, oldpin, newPin);
            if (pinResponse.code == 0) {
                String prikeyNew = pinResponse.data;
                result[0] = "0";
                // Success reports an empty string in slot 1 instead of the key, since the key is
                // saved directly.
                result[1] = "";
                cert.setPrivateKey(prikeyNew);
                cert.setPin(newPin);
                // The save follows both setters, so the stored record gets the new key and the new
                // PIN together. A nonzero response saves nothing and leaves both slots null.
                SpUtil.getInstance(context).saveCert(cert);
            }
        } catch (Exception err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        }
        return result;
    }

    /**
     * hash算法获取摘要
     *
     * @param data
     * @param signAlg
     * @return
     * @throws ScskResultException
     */
    public static String getSHADigest(String data, String signAlg) throws ScskResultException {
        // An empty string is the failure value: it is returned on an encoding failure, on a
        // JSONException and on a nonzero device code. ScskResultException propagates.
        String digestData = "";
        byte[] dataBytes;
        try {

            // A null data throws NullPointerException here, which is outside the caught type.
            dataBytes = data.getBytes("UTF-8");

        } catch (UnsupportedEncodingException e) {
            return digestData;
        }
        EnumGmAlgorithmID gmAlgorithmID;
        // "1" selects SM3, "2" SHA-1, and any other value, as well as empty or null, selects
        // SHA-256. In the signing methods "1" means RSA instead, so the same code picks different
        // algorithms in different methods.
        if (!TextUtils.isEmpty(signAlg)) {
            if (signAlg.equals("1")) {
                gmAlgorithmID = EnumGmAlgorithmID.SM3;
            } else if (signAlg.equals("2")) {
                gmAlgorithmID = EnumGmAlgorithmID.SHA1;
            } else {
                gmAlgorithmID = EnumGmAlgorithmID.SHA256;
            }
        } else {
            gmAlgorithmID = EnumGmAlgorithmID.SHA256;
        }
        // Hashing needs no license or PIN step; the new device object is used directly.
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        try {
            AlderelCryptoDeviceResponse alderelCryptoDeviceResponse = alderelCryptoDevice.getSHADigest(dataBytes, gmAlgorithmID);
            if (alderelCryptoDeviceResponse.code == 0) {
                digestData = alderelCryptoDeviceResponse.data;
            }
        } catch (JSONException err) {
        }
        return digestData;
    }

    /**
     * 制作P10
     *
     * @param context
     * @param pin
     * @param commonName
     * @param signAlg
     * @return result[0]: containerid
     * result[1]: P10
     * @throws ScskResultException
     */
    public static String[] generateP10(Context context, String pin, String commonName, String signAlg) throws ScskResultException {
        // Creates a new key pair protected by pin, builds a certificate request for it and stores
        // the new key as a Cert. It returns the container id and the request text.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        // Failures put "" in slot 0 and the message in slot 1, so callers detect an error by an
        // empty container id rather than by a status code.
        String[] result = new String[2];
        try {
            String ucmUrl = getUcmUrl(context);
            try {
                alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            } catch (ScskResultException err) {
                result[0] = "";
                result[1] = err.getMessage();
                return result;
            }
            AlderelCryptoDeviceResponse pkcs10Response;
            AlderelCryptoDeviceGenKeyPairResponse genKeyPairResponse;

            String prikeyNew, containerid, pkcs10;
            // "1" generates an RSA pair and an RSA request with SHA-256. Any other value uses
            // genUCMkeyPairWithPin and an SM2 request.
            if (signAlg.equals("1")) {
                try {
                    genKeyPairResponse = alderelCryptoDevice.genRSAkeyPairWithPin(pin);

                } catch (ScskResultException err) {
                    result[0] = "";
                    result[1] = err.getMessage();
                    return result;
                }
                if (genKeyPairResponse.code == 0) {
                    prikeyNew = genKeyPairResponse.data;
                    containerid = genKeyPairResponse.containerID;
                    // The DN is built by plain concatenation; commonName "demo" gives
                    // "/C=CN/CN=demo".
                    String dn = "/C=CN/CN=" + commonName;

                    //验证pin
                    try {
                        // The request call takes no key argument. The code checks the PIN against
                        // the freshly generated key right before it, and the request follows that
                        // step on the same device object.
                        alderelCryptoDevice.verifyUserPinWithUcmKey(prikeyNew, pin);
                    } catch (ScskResultException e) {
                        result[0] = "";
                        result[1] = e.getMessage();
                        return result;
                    }
                    try {
                        pkcs10Response = alderelCryptoDevice.genRSAcsrWithDN(dn, EnumGmAlgorithmID.SHA256);
                    } catch (ScskResultException e) {
                        result[0] = "";
                        result[1] = e.getMessage();
                        return result;
                    }
                    if (pkcs10Response.code == 0) {
                        pkcs10 = pkcs10Response.data;
                    } else {
                        // A nonzero request code keeps the new key but returns an empty request in
                        // slot 1.
                        pkcs10 = "";
                    }
                } else {
                    // A nonzero key-generation code does not stop the method. Empty strings flow
                    // on, and a Cert with empty container id and key, plus the pin, is still saved
                    // below.
                    prikeyNew = "";
                    pkcs10 = "";
                    containerid = "";
                }
            } else {
                try {
                    genKeyPairResponse = alderelCryptoDevice.genUCMkeyPairWithPin(pin);

                } catch (ScskResultException e) {
                    result[0] = "";
                    result[1] = e.getMessage();
                    return result;
                }

                if (genKeyPairResponse.code == 0) {
                    prikeyNew = genKeyPairResponse.data;
                    containerid = genKeyPairResponse.containerID;
                    String dn = "/C=CN/CN=" + commonName;

                    //验证pin
                    try {
                        // In the SM2 branch, PIN check and request share one try, so a failure in
                        // either returns the same empty-container result.
                        alderelCryptoDevice.verifyUserPinWithUcmKey(prikeyNew, pin);
                        pkcs10Response = alderelCryptoDevice.genSM2csrWithDN(dn);
                        if (pkcs10Response.code == 0) {
                            pkcs10 = pkcs10Response.data;
                        } else {
                            pkcs10 = "";
                        }
                    } catch (JSONException err) {
                        result[0] = "";
                        result[1] = err.getMessage();
                        return result;
                    } catch (ScskResultException e) {
                        result[0] = "";
                        result[1] = e.getMessage();
                        return result;
                    }
                } else {
                    prikeyNew = "";
                    pkcs10 = "";
                    containerid = "";
                }
            }
            // Slot 0 is the container id under which the Cert is saved below.
            result[0] = containerid;
            result[1] = pkcs10;
            //存入数据库
            Cert cert = new Cert();
            // The Cert stores the container id, key blob and pin together. This overload saves
            // with the one-argument saveCert; the certKey overloads use saveCert(cert, certKey).
            cert.setContainerId(containerid);
            cert.setPrivateKey(prikeyNew);
            cert.setPin(pin);
            SpUtil.getInstance(context).saveCert(cert);
        } catch (JSONException err) {
            result[0] = "";
            result[1] = err.getMessage();
        }
        return result;
    }

    /**
     * 制作P10--带证书
     *
     * @param context
     * @param pin
     * @param commonName
     * @param signAlg
     * @param certKey
     * @param isRelease
     * @return result[0]: containerid
     * result[1]: P10
     * @throws ScskResultException
     */
    public static String[] generateP10(Context context, String pin, String commonName, String signAlg, String certKey, boolean isRelease) throws ScskResultException {
        // Same as the previous generateP10, but the URL follows isRelease and the Cert is saved
        // under certKey with the two-argument saveCert.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[2];
        try {
            String ucmUrl = getUcmUrl(context, isRelease);
            try {
                alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            } catch (ScskResultException err) {
                result[0] = "";
                result[1] = err.getMessage();
                return result;
            }
            AlderelCryptoDeviceResponse pkcs10Response;
            AlderelCryptoDeviceGenKeyPairResponse genKeyPairResponse;

            String prikeyNew, containerid, pkcs10;
            if (signAlg.equals("1")) {
                try {
                    genKeyPairResponse = alderelCryptoDevice.genRSAkeyPairWithPin(pin);

                } catch (ScskResultException err) {
                    result[0] = "";
                    result[1] = err.getMessage();
                    return result;
                } catch (Exception err) {
                    // RSA key generation here also catches any other Exception and turns it into
                    // the same empty-container failure.
                    result[0] = "";
                    result[1] = err.getMessage();
                    return result;
                }
                if (genKeyPairResponse.code == 0) {
                    prikeyNew = genKeyPairResponse.data;
                    containerid = genKeyPairResponse.containerID;
                    String dn = "/C=CN/CN=" + commonName;

                    //验证pin
                    try {
                        alderelCryptoDevice.verifyUserPinWithUcmKey(prikeyNew, pin);
                    } catch (ScskResultException e) {
                        result[0] = "";
                        result[1] = e.getMessage();
                        return result;
                    }
                    try {
                        pkcs10Response = alderelCryptoDevice.genRSAcsrWithDN(dn, EnumGmAlgorithmID.SHA256);
                    } catch (ScskResultException e) {
                        result[0] = "";
                        result[1] = e.getMessage();
                        return result;
                    }
                    if (pkcs10Response.code == 0) {
                        pkcs10 = pkcs10Response.data;
                    } else {
                        pkcs10 = "";
                    }
                } else {
                    prikeyNew = "";
                    pkcs10 = "";
                    containerid = "";
                }
            } else {
                try {
                    genKeyPairResponse = alderelCryptoDevice.genUCMkeyPairWithPin(pin);

                } catch (ScskResultException e) {
                    result[0] = "";
                    result[1] = e.getMessage();
                    return result;
                }

                if (genKeyPairResponse.code == 0) {
                    prikeyNew = genKeyPairResponse.data;
                    containerid = genKeyPairResponse.containerID;
                    String dn = "/C=CN/CN=" + commonName;

                    //验证pin
                    try {
                        alderelCryptoDevice.verifyUserPinWithUcmKey(prikeyNew, pin);
                        pkcs10Response = alderelCryptoDevice.genSM2csrWithDN(dn);
                        if (pkcs10Response.code == 0) {
                            pkcs10 = pkcs10Response.data;
                        } else {
                            pkcs10 = "";
                        }
                    } catch (JSONException err) {
                        result[0] = "";
                        result[1] = err.getMessage();
                        return result;
                    } catch (ScskResultException e) {
                        result[0] = "";
                        result[1] = e.getMessage();
                        return result;
                    }
                } else {
                    prikeyNew = "";
                    pkcs10 = "";
                    containerid = "";
                }
            }
            result[0] = containerid;
            result[1] = pkcs10;
            //存入数据库
            Cert cert = new Cert();
            cert.setContainerId(containerid);
            cert.setPrivateKey(prikeyNew);
            cert.setPin(pin);
            // certKey is passed through unchanged as the storage key argument of saveCert.
            SpUtil.getInstance(context).saveCert(cert, certKey);
        } catch (JSONException err) {
            result[0] = "";
            result[1] = err.getMessage();
        }
        return result;
    }

    /**
     * 制作P10--带证书
     *
     * @param context
     * @param pin
     * @param commonName
     * @param signAlg
     * @param certKey
     * @param isRelease
     * @return result[0]: containerid
     * result[1]: P10
     */
    public static String[] generateP10(Context context, String pin, String commonName, String signAlg, String certKey, boolean isRelease, int counts, String errorCodes) {
        // Retrying form with four slots: slot 2 holds the last error code as text and slot 3 the
        // accumulated comma-separated trail. It declares no checked exceptions because each
        // ScskResultException is caught inside.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        // On success, slots 2 and 3 stay null; only failure paths fill them.
        String[] result = new String[4];
        try {
            String ucmUrl = getUcmUrl(context, isRelease);
            try {
                alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            } catch (ScskResultException err) {
                result[0] = "";
                result[1] = err.getMessage();
                // A license failure returns at once with the device code in slot 2; it is not
                // retried and does not extend the trail.
                result[2] = err.getErrorCode() + "";
                result[3] = errorCodes;
                return result;
            }
            AlderelCryptoDeviceResponse pkcs10Response;
            AlderelCryptoDeviceGenKeyPairResponse genKeyPairResponse;

            String prikeyNew, containerid, pkcs10;
            if (signAlg.equals("1")) {
                try {
                    genKeyPairResponse = alderelCryptoDevice.genRSAkeyPairWithPin(pin);

                } catch (ScskResultException err) {
                    result[0] = "";
                    result[1] = err.getMessage();
                    result[2] = err.getErrorCode() + "";
                    result[3] = errorCodes;
                    return result;
                } catch (Exception err) {
                    // RSA key generation is not retried. Its ScskResultException and any other
                    // Exception return immediately, the latter with "-1" in slot 2.
                    result[0] = "";
                    result[1] = err.getMessage();
                    result[2] = "-1";
                    result[3] = errorCodes;
                    return result;
                }
                if (genKeyPairResponse.code == 0) {
                    prikeyNew = genKeyPairResponse.data;
                    containerid = genKeyPairResponse.containerID;
                    String dn = "/C=CN/CN=" + commonName;

                    //验证pin
                    try {
                        alderelCryptoDevice.verifyUserPinWithUcmKey(prikeyNew, pin);
                    } catch (ScskResultException e) {
                        // A failed PIN check on the new key is retried. Because recursion restarts
                        // the method, each retry generates a whole new key pair.
                        errorCodes += e.getErrorCode() + ",";
                        counts--;
                        if (counts <= 0) {
                            result[0] = "";
                            result[1] = e.getMessage();
                            result[2] = e.getErrorCode() + "";
                            result[3] = errorCodes;
                            return result;
                        } else {
                            return generateP10(context, pin, commonName, signAlg, certKey, isRelease, counts, errorCodes);
                        }
                    }
                    try {
                        pkcs10Response = alderelCryptoDevice.genRSAcsrWithDN(dn, EnumGmAlgorithmID.SHA256);
                    } catch (ScskResultException e) {
                        errorCodes += e.getErrorCode() + ",";
                        counts--;
                        if (counts <= 0) {
                            result[0] = "";
                            result[1] = e.getMessage();
                            // RSA request failures put "-1" in slot 2 instead of the device code,
                            // although the code still goes into the trail in slot 3.
                            result[2] = "-1";
                            result[3] = errorCodes;
                            return result;
                        } else {
                            return generateP10(context, pin, commonName, signAlg, certKey, isRelease, counts, errorCodes);
                        }
                    }
                    if (pkcs10Response.code == 0) {
                        pkcs10 = pkcs10Response.data;
                    } else {
                        pkcs10 = "";
                    }
                } else {
                    prikeyNew = "";
                    pkcs10 = "";
                    containerid = "";
                }
            } else {
                try {
                    genKeyPairResponse = alderelCryptoDevice.genUCMkeyPairWithPin(pin);

                } catch (ScskResultException e) {
                    // Unlike the RSA branch, SM2 key-generation failures are retried. Example:
                    // counts 2 and code 5 twice. First gives trail "5," and counts 1, then a
                    // retry; second gives "5,5," and counts 0, returning "5" in slot 2.
                    errorCodes += e.getErrorCode() + ",";
                    counts--;
                    if (counts <= 0) {
                        result[0] = "";
                        result[1] = e.getMessage();
                        result[2] = e.getErrorCode() + "";
                        result[3] = errorCodes;
                        return result;
                    } else {
                        return generateP10(context, pin, commonName, signAlg, certKey, isRelease, counts, errorCodes);
                    }
                }

                if (genKeyPairResponse.code == 0) {
                    prikeyNew = genKeyPairResponse.data;
                    containerid = genKeyPairResponse.containerID;
                    String dn = "/C=CN/CN=" + commonName;

                    //验证pin
                    try {
                        alderelCryptoDevice.verifyUserPinWithUcmKey(prikeyNew, pin);
                        pkcs10Response = alderelCryptoDevice.genSM2csrWithDN(dn);
                        if (pkcs10Response.code == 0) {
                            pkcs10 = pkcs10Response.data;
                        } else {
                            pkcs10 = "";
                        }
                    } catch (JSONException err) {
                        // A JSONException in the SM2 step returns "-1" with the trail unchanged,
                        // without retrying.
                        result[0] = "";
                        result[1] = err.getMessage();
                        result[2] = "-1";
                        result[3] = errorCodes;
                        return result;
                    } catch (ScskResultException e) {
                        // Failures of the SM2 PIN check or request share this branch, so their
                        // codes mix in one trail.
                        errorCodes += e.getErrorCode() + ",";
                        counts--;
                        if (counts <= 0) {
                            result[0] = "";
                            result[1] = e.getMessage();
                            result[2] = e.getErrorCode() + "";
                            result[3] = errorCodes;
                            return result;
                        } else {
                            return generateP10(context, pin, commonName, signAlg, certKey, isRelease, counts, errorCodes);
                        }
                    }
                } else {
                    prikeyNew = "";
                    pkcs10 = "";
                    containerid = "";
                }
            }
            // The container id and request of the attempt that got through are what the caller
            // receives; earlier failed attempts return before this point.
            result[0] = containerid;
            result[1] = pkcs10;
            //存入数据库
            Cert cert = new Cert();
            cert.setContainerId(containerid);
            cert.setPrivateKey(prikeyNew);
            cert.setPin(pin);
            // Only the run that reaches this line saves a Cert; failed attempts never save. A
            // nonzero key-generation code still reaches here and saves empty values.
            SpUtil.getInstance(context).saveCert(cert, certKey);
        } catch (JSONException err) {
            // An outer JSONException sets slot 2 to "-1" and returns the trail as passed in.
            result[0] = "";
            result[1] = err.getMessage();
            result[2] = "-1";
            result[3] = errorCodes;
        }
        return result;
    }


    /**
     * 带dn制作P10--带证书
     *
     * @param context
     * @param pin
     * @param dn
     * @param signAlg
     * @param certKey
     * @param isRelease
     * @param counts
     * @param errorCodes
     * @return result[0]: containerid
     * result[1]: P10
     */
    public static String[] generateP10WithDN(Context context, String pin, String dn, String signAlg, String certKey, boolean isRelease,int counts, String errorCodes) {
        // Same as the retrying generateP10, except the caller passes the whole DN, which goes
        // unchanged to the request call.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[4];
        try {
            String ucmUrl = getUcmUrl(context, isRelease);
            try {
                alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            } catch (ScskResultException err) {
                result[0] = "";
                result[1] = err.getMessage();
                result[2] = err.getErrorCode()+"";
                result[3] = errorCodes;
                return result;
            }
            AlderelCryptoDeviceResponse pkcs10Response;
            AlderelCryptoDeviceGenKeyPairResponse genKeyPairResponse;

            String prikeyNew, containerid, pkcs10;
            if (signAlg.equals("1")) {
                try {
                    genKeyPairResponse = alderelCryptoDevice.genRSAkeyPairWithPin(pin);

                } catch (ScskResultException err) {
                    result[0] = "";
                    result[1] = err.getMessage();
                    result[2] = err.getErrorCode()+"";
                    result[3] = errorCodes;
                    return result;
                } catch (Exception err) {
                    result[0] = "";
                    result[1] = err.getMessage();
                    result[2] = "-1";
                    result[3] = errorCodes;
                    return result;
                }
                if (genKeyPairResponse.code == 0) {
                    prikeyNew = genKeyPairResponse.data;
                    // No DN is built here; dn is used as given, for example
                    // "/C=CN/CN=demo/OU=dev".
                    containerid = genKeyPairResponse.containerID;

                    //验证pin
                    try {
                        alderelCryptoDevice.verifyUserPinWithUcmKey(prikeyNew, pin);
                    } catch (ScskResultException e) {
                        // As in generateP10, a failed PIN check on the new key appends its code
                        // and retries with a freshly generated pair.
                        errorCodes += e.getErrorCode() + ",";
                        counts--;
                        if (counts <= 0) {
                            result[0] = "";
                            result[1] = e.getMessage();
                            result[2] = e.getErrorCode()+"";
                            result[3] =  errorCodes;
                            return result;
                        }else{
                            return generateP10WithDN(context,pin,dn,signAlg,certKey,isRelease,counts,errorCodes);
                        }

                    }
                    try {
                        pkcs10Response = alderelCryptoDevice.genRSAcsrWithDN(dn, EnumGmAlgorithmID.SHA256);
                    } catch (ScskResultException e) {
                        errorCodes += e.getErrorCode() + ",";
                        counts--;
                        if (counts <= 0) {
                            result[0] = "";
                            result[1] = e.getMessage();
                            result[2] = "-1";
                            result[3] =  errorCodes;
                            return result;
                        }else{
                            return generateP10WithDN(context,pin,dn,signAlg,certKey,isRelease,counts,errorCodes);
                        }
                    }
                    if (pkcs10Response.code == 0) {
                        pkcs10 = pkcs10Response.data;
                    } else {
                        pkcs10 = "";
                    }
                } else {
                    prikeyNew = "";
                    pkcs10 = "";
                    containerid = "";
                }
            } else {
                try {
                    genKeyPairResponse = alderelCryptoDevice.genUCMkeyPairWithPin(pin);

                } catch (ScskResultException e) {
                    // SM2 key-generation failures are retried, while RSA key-generation failures
                    // above return at once.
                    errorCodes += e.getErrorCode() + ",";
                    counts--;
                    if (counts <= 0) {
                        result[0] = "";
                        result[1] = e.getMessage();
                        result[2] = e.getErrorCode()+"";
                        result[3] =  errorCodes;
                        return result;
                    }else{
                        return generateP10WithDN(context,pin,dn,signAlg,certKey,isRelease,counts,errorCodes);
                    }
                }

                if (genKeyPairResponse.code == 0) {
                    prikeyNew = genKeyPairResponse.data;
                    containerid = genKeyPairResponse.containerID;

                    //验证pin
                    try {
                        alderelCryptoDevice.verifyUserPinWithUcmKey(prikeyNew, pin);
                        pkcs10Response = alderelCryptoDevice.genSM2csrWithDN(dn);
                        if (pkcs10Response.code == 0) {
                            pkcs10 = pkcs10Response.data;
                        } else {
                            pkcs10 = "";
                        }
                    } catch (JSONException err) {
                        result[0] = "";
                        result[1] = err.getMessage();
                        result[2] = "-1";
                        result[3] = errorCodes;
                        return result;
                    } catch (ScskResultException e) {
                        errorCodes += e.getErrorCode() + ",";
                        counts--;
                        if (counts <= 0) {
                            result[0] = "";
                            result[1] = e.getMessage();
                            result[2] = e.getErrorCode()+"";
                            result[3] = errorCodes;
                            return result;
                        }else{
                            return generateP10WithDN(context,pin,dn,signAlg,certKey,isRelease,counts,errorCodes);
                        }
                    }
                } else {
                    prikeyNew = "";
                    pkcs10 = "";
                    containerid = "";
                }
            }
            result[0] = containerid;
            result[1] = pkcs10;
            //存入数据库
            Cert cert = new Cert();
            cert.setContainerId(containerid);
            cert.setPrivateKey(prikeyNew);
            cert.setPin(pin);
            // The Cert is saved under certKey, as in the retrying generateP10.
            SpUtil.getInstance(context).saveCert(cert, certKey);
        } catch (JSONException err) {
            result[0] = "";
            result[1] = err.getMessage();
            result[2] = "-1";
            result[3] = errorCodes;
        }
        return result;
    }

    /**
     * 制作P10--dn中包含ou字段
     *
     * @param context
     * @param pin
     * @param commonName
     * @param signAlg
     * @param ou
     * @return result[0]: containerid
     * result[1]: P10
     * @throws ScskResultException
     */
    public static String[] generateP10WithOU(Context context, String pin, String commonName, String signAlg, String ou) throws ScskResultException {
        // Non-retrying generateP10 variant whose DN adds an OU part after the common name. It
        // resolves the URL from stored preferences and saves with the one-argument saveCert.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[2];
        try {
            String ucmUrl = getUcmUrl(context);
            try {
                alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            } catch (ScskResultException err) {
                result[0] = "";
                result[1] = err.getMessage();
                return result;
            }
            AlderelCryptoDeviceResponse pkcs10Response;
            AlderelCryptoDeviceGenKeyPairResponse genKeyPairResponse;

            String prikeyNew, containerid, pkcs10;
            if (signAlg.equals("1")) {
                try {
                    genKeyPairResponse = alderelCryptoDevice.genRSAkeyPairWithPin(pin);

                } catch (ScskResultException err) {
                    result[0] = "";
                    result[1] = err.getMessage();
                    return result;
                }
                if (genKeyPairResponse.code == 0) {
                    prikeyNew = genKeyPairResponse.data;
                    containerid = genKeyPairResponse.containerID;
                    // Example: commonName "demo" and ou "dev" give "/C=CN/CN=demo/OU=dev".
                    String dn = "/C=CN/CN=" + commonName + "/OU=" + ou;

                    //验证pin
                    try {
                        alderelCryptoDevice.verifyUserPinWithUcmKey(prikeyNew, pin);
                    } catch (ScskResultException e) {
                        result[0] = "";
                        result[1] = e.getMessage();
                        return result;
                    }
                    try {
                        pkcs10Response = alderelCryptoDevice.genRSAcsrWithDN(dn, EnumGmAlgorithmID.SHA256);
                    } catch (ScskResultException e) {
                        result[0] = "";
                        result[1] = e.getMessage();
                        return result;
                    }
                    if (pkcs10Response.code == 0) {
                        pkcs10 = pkcs10Response.data;
                    } else {
                        pkcs10 = "";
                    }
                } else {
                    prikeyNew = "";
                    pkcs10 = "";
                    containerid = "";
                }
            } else {
                try {
                    genKeyPairResponse = alderelCryptoDevice.genUCMkeyPairWithPin(pin);

                } catch (ScskResultException e) {
                    result[0] = "";
                    result[1] = e.getMessage();
                    return result;
                }

                if (genKeyPairResponse.code == 0) {
                    prikeyNew = genKeyPairResponse.data;
                    containerid = genKeyPairResponse.containerID;
                    String dn = "/C=CN/CN=" + commonName + "/OU=" + ou;

                    //验证pin
                    try {
                        alderelCryptoDevice.verifyUserPinWithUcmKey(prikeyNew, pin);
                        pkcs10Response = alderelCryptoDevice.genSM2csrWithDN(dn);
                        if (pkcs10Response.code == 0) {
                            pkcs10 = pkcs10Response.data;
                        } else {
                            pkcs10 = "";
                        }
                    } catch (JSONException err) {
                        result[0] = "";
                        result[1] = err.getMessage();
                        return result;
                    } catch (ScskResultException e) {
                        result[0] = "";
                        result[1] = e.getMessage();
                        return result;
                    }
                } else {
                    prikeyNew = "";
                    pkcs10 = "";
                    containerid = "";
                }
            }
            result[0] = containerid;
            result[1] = pkcs10;
            //存入数据库
            Cert cert = new Cert();
            cert.setContainerId(containerid);
            cert.setPrivateKey(prikeyNew);
            cert.setPin(pin);
            // Saved without a certificate key, like the first generateP10.
            SpUtil.getInstance(context).saveCert(cert);
        } catch (JSONException err) {
            result[0] = "";
            result[1] = err.getMessage();
        }
        return result;
    }

    /**
     * D1用户--解出d1并进行加密
     *
     * @param context
     * @param d1Secret
     * @param containerId
     * @param privateKey
     * @param pin
     * @return result[0]   状态码
     * result[1]   成功时为加密结果, 失败时为错误信息
     */
    public static String[] dealD1Secret(Context context, String d1Secret, String containerId, String privateKey, String pin) {
        // Two steps: open d1Secret as a part envelope, read its "d1" member, then pass that value
        // to symEncryptEncPrikeyD1 and return that method's array as it is.
        String[] result = new String[2];
        // Checked before any device work; an empty or null key ends with status "-1".
        if (TextUtils.isEmpty(privateKey)) {
            result[0] = "-1";
            result[1] = "无对应密钥";
            return result;
        }
        // privateKey is passed in the containerId position of decodeEnveloperPart, which checks it
        // for emptiness and gives it to verifyUserPinWithUcmKey.
        String[] decoderesult = SafeEngineUtil.decodeEnveloperPart(context, d1Secret, privateKey, pin);
        // Only status "0" continues; any other status from the decrypt step is reported with a
        // fixed message.
        if (decoderesult[0].equals("0")) {
            String[] d1String;
            try {
                // The decrypted text must be a JSON object; if it is not, the JSONException below
                // gives status "-1".
                JSONObject jsonObject = new JSONObject(decoderesult[1]);
                // optString returns "" when the object has no "d1" member, and that empty value is
                // still sent on for encryption.
                String realD1Secret = jsonObject.optString("d1");
                d1String = SafeEngineUtil.getRealSm2EnPrivateKey(context, realD1Secret, privateKey, containerId, pin);
                // The array from the encryption step replaces result entirely, keeping its status
                // and data.
                result = d1String;
            } catch (JSONException err) {
                result[0] = "-1";
                result[1] = err.getMessage();
            }
        } else {
            // The status of the failed decrypt is kept, and the message is replaced with a fixed
            // text.
            result[0] = decoderesult[0];
            result[1] = "获取d1失败";
        }
        return result;
    }

    /**
     * 对d1进行对称加密
     *
     * @param context
     * @param privateKey
     * @param containerId
     * @param d1
     * @param pin
     * @return result[0]： 状态码
     * result[1]：成功时为加密结果，失败时为错误信息
     */
    public static String[] symEncryptEncPrikeyD1(Context context, String privateKey, String containerId, String d1, String pin) {
        // Licenses the device, checks the PIN on privateKey, then asks the device to encrypt d1
        // together with containerId, the device id and pin. Code 0 returns the device data in slot
        // 1.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[2];
        // An empty key is rejected before licensing.
        if (TextUtils.isEmpty(privateKey)) {
            result[0] = "-1";
            result[1] = "无对应密钥";
            return result;
        }
        try {
            String ucmUrl = getUcmUrl(context);
            // A license or PIN failure throws ScskResultException, which the catch at the end
            // turns into its code and message.
            alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //验证pin
            alderelCryptoDevice.verifyUserPinWithUcmKey(privateKey, pin);
            // deviceId appears twice: in the license JSON and as an argument of the encryption
            // call.
            AlderelCryptoDeviceResponse alderelCryptoDeviceResponse = alderelCryptoDevice.symEncryptEncPrikeyD1(d1, containerId, deviceId, pin);
            if (alderelCryptoDeviceResponse.code == 0) {
                try {
                    result[0] = "0";
                    result[1] = alderelCryptoDeviceResponse.data;
                } catch (Exception err) {
                    result[0] = "-1";
                    result[1] = err.getMessage();
                }
            }
        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        } catch (ScskResultException e) {
            // Device exceptions from licensing, PIN check and encryption all end here with their
            // code; they are not told apart.
            result[0] = "" + e.getErrorCode();
            result[1] = e.getMessage();
        }
        return result;
    }


    /**
     * 使用私钥对d1进行加密
     *
     * @param d1
     * @param privateKey
     * @param containerId
     * @param pin
     * @return result[0]   状态码
     * result[1]   成功时为加密结果, 失败时为错误信息
     */
    private static String[] getRealSm2EnPrivateKey(Context context, String d1, String privateKey, String containerId, String pin) {
        // Only reorders arguments: d1 moves from second place here to fourth place in
        // symEncryptEncPrikeyD1.
        return SafeEngineUtil.symEncryptEncPrikeyD1(context, privateKey, containerId, d1, pin);
    }

    /**
     * 获取证书详情
     *
     * @param base64Certificate 证书base64，不包含pem头和尾标识
     * @param type              详情类型
     * @return
     * @throws ScskResultException
     */
    public static String getCertDetail(String base64Certificate, String type) throws ScskResultException {
        // Returns "" on a JSONException or a nonzero code. Otherwise it returns the device data
        // Base64-decoded and read as text in the platform default charset. ScskResultException
        // propagates.
        String detail = "";
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        AlderelCryptoDeviceResponse alderelCryptoDeviceResponse;
        try {
            // type must be a decimal integer; text such as "x", an empty string or null throws
            // NumberFormatException out of the method.
            int detailType = Integer.parseInt(type);
            alderelCryptoDeviceResponse = alderelCryptoDevice.certDetail(base64Certificate, detailType);
        } catch (JSONException err) {
            return detail;
        }
        if (alderelCryptoDeviceResponse.code == 0) {
            // The general case decodes the device data to text; type "1" then replaces that text.
            detail = new String(Base64.decode(alderelCryptoDeviceResponse.data, Base64.NO_WRAP));
            if (type.equals("1")) {
                byte[] decode = Base64.decode(alderelCryptoDeviceResponse.data, Base64.NO_WRAP);
                // Type "1" becomes a version label from the first decoded byte: byte 2 gives "V3"
                // and byte 0 gives "V1". Masking with 0xf keeps the low four bits of the sum, so
                // byte 15 gives "V0". Empty decoded data throws ArrayIndexOutOfBoundsException.
                detail = "V" + ((decode[0] + 1) & 0xf);
            }
        }
        return detail;
    }

    /**
     * 获取证书扩展
     *
     * @param base64Certificate 证书base64，不包含pem头和尾标识
     * @param oid
     * @return
     * @throws ScskResultException
     */
    public static String getCertExtension(String base64Certificate, String oid) throws ScskResultException {
        // Reads a certificate extension by its oid string. It returns "" on a JSONException or a
        // nonzero code and the decoded text otherwise; ScskResultException propagates.
        String detail = "";
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        AlderelCryptoDeviceResponse alderelCryptoDeviceResponse;
        try {
            alderelCryptoDeviceResponse = alderelCryptoDevice.certExtension(base64Certificate, oid);
        } catch (JSONException err) {
            return detail;
        }
        if (alderelCryptoDeviceResponse.code == 0) {
            // Decoded with the platform default charset, as in getCertDetail.
            detail = new String(Base64.decode(alderelCryptoDeviceResponse.data, Base64.NO_WRAP));
        }
        return detail;
    }

    /**
     * 验证证书
     *
     * @param base64Certificate 证书base64，不包含pem头和尾标识
     * @param base64certChain   证书链
     * @param type              0: Normal; 1: WithCrl; 其他: WithOcsp
     * @return 0：成功；其他：失败
     * @throws ScskResultException
     */
    public static int verifyCert(String base64Certificate, String base64certChain, String type) throws ScskResultException {
        // Maps type to a mode: "0" is Normal, "1" is WithCrl, and any other value, empty or null,
        // is WithOcsp.
        EnumCertVerifyMode enumCertVerifyMode;
        if (!TextUtils.isEmpty(type)) {
            if (type.equals("0")) {
                enumCertVerifyMode = EnumCertVerifyMode.Normal;
            } else if (type.equals("1")) {
                enumCertVerifyMode = EnumCertVerifyMode.WithCrl;
            } else {
                enumCertVerifyMode = EnumCertVerifyMode.WithOcsp;
            }
        } else {
            enumCertVerifyMode = EnumCertVerifyMode.WithOcsp;
        }
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        AlderelCryptoDeviceResponse alderelCryptoDeviceResponse;
        // -1 is the default result. It is also returned on a JSONException and on any nonzero
        // device code, so specific device codes are not passed back; ScskResultException
        // propagates.
        int result = -1;
        try {
            // The enum's numeric value goes to the device.
            alderelCryptoDeviceResponse = alderelCryptoDevice.verifyCertificateWithCertChain(base64Certificate, base64certChain, enumCertVerifyMode.getValue());
            if (alderelCryptoDeviceResponse.code == 0) {
                result = 0;
            }
        } catch (JSONException err) {
        }
        return result;
    }

    /**
     * 使用证书验签
     *
     * @param base64Certificate
     * @param rawData
     * @param signData
     * @param signAlg
     * @param isBase64
     * @return result[0]   状态码
     * result[1]   成功时为成功, 失败时为状态描述
     */
    public static String[] verifySign(String base64Certificate, String rawData, String signData, String signAlg, String isBase64) {
        // Starts empty so that an encoding failure below still passes zero bytes to verification
        // instead of null.
        byte[] dataraw = new byte[]{};
        String[] result = new String[2];
        try {
            // "1".equals handles a null isBase64, which means plain UTF-8. Malformed Base64 throws
            // IllegalArgumentException out of the method, because only
            // UnsupportedEncodingException is caught.
            if ("1".equals(isBase64)) {
                dataraw = Base64.decode(rawData, Base64.NO_WRAP);
            } else {
                dataraw = rawData.getBytes("UTF-8");
            }
        } catch (UnsupportedEncodingException err) {
            err.printStackTrace();
        }
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        try {
            EnumGmAlgorithmID gmAlgorithmID;
            // Here "1" selects SM3 and any other value SHA-256. A null signAlg throws
            // NullPointerException inside the try, which is not among the caught types.
            if (!signAlg.equals("1")) {
                gmAlgorithmID = EnumGmAlgorithmID.SHA256;
            } else {
                gmAlgorithmID = EnumGmAlgorithmID.SM3;
            }
            // Needs no license, PIN or stored Cert; the certificate, raw bytes and signature text
            // go straight to the device.
            AlderelCryptoDeviceResponse alderelCryptoDeviceResponse = alderelCryptoDevice.verifySignWithCert(base64Certificate, dataraw, signData, gmAlgorithmID);
            if (alderelCryptoDeviceResponse.code == 0) {
                result[0] = "0";
                result[1] = "成功";
            } else {
                // A nonzero code goes to slot 0 with a fixed failure text in slot 1, so this
                // method never leaves the slots null on a plain device failure.
                result[0] = alderelCryptoDeviceResponse.code + "";
                result[1] = "失败";
            }
        } catch (ScskResultException e) {
            result[0] = "" + e.getErrorCode();
            result[1] = e.getMessage();
        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        }
        return result;
    }

    /**
     * 5751数字信封加密
     *
     * @param context
     * @param base64Certificate
     * @param rawData
     * @return result[0]   状态码
     * result[1]   成功时为加密数据base64值, 失败时为状态描述
     */
    public static String[] encodeEnveloper(Context context, String base64Certificate, String rawData) {
        // Encrypts the UTF-8 bytes of rawData to a certificate given as Base64; it needs no
        // license, PIN or stored Cert.
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[2];
        try {
            // Malformed certificate Base64 throws IllegalArgumentException, which none of the
            // catches below covers.
            byte[] decodecert = Base64.decode(base64Certificate, Base64.NO_WRAP);
            AlderelCryptoDeviceResponse alderelCryptoDeviceResponse = alderelCryptoDevice.encodeEnveloperWithCert(rawData.getBytes("utf-8"), decodecert);
            // A nonzero device code leaves both slots null.
            if (alderelCryptoDeviceResponse.code == 0) {
                String data = alderelCryptoDeviceResponse.data;
                result[0] = "0";
                result[1] = data;
            }
        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        } catch (ScskResultException e) {
            result[0] = "" + e.getErrorCode();
            result[1] = e.getMessage();
        } catch (UnsupportedEncodingException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        }
        return result;
    }

    /**
     * 5751数字信封解密
     *
     * @param context
     * @param base64Cipher
     * @param containerId
     * @param pin
     * @return result[0]   状态码
     * result[1]   成功时为解密数据, 失败时为状态描述
     */
    public static String[] decodeEnveloper(Context context, String base64Cipher, String containerId, String pin) {
        // Opens a Base64 envelope with the Cert's encryption key after licensing and checking the
        // PIN on its private key, then turns the device's Base64 output back into text.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[2];
        // Looked up by container id alone; null ends the call with status "-1".
        Cert cert = SpUtil.getInstance(context).getCert(containerId);
        if (cert == null) {
            result[0] = "-1";
            result[1] = "无对应私钥";
            return result;
        }
        String privateKey = cert.getPrivateKey();
        String userInfo = cert.getUserInfo();
        try {
            new JSONObject(userInfo).optString("signAlg");
        } catch (JSONException e) {
        }
        try {
            String ucmUrl = getUcmUrl(context);
            alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //验证pin
            alderelCryptoDevice.verifyUserPinWithUcmKey(privateKey, pin);
            byte[] encdata;
            try {
                // The cipher is decoded after the PIN step, so a wrong PIN is reported before bad
                // input.
                encdata = Base64.decode(base64Cipher, Base64.NO_WRAP);
            } catch (Exception err) {
                result[0] = "-1";
                result[1] = "错误的base64格式";
                return result;
            }
            // Decryption uses the Cert's separate encryption key, not privateKey; if it is
            // missing, the status is "-1" even though the PIN check passed.
            String enPrivateKey = cert.getEncryptKey();
            if (TextUtils.isEmpty(enPrivateKey)) {
                result[0] = "-1";
                result[1] = "无对应加密密钥";
                return result;
            }
            // Called only when a non-empty encryption key exists.
            AlderelCryptoDeviceResponse alderelCryptoDeviceResponse = alderelCryptoDevice.decodeEnveloperWithCipher(encdata, enPrivateKey);
            if (alderelCryptoDeviceResponse.code == 0) {
                String data = alderelCryptoDeviceResponse.data;
                try {
                    // The device data is itself Base64; decoding it and reading it with the
                    // platform charset gives the original text, so "aGk=" becomes "hi".
                    byte[] decode = Base64.decode(data, Base64.NO_WRAP);
                    String olddata = new String(decode);
                    result[0] = "0";
                    result[1] = olddata;
                } catch (Exception err) {
                    result[0] = "-1";
                    result[1] = err.getMessage();
                }
            }
        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        } catch (ScskResultException e) {
            result[0] = "" + e.getErrorCode();
            result[1] = e.getMessage();
        }
        return result;
    }

    /**
     * 5751数字信封解密
     *
     * @param context
     * @param base64Cipher
     * @param containerId
     * @param pin
     * @return result[0]   状态码
     * result[1]   成功时为解密数据, 失败时为状态描述
     */
    public static String[] decodeEnveloper(Context context, String base64Cipher, String containerId, String pin, String ownerId) {
        // Same as the one-key overload, but the Cert is found by container id and ownerId, and
        // decoding of the device output has no catch of its own, so malformed output throws
        // IllegalArgumentException to the caller.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[2];
        // Two-key lookup; a null result ends the call with status "-1".
        Cert cert = SpUtil.getInstance(context).getCert(containerId, ownerId);
        if (cert == null) {
            result[0] = "-1";
            result[1] = "无对应私钥";
            return result;
        }
        String privateKey = cert.getPrivateKey();
        try {
            String ucmUrl = getUcmUrl(context);
            alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //验证pin
            alderelCryptoDevice.verifyUserPinWithUcmKey(privateKey, pin);
            byte[] encdata;
            try {
                encdata = Base64.decode(base64Cipher, Base64.NO_WRAP);
            } catch (Exception err) {
                result[0] = "-1";
                result[1] = "错误的base64格式";
                return result;
            }
            String enPrivateKey = cert.getEncryptKey();
            if (TextUtils.isEmpty(enPrivateKey)) {
                result[0] = "-1";
                result[1] = "无对应加密密钥";
                return result;
            }
            AlderelCryptoDeviceResponse alderelCryptoDeviceResponse = alderelCryptoDevice.decodeEnveloperWithCipher(encdata, enPrivateKey);
            if (alderelCryptoDeviceResponse.code == 0) {
                String data = alderelCryptoDeviceResponse.data;
                // Unlike the first overload, this decode is not guarded by its own catch.
                byte[] decode = Base64.decode(data, Base64.NO_WRAP);
                String olddata = new String(decode);
                result[0] = "0";
                result[1] = olddata;
            }
        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        } catch (ScskResultException e) {
            result[0] = "" + e.getErrorCode();
            result[1] = e.getMessage();
        }
        return result;
    }

    /**
     * 5751数字信封解密
     *
     * @param context
     * @param base64Cipher
     * @param containerId
     * @param pin
     * @return result[0]   状态码
     * result[1]   成功时为解密数据, 失败时为状态描述
     *
     */
    public static String[] decodeEnveloper(Context context, String base64Cipher, String containerId, String pin, String ownerId,
                                           int counts, String errorCodes) {
        // Retrying overload that also picks the envelope format from the Cert's user info.
        // Licensing, PIN check and decryption share one try, so any ScskResultException among
        // them, including a wrong PIN, uses up one attempt.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        // Slot 2 carries the trail on failure and stays null on success.
        String[] result = new String[3];
        Cert cert = SpUtil.getInstance(context).getCert(containerId, ownerId);
        if (cert == null) {
            result[0] = "-1";
            result[1] = "无对应私钥";
            result[2] = errorCodes;
            return result;
        }
        String privateKey = cert.getPrivateKey();
        try {
            String ucmUrl = getUcmUrl(context);
            alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //验证pin
            alderelCryptoDevice.verifyUserPinWithUcmKey(privateKey, pin);
            byte[] encdata;
            try {
                encdata = Base64.decode(base64Cipher, Base64.NO_WRAP);
            } catch (Exception err) {
                result[0] = "-1";
                result[1] = "错误的base64格式";
                result[2] = errorCodes;
                return result;
            }
            String enPrivateKey = cert.getEncryptKey();
            if (TextUtils.isEmpty(enPrivateKey)) {
                result[0] = "-1";
                result[1] = "无对应加密密钥";
                result[2] = errorCodes;
                return result;
            }
            String userInfo = cert.getUserInfo();
            // "2" is the default. It is used when userInfo has no signAlg member, is not JSON or
            // is null.
            String signAlg = "2";
            try {
                JSONObject object = new JSONObject(userInfo);
                // has() is checked first so that a present but empty member is still read, while
                // an absent one keeps "2".
                if (object.has("signAlg")) {
                    signAlg = object.optString("signAlg");
                }
            }catch (Exception e){
                signAlg = "2";
            }
            AlderelCryptoDeviceResponse alderelCryptoDeviceResponse;
            // "2" uses decodeEnveloperWithCipher; any other value goes to the RSA variant, so
            // userInfo {"signAlg":"1"} routes to decodeEnveloperWithCipherRSA.
            if(signAlg.equals("2")){
                alderelCryptoDeviceResponse = alderelCryptoDevice.decodeEnveloperWithCipher(encdata, enPrivateKey);
            }else{
                alderelCryptoDeviceResponse = alderelCryptoDevice.decodeEnveloperWithCipherRSA(encdata, enPrivateKey);
            }
            if (alderelCryptoDeviceResponse.code == 0) {
                String data = alderelCryptoDeviceResponse.data;
                byte[] decode = Base64.decode(data, Base64.NO_WRAP);
                String olddata = new String(decode);
                result[0] = "0";
                result[1] = olddata;
            }
        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
            result[2] = errorCodes;
        } catch (ScskResultException e) {
            // Trail example: counts 2, errorCodes "" and a failing PIN check with code 9. The
            // first call makes "9," and counts 1, then retries; the retry makes "9,9," and counts
            // 0, and returns "9".
            errorCodes += e.getErrorCode() + ",";
            counts--;
            if (counts <= 0) {
                result[0] = "" + e.getErrorCode();
                result[1] = e.getMessage();
                result[2] = errorCodes;
                return result;
            } else {
                // Each retry reads the Cert again, re-licenses, and decodes the cipher and user
                // info again.
                return decodeEnveloper(context, base64Cipher, containerId, pin, ownerId, counts, errorCodes);
            }
        }
        return result;
    }


    /**
     * 5751数字信封解密--使用加密私钥解密
     *
     * @param context
     * @param base64Cipher
     * @param containerId
     * @param pin
     * @return result[0]   状态码
     * result[1]   成功时为解密数据, 失败时为状态描述
     *
     */
    public static String[] decodeEnveloperWithEnKey(Context context, String base64Cipher, String containerId, String enkey, String pin, String ownerId) {
        // Like decodeEnveloper, but the encryption key comes from the caller, while the Cert still
        // supplies the private key for the PIN check.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[2];
        // The Cert lookup is still required even though only its private key is used.
        Cert cert = SpUtil.getInstance(context).getCert(containerId, ownerId);
        if (cert == null) {
            result[0] = "-1";
            result[1] = "无对应私钥";
            return result;
        }
        String privateKey = cert.getPrivateKey();
        try {
            String ucmUrl = getUcmUrl(context);
            alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //验证pin
            alderelCryptoDevice.verifyUserPinWithUcmKey(privateKey, pin);
            byte[] encdata;
            try {
                encdata = Base64.decode(base64Cipher, Base64.NO_WRAP);
            } catch (Exception err) {
                result[0] = "-1";
                result[1] = "错误的base64格式";
                return result;
            }
            // enkey is checked only after licensing, the PIN check and cipher decoding.
            if (TextUtils.isEmpty(enkey)) {
                result[0] = "-1";
                result[1] = "无对应加密密钥";
                return result;
            }
            // The caller's key goes directly to the device in place of a stored encryption key.
            AlderelCryptoDeviceResponse alderelCryptoDeviceResponse = alderelCryptoDevice.decodeEnveloperWithCipher(encdata, enkey);
            if (alderelCryptoDeviceResponse.code == 0) {
                String data = alderelCryptoDeviceResponse.data;
                try {
                    byte[] decode = Base64.decode(data, Base64.NO_WRAP);
                    String olddata = new String(decode);
                    result[0] = "0";
                    result[1] = olddata;
                } catch (Exception err) {
                    result[0] = "-1";
                    result[1] = err.getMessage();
                }
            }
        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        } catch (ScskResultException e) {
            result[0] = "" + e.getErrorCode();
            result[1] = e.getMessage();
        }
        return result;
    }

    /**
     * 5652解密数字信封,适用于国密
     *
     * @param context
     * @param base64Cipher
     * @param containerId
     * @param pin
     * @return result[0]   状态码
     * result[1]   成功时为解密数据, 失败时为状态描述
     */
    public static String[] decodeEnveloper5652(Context context, String base64Cipher, String containerId, String pin) {
        // Opens an envelope with decodeEnveloperWithNational5652 using the Cert's encryption key.
        // It follows the same license and PIN order as decodeEnveloper.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[2];
        Cert cert = SpUtil.getInstance(context).getCert(containerId);
        if (cert == null) {
            result[0] = "-1";
            result[1] = "无对应私钥";
            return result;
        }
        String privateKey = cert.getPrivateKey();
        try {
            String ucmUrl = getUcmUrl(context);
            alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //验证pin
            alderelCryptoDevice.verifyUserPinWithUcmKey(privateKey, pin);
            byte[] encdata;
            // Unlike decodeEnveloper, this decode has no guard: malformed Base64 throws
            // IllegalArgumentException out of the method.
            encdata = Base64.decode(base64Cipher, Base64.NO_WRAP);
            String enPrivateKey = cert.getEncryptKey();
            if (TextUtils.isEmpty(enPrivateKey)) {
                result[0] = "-1";
                result[1] = "无对应加密密钥";
                return result;
            }
            // Reached only with a non-empty encryption key; a nonzero code leaves both slots null.
            AlderelCryptoDeviceResponse alderelCryptoDeviceResponse = alderelCryptoDevice.decodeEnveloperWithNational5652(encdata, enPrivateKey);
            if (alderelCryptoDeviceResponse.code == 0) {
                String data = alderelCryptoDeviceResponse.data;
                try {
                    byte[] decode = Base64.decode(data, Base64.NO_WRAP);
                    String olddata = new String(decode);
                    result[0] = "0";
                    result[1] = olddata;
                } catch (Exception err) {
                    result[0] = "-1";
                    result[1] = err.getMessage();
                }
            }
        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        } catch (ScskResultException e) {
            result[0] = "" + e.getErrorCode();
            result[1] = e.getMessage();
        }
        return result;
    }

    /**
     * 5652解密数字信封,适用于国密
     *
     * @param context
     * @param base64Cipher
     * @param containerId
     * @param pin
     * @return
     */
    public static String[] decodeEnveloper5652(Context context, String base64Cipher, String containerId, String pin, String ownerId) {
        // Same as the previous overload, except the Cert is found by container id and ownerId.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[2];
        // Two-key lookup; null ends the call with status "-1".
        Cert cert = SpUtil.getInstance(context).getCert(containerId, ownerId);
        if (cert == null) {
            result[0] = "-1";
            result[1] = "无对应私钥";
            return result;
        }
        String privateKey = cert.getPrivateKey();
        try {
            String ucmUrl = getUcmUrl(context);
            alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //验证pin
            alderelCryptoDevice.verifyUserPinWithUcmKey(privateKey, pin);
            byte[] encdata;
            encdata = Base64.decode(base64Cipher, Base64.NO_WRAP);
            String enPrivateKey = cert.getEncryptKey();
            if (TextUtils.isEmpty(enPrivateKey)) {
                result[0] = "-1";
                result[1] = "无对应加密密钥";
                return result;
            }
            AlderelCryptoDeviceResponse alderelCryptoDeviceResponse = alderelCryptoDevice.decodeEnveloperWithNational5652(encdata, enPrivateKey);
            if (alderelCryptoDeviceResponse.code == 0) {
                String data = alderelCryptoDeviceResponse.data;
                try {
                    byte[] decode = Base64.decode(data, Base64.NO_WRAP);
                    String olddata = new String(decode);
                    result[0] = "0";
                    result[1] = olddata;
                } catch (Exception err) {
                    result[0] = "-1";
                    result[1] = err.getMessage();
                }
            }
        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        } catch (ScskResultException e) {
            result[0] = "" + e.getErrorCode();
            result[1] = e.getMessage();
        }
        return result;
    }

    /**
     * 5652解密数字信封，适用于国密
     *
     * @param context
     * @param base64Cipher
     * @param containerId
     * @param pin
     * @param counts
     * @param errorCodes
     * @return result[0]   状态码
     * result[1]   成功时为解密数据, 失败时为状态描述
     */
    public static String[] decodeEnveloper5652(Context context, String base64Cipher, String containerId, String pin, String ownerId, int counts, String errorCodes) {
        // Retrying 5652 overload. As in the retrying decodeEnveloper, a failure in licensing, the
        // PIN check or decryption uses up one attempt and adds its code to the trail.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[3];
        Cert cert = SpUtil.getInstance(context).getCert(containerId, ownerId);
        if (cert == null) {
            result[0] = "-1";
            result[1] = "无对应私钥";
            result[2] = errorCodes;
            return result;
        }
        String privateKey = cert.getPrivateKey();
        try {
            String ucmUrl = getUcmUrl(context);
            alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //验证pin
            alderelCryptoDevice.verifyUserPinWithUcmKey(privateKey, pin);
            byte[] encdata;
            // Malformed Base64 throws IllegalArgumentException, which is neither caught nor
            // retried.
            encdata = Base64.decode(base64Cipher, Base64.NO_WRAP);
            String enPrivateKey = cert.getEncryptKey();
            if (TextUtils.isEmpty(enPrivateKey)) {
                result[0] = "-1";
                result[1] = "无对应加密密钥";
                result[2] = errorCodes;
                return result;
            }
            AlderelCryptoDeviceResponse alderelCryptoDeviceResponse = alderelCryptoDevice.decodeEnveloperWithNational5652(encdata, enPrivateKey);
            if (alderelCryptoDeviceResponse.code == 0) {
                String data = alderelCryptoDeviceResponse.data;
                try {
                    byte[] decode = Base64.decode(data, Base64.NO_WRAP);
                    String olddata = new String(decode);
                    result[0] = "0";
                    result[1] = olddata;
                } catch (Exception err) {
                    // Failure to decode the device output is not retried; slot 2 receives the
                    // trail so far.
                    result[0] = "-1";
                    result[1] = err.getMessage();
                    result[2] = errorCodes;
                }
            }
        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
            result[2] = errorCodes;
        } catch (ScskResultException e) {
            // Example: counts 1 with code 4 returns at once with trail "4,", because counts
            // reaches 0 on the first failure.
            errorCodes += e.getErrorCode() + ",";
            counts--;
            if (counts <= 0) {
                result[0] = "" + e.getErrorCode();
                result[1] = e.getMessage();
                result[2] = errorCodes;
                return result;
            } else {
                return decodeEnveloper5652(context, base64Cipher, containerId, pin, ownerId, counts, errorCodes);
            }
        }
        return result;
    }

    /**
     * 5652解密数字信封--信封方式,使用于国密
     *
     * @param context
     * @param base64PartCipher
     * @param containerId
     * @param pin
     * @return
     */
    public static String[] decodeEnveloperPart5652(Context context, String base64PartCipher, String containerId, String pin) {
        // No Cert lookup. containerId itself is checked for emptiness and passed to
        // verifyUserPinWithUcmKey, and the part-envelope call receives only the cipher bytes.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[2];
        // An empty containerId ends the call before licensing.
        if (TextUtils.isEmpty(containerId)) {
            result[0] = "-1";
            result[1] = "无对应密钥";
            return result;
        }
        try {
            String ucmUrl = getUcmUrl(context);
            alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //验证pin
            alderelCryptoDevice.verifyUserPinWithUcmKey(containerId, pin);
            // No key argument goes into this call; it runs right after the PIN check on the same
            // device object.
            AlderelCryptoDeviceResponse alderelCryptoDeviceResponse = alderelCryptoDevice.decodeEnveloperWithCipherPartNational5652(
                    Base64.decode(base64PartCipher, Base64.NO_WRAP));
            if (alderelCryptoDeviceResponse.code == 0) {
                String data = alderelCryptoDeviceResponse.data;
                try {
                    // The device data is turned into UTF-8 bytes before Base64 decoding; for
                    // Base64 text this gives the same bytes as decoding the string directly.
                    byte[] decode = Base64.decode(data.getBytes("utf-8"), Base64.NO_WRAP);
                    String olddata = new String(decode);
                    result[0] = "0";
                    result[1] = olddata;
                } catch (UnsupportedEncodingException err) {
                    result[0] = "-1";
                    result[1] = err.getMessage();
                }
            }
        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        } catch (ScskResultException e) {
            result[0] = "" + e.getErrorCode();
            result[1] = e.getMessage();
        }
        return result;
    }


    /**
     * 5652解密数字信封--信封方式，使用于国密
     *
     * @param context
     * @param base64PartCipher
     * @param containerId
     * @param pin
     * @return
     */
    public static String[] decodeEnveloperPart5652(Context context, String base64PartCipher, String containerId, String pin, int counts, String errorCodes) {
        // Retrying version. Each failure from licensing, the PIN check or decryption appends its
        // code and lowers counts; counts 1 returns after the first failure with a one-code trail.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[3];
        if (TextUtils.isEmpty(containerId)) {
            result[0] = "-1";
            result[1] = "无对应密钥";
            result[2] = errorCodes;
            return result;
        }
        try {
            String ucmUrl = getUcmUrl(context);
            alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //验证pin
            alderelCryptoDevice.verifyUserPinWithUcmKey(containerId, pin);
            // Malformed input Base64 throws IllegalArgumentException from this argument
            // expression, which is not retried.
            AlderelCryptoDeviceResponse alderelCryptoDeviceResponse = alderelCryptoDevice.decodeEnveloperWithCipherPartNational5652(
                    Base64.decode(base64PartCipher, Base64.NO_WRAP));

            if (alderelCryptoDeviceResponse.code == 0) {
                String data = alderelCryptoDeviceResponse.data;
                try {
                    byte[] decode = Base64.decode(data.getBytes("utf-8"), Base64.NO_WRAP);
                    String olddata = new String(decode);
                    result[0] = "0";
                    result[1] = olddata;
                } catch (UnsupportedEncodingException err) {
                    result[0] = "-1";
                    result[1] = err.getMessage();
                    result[2] = errorCodes;
                }
            }
        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
            result[2] = errorCodes;
        } catch (ScskResultException e) {
            // Retries use the same cipher, containerId and pin; only counts and the trail change
            // between calls.
            errorCodes += e.getErrorCode() + ",";
            counts--;
            if (counts <= 0) {
                result[0] = "" + e.getErrorCode();
                result[1] = e.getMessage();
                result[2] = errorCodes;
                return result;
            } else {
                return decodeEnveloperPart5652(context, base64PartCipher, containerId, pin, counts, errorCodes);
            }
        }
        return result;
    }


    /**
     * 5751数字信封解密--使用私钥和加密密钥
     *
     * @param context
     * @param base64PartCipher
     * @param privateKey 用户私钥
     * @param pin
     * @return
     */
    public static String[] decodeEnveloperWithPrivateKey(Context context, String base64PartCipher, String privateKey
            , String encryptKey, String pin) {
        // The caller supplies both blobs: privateKey for the PIN check and encryptKey for
        // decodeEnveloperWithCipher. Nothing is read from storage.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[2];
        if (TextUtils.isEmpty(privateKey)) {
            result[0] = "-1";
            result[1] = "无对应密钥";
            return result;
        }
        try {
            String ucmUrl = getUcmUrl(context);
            alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //验证pin
            alderelCryptoDevice.verifyUserPinWithUcmKey(privateKey, pin);
            byte[] encdata;
            // This decode has no guard: malformed Base64 throws IllegalArgumentException out of
            // the method.
            encdata = Base64.decode(base64PartCipher, Base64.NO_WRAP);
            // encryptKey is checked only after licensing and the PIN check.
            if (TextUtils.isEmpty(encryptKey)) {
                result[0] = "-1";
                result[1] = "无对应加密密钥";
                return result;
            }
            // Uses the same envelope call as decodeEnveloper, with the caller's key.
            AlderelCryptoDeviceResponse alderelCryptoDeviceResponse = alderelCryptoDevice.decodeEnveloperWithCipher(encdata, encryptKey);

            if (alderelCryptoDeviceResponse.code == 0) {
                String data = alderelCryptoDeviceResponse.data;
                try {
                    byte[] decode = Base64.decode(data, Base64.NO_WRAP);
                    String olddata = new String(decode);
                    result[0] = "0";
                    result[1] = olddata;
                } catch (Exception err) {
                    result[0] = "-1";
                    result[1] = err.getMessage();
                }
            }
        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        } catch (ScskResultException e) {
            result[0] = "" + e.getErrorCode();
            result[1] = e.getMessage();
        }
        return result;
    }

    /**
     * 5751数字信封解密--信封方式
     *
     * @param context
     * @param base64PartCipher
     * @param containerId
     * @param pin
     * @return
     */
    public static String[] decodeEnveloperPart(Context context, String base64PartCipher, String containerId, String pin) {
        // Counterpart of decodeEnveloperPart5652 that uses decodeEnveloperWithCipherPart.
        // dealD1Secret calls this overload, passing its private key as containerId.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[2];
        if (TextUtils.isEmpty(containerId)) {
            result[0] = "-1";
            result[1] = "无对应密钥";
            return result;
        }
        try {
            String ucmUrl = getUcmUrl(context);
            alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //验证pin
            alderelCryptoDevice.verifyUserPinWithUcmKey(containerId, pin);
            // Only the decoded cipher bytes are passed; a malformed Base64 argument throws
            // IllegalArgumentException.
            AlderelCryptoDeviceResponse alderelCryptoDeviceResponse = alderelCryptoDevice.decodeEnveloperWithCipherPart(
                    Base64.decode(base64PartCipher, Base64.NO_WRAP));

            if (alderelCryptoDeviceResponse.code == 0) {
                String data = alderelCryptoDeviceResponse.data;
                try {
                    // The device output is Base64 text, decoded here into the returned string.
                    byte[] decode = Base64.decode(data.getBytes("utf-8"), Base64.NO_WRAP);
                    String olddata = new String(decode);
                    result[0] = "0";
                    result[1] = olddata;
                } catch (UnsupportedEncodingException err) {
                    result[0] = "-1";
                    result[1] = err.getMessage();
                }
            }
        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
        } catch (ScskResultException e) {
            result[0] = "" + e.getErrorCode();
            result[1] = e.getMessage();
        }
        return result;
    }


    /**
     * 5751数字信封解密--信封方式
     *
     * @param context
     * @param base64PartCipher
     * @param containerId
     * @param pin
     * @return
     */
    public static String[] decodeEnveloperPart(Context context, String base64PartCipher, String containerId, String pin
            , int counts, String errorCodes) {
        // Retrying version; failures in licensing, the PIN check or decryption each add a code to
        // the trail and use up one attempt.
        String deviceId = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        String[] result = new String[3];
        if (TextUtils.isEmpty(containerId)) {
            result[0] = "-1";
            result[1] = "无对应密钥";
            result[2] = errorCodes;
            return result;
        }
        try {
            String ucmUrl = getUcmUrl(context);
            alderelCryptoDevice.setLicenseWithURL(ucmUrl, "{\"deviceID\":\"" + deviceId + "\"}", isNotSSL);
            //验证pin
            alderelCryptoDevice.verifyUserPinWithUcmKey(containerId, pin);
            AlderelCryptoDeviceResponse alderelCryptoDeviceResponse = alderelCryptoDevice.decodeEnveloperWithCipherPart(
                    Base64.decode(base64PartCipher, Base64.NO_WRAP));

            if (alderelCryptoDeviceResponse.code == 0) {
                String data = alderelCryptoDeviceResponse.data;
                try {
                    byte[] decode = Base64.decode(data.getBytes("utf-8"), Base64.NO_WRAP);
                    String olddata = new String(decode);
                    result[0] = "0";
                    result[1] = olddata;
                } catch (UnsupportedEncodingException err) {
                    result[0] = "-1";
                    result[1] = err.getMessage();
                    result[2] = errorCodes;
                }
            }
        } catch (JSONException err) {
            result[0] = "-1";
            result[1] = err.getMessage();
            result[2] = errorCodes;
        } catch (ScskResultException e) {
            // Example: counts 3 and a decryption that fails twice with code 6, then succeeds. The
            // trail grows to "6,6,", but slot 2 of the successful result stays null.
            errorCodes += e.getErrorCode() + ",";
            counts--;
            if (counts <= 0) {
                result[0] = "" + e.getErrorCode();
                result[1] = e.getMessage();
                result[2] = errorCodes;
                return result;
            } else {
                return decodeEnveloperPart(context, base64PartCipher, containerId, pin, counts, errorCodes);
            }
        }
        return result;
    }

    /**
     * 获取SCSK的版本号
     *
     * @return
     */
    public static String getSCSKVersion() {
        // Returns the device's version text, or "" on either exception or on a nonzero code; both
        // exception types are swallowed.
        String version = "";
        AlderelCryptoDevice alderelCryptoDevice = new AlderelCryptoDevice();
        try {
            AlderelCryptoDeviceResponse alderelCryptoDeviceResponse = alderelCryptoDevice.SCSKVersion();
            if (alderelCryptoDeviceResponse.code == 0) {
                version = alderelCryptoDeviceResponse.data;
            }
        } catch (JSONException | ScskResultException e) {
        }
        return version;
    }

    /**
     * Builds "containerId=…&deviceId=…&ucmUrl=…" from the Cert, the device id and the resolved
     * URL, and returns it encrypted by encryptAES as Base64.
     */
    public static String errorCertMessage(Context context, Cert cert) {
        // A null Cert returns a fixed message that is not encrypted, so callers get readable text
        // in that case.
        if (cert == null) {
            return "不存在此证书";
        }
        // decryptAES on the returned text gives back the joined string, such as
        // containerId=abc&deviceId=xyz&ucmUrl= followed by the URL.
        return SafeEngineUtil.encryptAES("containerId=" + cert.getContainerId() + "&deviceId="
                + CommonUtil.getDeviceId(context) + "&ucmUrl=" + SafeEngineUtil.getUcmUrl(context));
    }

    /**
     * SHA-256 of the UTF-8 bytes, returned as 64 lowercase hex characters. It returns "" if the
     * algorithm or charset is unavailable; a null strInfo throws NullPointerException.
     */
    public static String getStrHash(String strInfo) {

        MessageDigest messageDigest;
        String encodeStr = "";


        try {
            // Each call gets a new MessageDigest, so no digest state carries over between calls.
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(strInfo.getBytes("UTF-8"));

            byte[] digest = messageDigest.digest();

            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < digest.length; i++) {
                // & 0xFF turns the signed byte into 0–255, so byte -1 yields "ff" rather than a
                // sign-extended value.
                String shaHex = Integer.toHexString(digest[i] & 0xFF);
                // A one-digit hex value gets a leading zero to keep two characters per byte, so 10
                // gives "0a" instead of "a".
                if (shaHex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(shaHex);
            }

            // Always 64 characters on success: 32 digest bytes times two hex digits.
            encodeStr = hexString.toString();
        } catch (NoSuchAlgorithmException ex) {

        } catch (UnsupportedEncodingException ex) {
        }
        return encodeStr;
    }

    /**
     * AES in ECB mode with PKCS5 padding and the fixed key, output as Base64 without line breaks.
     * Example: a 5-byte input pads to one 16-byte block, which is 24 Base64 characters.
     */
    public static String encryptAES(String info) {
        Cipher cipher = null;
        try {
            cipher = getCipher();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exceptions here are only printed; if encoding failed, an empty array would be encrypted
        // instead.
        byte[] byteContent = new byte[0];
        try {
            byteContent = info.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // A key of the wrong length makes init throw InvalidKeyException, which is only
            // printed. The uninitialised cipher then throws IllegalStateException at doFinal,
            // which is not caught.
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKeySpec());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        // If padding or block-size errors occur they are printed, and the empty array is returned
        // as "".
        byte[] doFinal = new byte[0];
        try {
            doFinal = cipher.doFinal(byteContent);
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        // NO_WRAP keeps the output on one line, which errorCertMessage relies on to return a
        // single string.
        return Base64.encodeToString(doFinal, Base64.NO_WRAP);
    }

    /**
     * Reverses encryptAES. Empty or null input gives "", and any Base64 or cipher failure returns
     * the input unchanged, so text that was never encrypted passes through as itself.
     */
    public static String decryptAES(String encryStr) {
        // Checked first, so null never reaches Base64.decode.
        if (TextUtils.isEmpty(encryStr)) {
            return "";
        }
        Cipher cipher = null;
        try {
            cipher = getCipher();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, getSecretKeySpec());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        byte[] doFinal;
        try {
            // Base64 decoding is inside this try, so a malformed string is also caught and handled
            // as a failure.
            doFinal = cipher.doFinal(Base64.decode(encryStr, Base64.NO_WRAP));
        } catch (Exception err) {
            // Example: "hello" is not valid ciphertext, so decryptAES("hello") returns "hello".
            return encryStr;
        }
        try {
            // The plaintext bytes are read as UTF-8, matching the encoding encryptAES used.
            return new String(doFinal, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * CBC counterpart of encryptAES, using AES_IV as the IV on every call. Output size follows the
     * same padding rule: 16 input bytes give 32 cipher bytes and 44 Base64 characters.
     */
    public static String encryptAESWithIv(String info) {
        Cipher cipher = null;
        try {
            cipher = getCipherWithIv();
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] byteContent = new byte[0];
        try {
            byteContent = info.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        IvParameterSpec ivspec = null;
        try {
            // The IV is rebuilt from AES_IV on each call; it must be exactly 16 bytes for AES.
            ivspec = new IvParameterSpec(AES_IV.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            try {
                // The nested tries print key and IV errors separately. Either one leaves the
                // cipher uninitialised, and doFinal then throws IllegalStateException.
                cipher.init(Cipher.ENCRYPT_MODE, getSecretKeySpec(), ivspec);
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        // Stays empty if padding or block-size errors occur, which makes the method return "".
        byte[] doFinal = new byte[0];
        try {
            doFinal = cipher.doFinal(byteContent);
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(doFinal, Base64.NO_WRAP);
    }

    /**
     * Reverses encryptAESWithIv. Unlike decryptAES, a padding or block-size failure returns ""
     * rather than the input. Malformed Base64 throws IllegalArgumentException out, because the
     * catch covers only the two cipher exceptions.
     */
    public static String decryptAESWithIv(String encryStr) {
        if (TextUtils.isEmpty(encryStr)) {
            return "";
        }
        Cipher cipher = null;
        try {
            cipher = getCipherWithIv();
        } catch (Exception e) {
            e.printStackTrace();
        }
        IvParameterSpec ivspec = null;
        try {
            // It must use the same IV bytes as encryptAESWithIv, or the first decrypted block
            // comes out wrong.
            ivspec = new IvParameterSpec(AES_IV.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, getSecretKeySpec(), ivspec);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        // Stays empty on a cipher failure, which becomes "" below.
        byte[] doFinal = new byte[0];
        try {
            // Example: output of encryptAESWithIv("abc") decrypts back to "abc"; output of
            // encryptAES does not decrypt here, because the modes differ.
            doFinal = cipher.doFinal(Base64.decode(encryStr, Base64.NO_WRAP));
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        try {
            return new String(doFinal, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A new Cipher on each call, so the helpers share no cipher state and can run concurrently.
     */
    private static Cipher getCipher() throws Exception {
        return Cipher.getInstance(AES_ALGORITHMS_CA);
    }

    /**
     * Same as getCipher but for the CBC transformation.
     */
    private static Cipher getCipherWithIv() throws Exception {
        return Cipher.getInstance(AES_ALGORITHMS_CA_CBC);
    }


    /**
     * Key bytes come from getBytes() with the platform default charset, while the IV uses UTF-8
     * explicitly; for ASCII text both give the same bytes.
     */
    private static SecretKeySpec getSecretKeySpec() {
        return new SecretKeySpec(AES_PRIVITE_KEY.getBytes(), "AES");
    }

    /**
     * Joins the Cert's private key, encryption key and pin with the device id and URL as key=value
     * pairs separated by &. A null field appears as "null", and a null cert throws
     * NullPointerException.
     */
    private static String getErrorInfo(Context context, Cert cert) {
        String privateKey = cert.getPrivateKey();
        String encryptKey = cert.getEncryptKey();
        String pin = cert.getPin();
        String deviceId = CommonUtil.getDeviceId(context);
        String ucmUrl = SafeEngineUtil.getUcmUrl(context);
        String info = "";
        info = "priKey=" + privateKey + "&";
        info = info + "enKey=" + encryptKey + "&";
        info = info + "pin=" + pin + "&";
        info = info + "deviceId=" + deviceId + "&";
        info = info + "ucmUrl=" + ucmUrl;
        return info;
    }
}
