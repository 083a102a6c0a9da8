/*
 * Wraps the native scsk_android library for certificate inspection, digests, symmetric encryption,
 * signature and chain verification, and a one-call signing request. Most native entry points
 * return a JSON string with an int under code and a payload under data; each wrapper parses it,
 * passes any nonzero code to ScskErrorCase.scskErrorCode, and reads data only when the code is 0.
 * All members are static, so the library load in the static initializer runs before any wrapper
 * can reach native code.
 */
package com.alderel.scsk;

import org.json.JSONException;
import org.json.JSONObject;

public class AlderelSecKit {

    /**
     * Key names used in JSON requests and replies exchanged with the native layer; only some of
     * them appear in this class's own requests.
     */
    protected static final String K_UCM_JSON_NEWPIN = "newPin";
    protected static final String K_UCM_JSON_CONTAINERID = "containerID";
    protected static final String K_UCM_JSON_PIN = "pin";
    protected static final String K_UCM_JSON_RAW = "raw";
    protected static final String K_UCM_JSON_ASYMID = "asymid";
    protected static final String K_UCM_JSON_URL = "url";
    protected static final String K_UCM_JSON_SIGNDATA = "signData";
    protected static final String K_UCM_JSON_SIGN_HASH = "signHash";
    protected static final String K_UCM_JSON_CERTCHAIN = "certChain";
    protected static final String K_UCM_JSON_CERT = "cert";
    protected static final String K_UCM_JSON_CHKMODE = "chkMode";
    protected static final String K_UCM_JSON_ISNOTGMSSL = "devType";
    protected static final String K_UCM_JSON_SYMALGTYPE = "symAlgType";
    protected static final String K_UCM_JSON_PRIKEY = "prikey";
    protected static final String K_UCM_JSON_PRIKEYINFO = "prikeyinfo";
    protected static final String K_UCM_JSON_DN = "dn";
    protected static final String K_UCM_JSON_KEYPAIR = "keypair";
    protected static final String K_UCM_JSON_MODLEN = "modlen";
    protected static final String K_UCM_JSON_DEVICEID = "deviceID";
    protected static final String K_UCM_JSON_WRAPPERTYPE = "wrapperType";
    protected static final String K_UCM_JSON_SIGNMETHODID = "signMethodID";

    protected static final String K_UCM_JSON_ITEMNO = "itemNo";
    protected static final String K_UCM_JSON_OID = "oid";
    protected static final String K_C_CI_JSON_TYPE = "type";
    /**
     * code and data are read from every JSON reply; type selects the request kind in priScskCCi
     * calls.
     */
    protected static final String K_C_CI_JSON_CODE = "code";
    protected static final String K_C_CI_JSON_DATA = "data";
    static {

        // Runs once when the class is first initialized; if the library cannot be loaded, the call
        // throws and the class never becomes usable.
        System.loadLibrary("scsk_android");
    }

    private static native byte[] prib64tohex(String my_str);
    private static native String prihex2b64(byte[] my_str);
    /**
     * Generic request entry point: takes a JSON request string and returns a JSON reply string, as
     * fKeyDoSignature uses it.
     */
    private static native String priScskCCi(String my_object);
    private static native String priSCSK_C_GetCertInfoWithItemNo(byte[] certDer, int itemNo);
    private static native String priGetInfoWithCertByOID(byte[] certDer, String object);
    private static native String priDigestMessage(byte[] inData, int algorithmId);
    private static native String priDoSymEncrypt(byte[] inData, int algId , byte[] skey);
    private static native String priDoSymDecrypt(byte[] inData, int algId , byte[] skey);
    private static native int priSCSK_C_VerifyCertWithCertChain(byte[] certData , byte[] certChainData, int mode );
    private static native int priSCSK_C_VerifySignWithCert(byte[] certData, byte[] orignData,  byte[] signatureData , int signType);


    /**
     * Unlike the JSON wrappers, this native call returns a bare int, 0 on success; a nonzero value
     * goes to the error handler and is still returned if the handler returns normally.
     */
    public static int verifySignWithCert(byte[] certData, byte[] orignData,  byte[] signatureData, int signType) throws ScskResultException {
        int ret = priSCSK_C_VerifySignWithCert(certData,orignData,signatureData,signType);
        if(ret != 0){
            ScskErrorCase.scskErrorCode(ret);
        }
        return ret;
    }

    public static int verifyCertificateWithCertChain(byte[] certData , byte[] certChainData, EnumCertVerifyMode mode) throws ScskResultException {
        // Only mode.getValue() reaches native code; a null mode throws NullPointerException here,
        // before the native call.
        int ret = priSCSK_C_VerifyCertWithCertChain(certData,certChainData,mode.getValue());
        if(ret != 0){
            ScskErrorCase.scskErrorCode(ret);
        }
        return ret;
    }


    /**
     * Returns the native bytes as they come, with no JSON reply to parse and no result code to
     * check.
     */
    public static byte[] b64tohex(String str) throws JSONException, ScskResultException {
        return prib64tohex(str);
    }
    public static String hex2b64(byte[] hex) throws JSONException, ScskResultException {
        String data_json_str = prihex2b64(hex);
        JSONObject tempObject = new JSONObject(data_json_str);
        // A reply lacking code or data makes getInt or getString throw JSONException.
        int resultcode = tempObject.getInt(K_C_CI_JSON_CODE);
        if(resultcode != 0){
            ScskErrorCase.scskErrorCode(resultcode);
            // Reached only if scskErrorCode returns without throwing; the caller then gets null.
            return null;
        }
        return tempObject.getString(K_C_CI_JSON_DATA);
    }
    public static byte[] certExtensionByOidWithCert(byte[] cert, String oid) throws JSONException, ScskResultException {

        String jsonStr = priGetInfoWithCertByOID(cert,oid);
        JSONObject tempObject = new JSONObject(jsonStr);
        int resultcode = tempObject.getInt(K_C_CI_JSON_CODE);
        if(resultcode != 0){
            ScskErrorCase.scskErrorCode(resultcode);
            return null;
        }
        // The data string is turned into bytes with the platform default charset, not decoded;
        // certDetailWithCert and the symmetric wrappers do the same.
        return tempObject.getString(K_C_CI_JSON_DATA).getBytes();
    }


