/* Stand-in for the IFAA SDK (device biometrics; not served): only the members IfaaUtil and
   AppWebActivity call. The device is described by two system properties, each a comma list of
   "fingerprint" and "face": ifaa.supported (what the device has) and ifaa.enrolled (what the user
   has enrolled); a matched finger or face is assumed whenever the type is enrolled. Messages are
   JSON; see biz/Authenticator for the protocol. */
package com.valmeza.etas.biz;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.valmeza.etas.ETASManager;
import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon.IFAAErrorCodeEnum;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * The device's authenticator: one EC P-256 key per user and biometric type, made at registration
 * and kept in the app's preferences. The protocol with the IFAA service, every message a JSON
 * object with "op":
 * - regInit {userId, authType, transactionId} -> service {op: regChallenge, challenge}
 * - register {userId, authType, challenge, publicKey (X.509, base64), signature} -> {op: registered}
 * - authInit {userId, authType, transactionId} -> {op: authChallenge, challenge}
 * - auth {userId, authType, challenge, signature} -> {"ifaa": {"token"}} (and an accessToken)
 * - deregInit {userId, authType} -> {op: deregistered}
 * The service answers {op: error, message} when it refuses; signatures are SHA256withECDSA over
 * the challenge's UTF-8 bytes.
 */
class Authenticator {

    private final IfaaBaseInfo info;

    Authenticator(IfaaBaseInfo info) {
        this.info = info;
    }

    private SharedPreferences keys() {
        return info.getContext().getSharedPreferences("ifaa_stand_in_keys", Context.MODE_PRIVATE);
    }

    private String keyName() {
        return info.getUserID() + "/" + authType();
    }

    String authType() {
        return info.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FACE ? "face" : "fingerprint";
    }

    boolean hasKey() {
        return keys().contains(keyName());
    }

    /** The first step of each flow: refused when the device lacks the biometric or it is not enrolled. */
    EtasResult init(String op) {
        if (!ETASManager.getSupportBIOTypes(info.getContext()).contains(info.getAuthType())) {
            return new EtasResult(IFAAErrorCodeEnum.CLIENT_ERROR, "本机不支持该生物识别");
        }
        if (!ETASManager.isEnrolled(info.getAuthType())) {
            return new EtasResult(IFAAErrorCodeEnum.STATUS_NOT_ENROLLED, "not enrolled");
        }
        return new EtasResult(IFAAErrorCodeEnum.SUCCESS, message(op).toString());
    }

    JSONObject message(String op) {
        try {
            JSONObject message = new JSONObject();
            message.put("op", op);
            message.put("userId", info.getUserID());
            message.put("authType", authType());
            message.put("transactionId", info.getTransactionID());
            return message;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The service's answer, or an error result when it refused or answered another step. */
    static JSONObject answer(String ifaaInfo, String op) throws IllegalArgumentException {
        try {
            JSONObject answer = new JSONObject(ifaaInfo);
            if ("error".equals(answer.optString("op"))) {
                throw new IllegalArgumentException(answer.optString("message"));
            }
            if (op != null && !op.equals(answer.optString("op"))) {
                throw new IllegalArgumentException("unexpected answer: " + ifaaInfo);
            }
            return answer;
        } catch (JSONException e) {
            throw new IllegalArgumentException("unreadable answer: " + ifaaInfo);
        }
    }

    /** One step of the device: signs the service's challenge, and answers it or the failure. */
    interface Step {
        EtasResult sign(String challenge) throws Exception;
    }

    static void respond(String ifaaInfo, String op, Step step, EtasAuthenticatorCallback callback) {
        EtasResult result;
        try {
            callback.onStatus(com.valmeza.etas.IfaaCommon.AuthStatusCode.STATUS_WAITING_FOR_INPUT);
            result = step.sign(answer(ifaaInfo, op).getString("challenge"));
        } catch (Exception e) {
            result = failure(e);
        }
        callback.onResult(result);
    }

    static EtasResult failure(Exception e) {
        return new EtasResult(IFAAErrorCodeEnum.CLIENT_ERROR, e.getMessage());
    }

    /** Makes the key pair, keeps the private key and answers the public key and the signature. */
    EtasResult register(String challenge) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        keys().edit().putString(keyName(), Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP)).commit();
        JSONObject message = message("register");
        message.put("challenge", challenge);
        message.put("publicKey", Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));
        message.put("signature", sign(pair.getPrivate(), challenge));
        return new EtasResult(IFAAErrorCodeEnum.SUCCESS, message.toString());
    }

    /** Signs the service's challenge with this user's key. */
    EtasResult auth(String challenge) throws Exception {
        if (!hasKey()) {
            return new EtasResult(IFAAErrorCodeEnum.CLIENT_ERROR, "本机未注册");
        }
        byte[] encoded = Base64.decode(keys().getString(keyName(), ""), Base64.NO_WRAP);
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        JSONObject message = message("auth");
        message.put("challenge", challenge);
        message.put("signature", sign(key, challenge));
        return new EtasResult(IFAAErrorCodeEnum.SUCCESS, message.toString());
    }

    void forget() {
        keys().edit().remove(keyName()).commit();
    }

    private static String sign(PrivateKey key, String challenge) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(challenge.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