    public static byte[] certDetailWithCert(byte[] rawCert, EnumCertDetailNo itemNo) throws JSONException, ScskResultException {

        // itemNo.getValue() selects the certificate field the native lookup returns.
        String jsonStr = priSCSK_C_GetCertInfoWithItemNo(rawCert,itemNo.getValue());
        JSONObject tempObject = new JSONObject(jsonStr);
        int resultcode = tempObject.getInt(K_C_CI_JSON_CODE);
        if(resultcode != 0){
            ScskErrorCase.scskErrorCode(resultcode);
            return null;
        }
        return tempObject.getString(K_C_CI_JSON_DATA).getBytes();

   }


    public static byte[] digestWithRawData(byte[] rawData, EnumGmAlgorithmID algorithmID) throws JSONException, ScskResultException {

        String jsonStr = priDigestMessage(rawData,algorithmID.getValue());
        JSONObject tempObject = new JSONObject(jsonStr);
        int resultcode = tempObject.getInt(K_C_CI_JSON_CODE);
        if(resultcode != 0){
            ScskErrorCase.scskErrorCode(resultcode);
            return null;
        }
        // Unlike the other wrappers, the digest data goes through b64tohex rather than getBytes,
        // so callers get the bytes that conversion produces.
        return b64tohex(tempObject.getString(K_C_CI_JSON_DATA));

    }

    public static byte[] doSymEncrypt(byte[] rawData, int algorithmId, byte[] symetricKey ) throws JSONException, ScskResultException {

        // algorithmId is passed as a raw int with no enum check; the encrypt and decrypt wrappers
        // share the same JSON handling.
        String jsonStr = priDoSymEncrypt(rawData,algorithmId,symetricKey);
        JSONObject tempObject = new JSONObject(jsonStr);
        int resultcode = tempObject.getInt(K_C_CI_JSON_CODE);
        if(resultcode != 0){
            ScskErrorCase.scskErrorCode(resultcode);
            return null;
        }
        return tempObject.getString(K_C_CI_JSON_DATA).getBytes();

    }

    public static byte[] doSymDecrypt(byte[] rawData, int algorithmId, byte[] symetricKey ) throws JSONException, ScskResultException {

        String jsonStr = priDoSymDecrypt(rawData,algorithmId,symetricKey);
        JSONObject tempObject = new JSONObject(jsonStr);
        int resultcode = tempObject.getInt(K_C_CI_JSON_CODE);
        if(resultcode != 0){
            ScskErrorCase.scskErrorCode(resultcode);
            return null;
        }
        return tempObject.getString(K_C_CI_JSON_DATA).getBytes();

    }
    /**
     * Builds a type 701 request for priScskCCi that signs rawData with the given private key
     * string, and returns the reply code and, on success, its data in a new response object.
     */
    public static AlderelCryptoDeviceResponse fKeyDoSignature(byte[] rawData, EnumGmAlgorithmID enumGmAlgorithmID, String prikey) throws ScskResultException, JSONException {
        // Both values stay 0 for any digest other than SHA1 or SHA256, and that 0 is sent in the
        // request as is.
        int asymID = 0;

        int signMethodId = 0;


        AlderelCryptoDeviceResponse toRet = new AlderelCryptoDeviceResponse();

        // SHA1 and SHA256 select asymmetric id 1 and their matching sign method
        if((enumGmAlgorithmID == EnumGmAlgorithmID.SHA1) || (enumGmAlgorithmID == EnumGmAlgorithmID.SHA256))
        {
            // Worked case: SHA256 gives asymID 1 and signMethodId 65540, while SHA1 gives 1 and
            // 65538.
            asymID = 1;
            if(enumGmAlgorithmID == EnumGmAlgorithmID.SHA1){
                signMethodId = 65538;
            }else {
                signMethodId = 65540;
            }
        }
        JSONObject requsetObject = new JSONObject();
        requsetObject.put(K_C_CI_JSON_TYPE, 701);
        // rawData travels as the string hex2b64 produces; if that conversion reports an error, the
        // handler runs before any request is sent.
        requsetObject.put(K_UCM_JSON_RAW, hex2b64(rawData));
        requsetObject.put(K_UCM_JSON_PRIKEY, prikey);
        requsetObject.put(K_UCM_JSON_ASYMID, asymID);
        // wrapperType is always 1 in this request.
        requsetObject.put(K_UCM_JSON_WRAPPERTYPE, 1);
        requsetObject.put(K_UCM_JSON_SIGNMETHODID,signMethodId);
        String data_json_str = priScskCCi(requsetObject.toString());

        JSONObject tempObject = new JSONObject(data_json_str);
        // The code is kept in the response even when nonzero, so a caller can still inspect it if
        // the handler returns.
        toRet.code = tempObject.getInt(K_C_CI_JSON_CODE);
        if(toRet.code != 0){
            ScskErrorCase.scskErrorCode(toRet.code);
        }else {
            // data is assigned only on success and is left untouched here on failure.
            toRet.data = tempObject.getString(K_C_CI_JSON_DATA);
        }
        return toRet;
    }


}
