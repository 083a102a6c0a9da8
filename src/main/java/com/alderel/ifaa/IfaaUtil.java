/*
 * Checks which of fingerprint and face the device supports and has enrolled, and runs biometric
 * registration, authentication and deregistration through a biometric SDK and a server; it also
 * wraps a separate living-detection SDK. Each of reg, auth and unreg rebuilds the shared
 * ifaaBaseInfo with initIfaa, runs the SDK's local init step, posts that step's message with appId
 * to the server path /id_wallet/login/ifaa, and passes the reply's result.ifaaInfo back to the
 * SDK. reg and auth need a second server round trip before their finish step. Results reach the
 * caller through IFaaCallBack on the UI thread as an IfaaResultBean whose code is 0 on success.
 * The living-detection methods share a static manager and a static init flag.
 */
package com.alderel.ifaa;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.valmeza.etas.ETASManager;
import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaBaseInfo.IFAAAuthTypeEnum;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.IfaaCommon.IFAAErrorCodeEnum;
import com.valmeza.etas.biz.EtasAuthentication;
import com.valmeza.etas.biz.EtasAuthenticatorCallback;
import com.valmeza.etas.biz.EtasDeregister;
import com.valmeza.etas.biz.EtasRegister;
import com.valmeza.etas.biz.EtasStatus;
import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.EsCryptKeyType;
import com.valmeza.livingdetection.bean.EsLDTInitConfig;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.intention.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.util.AppExecutors;
import com.alderel.ifaa.utils.EtasExcecuteObservable;
import com.alderel.ifaa.utils.IFaaCallBack;
import com.alderel.ifaa.utils.IfaaResultBean;
import com.alderel.ifaa.utils.LivingInitCallBack;
import com.alderel.ifaa.utils.LivingInitResultBean;
import com.alderel.ifaa.utils.LocalManagerUtil;
import com.alderel.ifaa.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class IfaaUtil {
    /**
     * Sent as the second argument of every excecute call in this class; being public static, it
     * can be set once before any request is made.
     */
    public static String appId = "YOUR_APP_ID";
    /**
     * Holds the lazily created shared instance. Note that ifaaBaseInfo lives on the instance, so
     * every caller of getInstance shares and overwrites the same info.
     */
    private static IfaaUtil ifaaUtil;

    /**
     * Creates the instance on first use. The class declares no constructor, so new IfaaUtil() is
     * also possible and gives an instance with its own ifaaBaseInfo.
     */
    public static IfaaUtil getInstance() {
        if (ifaaUtil == null) {
            synchronized (IfaaUtil.class) {
                if (ifaaUtil == null) {
                    ifaaUtil = new IfaaUtil();
                }
            }
        }
        return ifaaUtil;
    }

    /**
     * Type codes: "0" and "2" mean fingerprint and "1" and "3" mean face. reg, auth and unreg
     * treat any other string as fingerprint, while hasLoginFingerOrFace treats anything but "0" as
     * face. The type is also passed to the SDK as the transaction type.
     */
    private static String TYPE_CERT_LOGIN_FINGER = "0";
    private static String TYPE_CERT_LOGIN_FACE = "1";
    private static String TYPE_ACCOUNT_LOGIN_FINGER = "2";
    private static String TYPE_ACCOUNT_LOGIN_FACE = "3";

    //检查ifaa验证类型
    public String[] checkSupportIfaa(Activity activity) {
        // Returns three strings. Slot 0 is the fingerprint state and slot 1 the face state, each
        // "0" for unsupported, "1" for supported and enrolled, and "2" for supported but not
        // enrolled. Slot 2 is a Chinese message describing the outcome.
        String biometryType[] = new String[3];
        List<IFAAAuthTypeEnum> list = ETASManager.getSupportBIOTypes(activity);
        // With no supported type, both states are "0" and slot 2 says neither fingerprint nor face
        // is supported.
        if (list.size() == 0) {
            biometryType[0] = "0";
            biometryType[1] = "0";
            biometryType[2] = "不支持指纹和人脸";
        } else {
            boolean isFinger = false, isFace = false;
            for (IFAAAuthTypeEnum type : list) {
                if (type == IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                    isFinger = true;
                }
                if (type == IFAAAuthTypeEnum.AUTHTYPE_FACE) {
                    isFace = true;
                }
            }
            // Slot 2 is overwritten in order, first by the fingerprint branch and then by the face
            // branch, so the face message wins unless the two checks below apply. For example,
            // with fingerprint at "1" and face at "2", slot 2 ends with the face not-enrolled
            // text.
            biometryType[2] = "支持指纹或人脸";
            if (isFinger) {
                biometryType[0] = "1";
                biometryType[2] = "支持指纹";
                // hasLoginFingerOrFace calls initIfaa, so this check replaces this.ifaaBaseInfo as
                // a side effect.
                if (!hasLoginFingerOrFace(activity, TYPE_CERT_LOGIN_FINGER)) {
                    biometryType[0] = "2";
                    biometryType[2] = "没有录入指纹";
                }

            } else {
                biometryType[0] = "0";
            }
            if (isFace) {
                biometryType[1] = "1";
                biometryType[2] = "支持人脸";
                if (!hasLoginFingerOrFace(activity, TYPE_CERT_LOGIN_FACE)) {
                    biometryType[1] = "2";
                    biometryType[2] = "没有录入人脸";
                }

            } else {
                biometryType[1] = "0";
            }
            // Only when both states are equal does slot 2 get a combined message. Mixed states
            // keep the last single message.
            if (biometryType[0].equals("1") && biometryType[1].equals("1"))
                biometryType[2] = "支持指纹和人脸";
            if (biometryType[0].equals("2") && biometryType[1].equals("2"))
                biometryType[2] = "没有录入指纹和人脸";

        }
        return biometryType;
    }

    /**
     * Rewritten by every initIfaa call. Callers copy it into a local right after initIfaa, and
     * their async steps use that copy, so a later initIfaa does not change the info an earlier
     * flow is using.
     */
    private IfaaBaseInfo ifaaBaseInfo = null;

    /**
     * tokenId is used both as transaction payload and as user ID, and transactionId becomes the
     * SDK transaction ID. Later SDK objects are built from the info set up here.
     */
    public void initIfaa(Context context, IFAAAuthTypeEnum authType, String tokenId, String transactionId, String type) {
        ifaaBaseInfo = new IfaaBaseInfo(context);
        ifaaBaseInfo.setAuthType(authType);
        ifaaBaseInfo.setTransactionID(transactionId);
        ifaaBaseInfo.setTransactionPayload(tokenId);
        ifaaBaseInfo.setTransactionType(type);
        ifaaBaseInfo.setUserID(tokenId);
        // Only CN, FT and EN set the default auth UI, with the app label as title and a localized
        // password button text. Any other language leaves usingDefaultAuthUI uncalled.
        LocalManagerUtil.LanguageEnum language = LocalManagerUtil.getSysLanguage();
        String name = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        if (LocalManagerUtil.LanguageEnum.CN == language) {
            ifaaBaseInfo.usingDefaultAuthUI(name, "输入密码");
        } else if (LocalManagerUtil.LanguageEnum.FT == language) {
            ifaaBaseInfo.usingDefaultAuthUI(name, "輸入密碼");
        } else if (LocalManagerUtil.LanguageEnum.EN == language) {
            ifaaBaseInfo.usingDefaultAuthUI(name, "Enter password");
        }
        // Every server request in this class uses this URL as its base, with /id_wallet/login/ifaa
        // appended.
        ifaaBaseInfo.setUrl(Utils.getIfaaUrl(context));
    }

    // 查询ifaa注册状态
    private void checkIfaaStatus(IfaaBaseInfo ifaaBaseInfo) {
        // STATUS_REGISTERED needs no further action. SUCCESS means the device is not registered
        // and starts a server round trip whose reply is checked against local state. Any other
        // code does nothing.
        EtasStatus etasStatus = new EtasStatus(ifaaBaseInfo);
        EtasResult initResult = etasStatus.checkStatusInit();
        if (initResult.getCode() == IFAAErrorCodeEnum.STATUS_REGISTERED) {
            // 已注册
        } else if (initResult.getCode() == IFAAErrorCodeEnum.SUCCESS) {
            // 未注册
            EtasExcecuteObservable execute = new EtasExcecuteObservable(ifaaBaseInfo.getUrl() + "/id_wallet/login/ifaa");
            // The request runs on an IO thread and its reply is handled on the main thread.
            execute.excecute(initResult.getMsg(), appId).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
                @Override
                public void onCompleted() {

                }

                // Both onCompleted and onError are empty, so a failed request produces no visible
                // result.
                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(String s) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        String data = jsonObject.getJSONObject("result").optString("ifaaInfo");
                        // The reply's result.ifaaInfo is parsed by the SDK. Only a SUCCESS parse
                        // leads to checkLocalStatus, and that call's result is not used.
                        EtasResult parseResult = etasStatus.parseResult(data);
                        if (parseResult.getCode() == IFAAErrorCodeEnum.SUCCESS) {
                            // 比对app侧与服务器端的注册状态
                            etasStatus.checkLocalStatus(parseResult.getMsg());
                        }
                    } catch (JSONException e) {
                        // RxJava 1 wraps the subscriber passed to subscribe, so an exception
                        // thrown from onNext is routed to onError, which is empty here.
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }


    // 查询是否录入过指纹或人脸
    private boolean hasLoginFingerOrFace(Context appContext, String type) {
        // Probes enrollment by running a registration init. Type "0" maps to fingerprint and every
        // other value to face.
        IFAAAuthTypeEnum typeEnum;
        if (type.equals(TYPE_CERT_LOGIN_FINGER)) {
            typeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
        } else {
            typeEnum = IFAAAuthTypeEnum.AUTHTYPE_FACE;
        }
        // Uses a fixed token string and a fresh random transaction ID. Like every initIfaa call,
        // this replaces the shared ifaaBaseInfo.
        initIfaa(appContext, typeEnum, "11111111", UUID.randomUUID().toString(), type);
        IfaaBaseInfo ifaaBaseInfo = this.ifaaBaseInfo;
        EtasRegister etasRegister = new EtasRegister(ifaaBaseInfo);
        EtasResult initResult = etasRegister.regInit();
        // SUCCESS means the biometric is enrolled. STATUS_NOT_ENROLLED and every other error code
        // both return false, so checkSupportIfaa reports any init failure as "not enrolled" (state
        // "2").
        if (initResult.getCode() == IFAAErrorCodeEnum.SUCCESS) {
            return true;
        } else if (initResult.getCode() == IFAAErrorCodeEnum.STATUS_NOT_ENROLLED) {
            //没有录入指纹或人脸
            return false;
        } else {
            //其他错误
            return false;
        }
    }

    /**
     * Keys of the server reply JSON: the SDK payload is at result.ifaaInfo and, after
     * authentication, the token is at result.accessToken.
     */
    private final String RETURN_RESULT = "result";
    private final String RETURN_IFAAINFO = "ifaaInfo";
    private final String RETURN_ACCESSTOKEN = "accessToken";

    public void reg(Activity activity, String type, String tokenId, String sign_id, IFaaCallBack iFaaCallBack) {
        IFAAAuthTypeEnum typeEnum;
        // Cert and account codes map to the same biometric. Unknown types fall back to
        // fingerprint.
        if (type.equals(TYPE_CERT_LOGIN_FINGER) || type.equals(TYPE_ACCOUNT_LOGIN_FINGER)) {
            typeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
        } else if (type.equals(TYPE_CERT_LOGIN_FACE) || type.equals(TYPE_ACCOUNT_LOGIN_FACE)) {
            typeEnum = IFAAAuthTypeEnum.AUTHTYPE_FACE;
        } else {
            typeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
        }
        // A null or empty sign_id is replaced by a random UUID, which becomes the transaction ID.
        if (TextUtils.isEmpty(sign_id)) {
            sign_id = UUID.randomUUID().toString();
        }
        initIfaa(activity, typeEnum, tokenId, sign_id, type);
        // Taken as a local so the lambdas below keep this call's info even if another call
        // rewrites the field.
        IfaaBaseInfo ifaaBaseInfo = this.ifaaBaseInfo;
        EtasRegister etasRegister = new EtasRegister(ifaaBaseInfo);
        EtasResult initResult = etasRegister.regInit();
        if (initResult.getCode() == IFAAErrorCodeEnum.SUCCESS) {
            // 成功，将initResult.getMsg转发到服务器
            EtasExcecuteObservable execute = new EtasExcecuteObservable(ifaaBaseInfo.getUrl() + "/id_wallet/login/ifaa");
            // Registration needs two server round trips. regInit's message goes out first; the
            // reply's ifaaInfo feeds register; register's message goes out second; and that
            // reply's ifaaInfo feeds regFinish.
            execute.excecute(initResult.getMsg(), appId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<String, Observable<String>>() {
                        @Override
                        public Observable<String> call(final String s) {
                            // Turns register's callback into an Observable. onResult emits either
                            // the message or an error, and this inner Observable never calls
                            // onCompleted, so the final subscriber gets onNext or onError but not
                            // onCompleted.
                            return Observable.create(new Observable.OnSubscribe<String>() {
                                @Override
                                public void call(final Subscriber<? super String> subscriber) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(s);
                                        // getJSONObject throws if "result" is missing, while
                                        // optString yields an empty string if "ifaaInfo" is
                                        // missing.
                                        String data = jsonObject.getJSONObject(RETURN_RESULT).optString(RETURN_IFAAINFO);
                                        etasRegister.register(data, new EtasAuthenticatorCallback() {
                                            @Override
                                            public void onResult(EtasResult etasResult) {
                                                // Any non-SUCCESS result becomes an error carrying
                                                // the SDK message. That error reaches the final
                                                // onError, which reports code -1.
                                                if (etasResult.getCode() != IFAAErrorCodeEnum.SUCCESS) {
                                                    subscriber.onError(new Exception(etasResult.getMsg()));
                                                } else {
                                                    subscriber.onNext(etasResult.getMsg());
                                                }
                                            }

                                            @Override
                                            public void onStatus(IfaaCommon.AuthStatusCode code) {

                                            }
                                        });
                                    } catch (JSONException e) {
                                        // Thrown while the inner Observable is being subscribed.
                                        // RxJava routes this to the downstream error path, which
                                        // ends in onError below.
                                        throw new RuntimeException(e);
                                    }
                                }
                            });
                        }
                    })
                    .flatMap(new Func1<String, Observable<String>>() {
                        @Override
                        public Observable<String> call(String s) {
                            // The second round trip sends register's output message. Its reply
                            // carries the ifaaInfo needed by regFinish.
                            EtasExcecuteObservable execute = new EtasExcecuteObservable(ifaaBaseInfo.getUrl() + "/id_wallet/login/ifaa");
                            return execute.excecute(s, appId);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(final Throwable e) {
                            // Every failure in the chain, whether from the network, the SDK or
                            // JSON, passes through here. The SDK is told the flow is complete
                            // before the caller gets code -1 with the exception message.
                            etasRegister.sendAuthStatusCodeComplete();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    iFaaCallBack.result(new IfaaResultBean(-1, e.getMessage(), ""));
                                }
                            });
                        }

                        @Override
                        public void onNext(String s) {
                            try {
                                // A JSONException here is thrown from onNext and routed by RxJava
                                // to onError above, which reports -1.
                                JSONObject jsonObject = new JSONObject(s);
                                String data = jsonObject.getJSONObject(RETURN_RESULT).optString(RETURN_IFAAINFO);
                                // regFinish consumes the second reply's ifaaInfo. Its code decides
                                // whether the caller sees 0 with the registration-success text, or
                                // the SDK's numeric code and message.
                                EtasResult finishResult = etasRegister.regFinish(data);
                                if (finishResult.getCode() == IFAAErrorCodeEnum.SUCCESS) {
                                    // 成功
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            iFaaCallBack.result(new IfaaResultBean(0, "注册成功", ""));
                                        }
                                    });
                                } else {
                                    // 失败
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The SDK's error enum value is passed as the result
                                            // code, so callers see codes other than 0 and -1 only
                                            // from this finish step.
                                            iFaaCallBack.result(new IfaaResultBean(finishResult.getCode().getValue(), finishResult.getMsg(), ""));
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
        } else {
            // 返回错误信息
            if (initResult.getCode() == IFAAErrorCodeEnum.STATUS_NOT_ENROLLED) {
                // 没有录入指纹或人脸
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (type.equals(TYPE_CERT_LOGIN_FINGER) || type.equals(TYPE_ACCOUNT_LOGIN_FINGER)) {
                            iFaaCallBack.result(new IfaaResultBean(-1, "没有录入指纹", ""));
                        } else {
                            iFaaCallBack.result(new IfaaResultBean(-1, "没有录入人脸", ""));
                        }
                    }
                });
            } else {
                // Any other failed init is reported with the SDK's message, as unreg does.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iFaaCallBack.result(new IfaaResultBean(-1, initResult.getMsg(), ""));
                    }
                });
            }
        }
    }

    /**
     * Follows the same two-round-trip pattern as reg. authInit's message is sent; the reply's
     * ifaaInfo is passed to auth; auth's message is sent; and that reply's ifaaInfo and
     * accessToken feed authFinish and the success result.
     */
    public void auth(Activity activity, final String type, String tokenId, final String sign_id, final IFaaCallBack iFaaCallBack) {
        IFAAAuthTypeEnum typeEnum;
        if (type.equals(TYPE_CERT_LOGIN_FINGER) || type.equals(TYPE_ACCOUNT_LOGIN_FINGER)) {
            typeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
        } else if (type.equals(TYPE_CERT_LOGIN_FACE) || type.equals(TYPE_ACCOUNT_LOGIN_FACE)) {
            typeEnum = IFAAAuthTypeEnum.AUTHTYPE_FACE;
        } else {
            typeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
        }
        // sign_id is final, so the substitute UUID for an empty value goes into a separate
        // variable used as the transaction ID.
        String sign_id1 = sign_id;
        if (TextUtils.isEmpty(sign_id)) {
            sign_id1 = UUID.randomUUID().toString();
        }
        initIfaa(activity, typeEnum, tokenId, sign_id1, type);
        // Taken as a final local before the async chain so every step below uses this call's info.
        final IfaaBaseInfo ifaaBaseInfo = this.ifaaBaseInfo;
        final EtasAuthentication etasAuthentication = new EtasAuthentication(ifaaBaseInfo);
        EtasResult initResult = etasAuthentication.authInit();
        if (initResult.getCode() == IFAAErrorCodeEnum.SUCCESS) {
            // 成功，将initResult.getMsg转发到服务器，取回token
            EtasExcecuteObservable execute = new EtasExcecuteObservable(ifaaBaseInfo.getUrl() + "/id_wallet/login/ifaa");
            execute.excecute(initResult.getMsg(), appId).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<String, Observable<String>>() {
                        @Override
                        public Observable<String> call(final String s) {
                            return Observable.create(new Observable.OnSubscribe<String>() {
                                @Override
                                public void call(final Subscriber<? super String> subscriber) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(s);
                                        String data = jsonObject.getJSONObject(RETURN_RESULT).optString(RETURN_IFAAINFO);
                                        //使用服务器返回的token去作认证
                                        etasAuthentication.auth(data, new EtasAuthenticatorCallback() {
                                            @Override
                                            public void onResult(EtasResult etasResult) {
                                                // If the SDK passes null, neither onNext nor onError
                                                // is called, and the caller receives no result.
                                                if (etasResult != null) {
                                                    if (etasResult.getCode() != IFAAErrorCodeEnum.SUCCESS) {
                                                        String text = etasResult.getMsg();
                                                        // For this error code, the SDK message is checked
                                                        // with checkLocalStatus. STATUS_DELETED selects the
                                                        // text saying the registered finger was deleted and
                                                        // the user must deregister and register again; any
                                                        // other status selects the text asking for the
                                                        // registered finger.
                                                        if (etasResult.getCode() == IFAAErrorCodeEnum.CLIENT_ERROR_MULTI_FP_NOT_SUPPORT) {
                                                            EtasStatus etasStatus = new EtasStatus(ifaaBaseInfo);
                                                            EtasResult statusResult = etasStatus.checkLocalStatus(etasResult.getMsg());
                                                            if (statusResult.getCode() == IFAAErrorCodeEnum.STATUS_DELETED) {
                                                                text = "此手机不支持多指位，并且注册的那个指位已经被删除，需要注销后在注册方能使用";
                                                            } else {
                                                                text = "此手机不支持多指位，请用注册的那根手指进行操作";
                                                            }
                                                        }
                                                        // The chosen text becomes the exception message that
                                                        // onError passes to the caller with code -1.
                                                        subscriber.onError(new Exception(text));
                                                    } else {
                                                        subscriber.onNext(etasResult.getMsg());
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onStatus(IfaaCommon.AuthStatusCode code) {

                                            }
                                        });
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            });
                        }
                    })
                    .flatMap(new Func1<String, Observable<String>>() {
                        @Override
                        public Observable<String> call(String s) {
                            // token返回给服务器，取回命令base64字串
                            EtasExcecuteObservable execute = new EtasExcecuteObservable(ifaaBaseInfo.getUrl() + "/id_wallet/login/ifaa");
                            // The reply to this request must contain result.ifaaInfo for
                            // authFinish and may contain result.accessToken.
                            return execute.excecute(s, appId);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(final Throwable e) {
                            // Every failure in the chain ends here. The SDK is told the flow is
                            // complete, then the caller gets -1 with the exception message, which
                            // may be the multi-finger text chosen above.
                            etasAuthentication.sendAuthStatusCodeComplete();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    iFaaCallBack.result(new IfaaResultBean(-1, e.getMessage(), ""));
                                }
                            });
                        }

                        @Override
                        public void onNext(String s) {
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                String data = jsonObject.getJSONObject(RETURN_RESULT).optString(RETURN_IFAAINFO);
                                // optString gives an empty string when accessToken is absent, so a
                                // success result can carry an empty access token.
                                final String accessToken = jsonObject.getJSONObject(RETURN_RESULT).optString(RETURN_ACCESSTOKEN);
                                // authFinish consumes the same ifaaInfo string that is parsed
                                // below for the token.
                                EtasResult finishResult = etasAuthentication.authFinish(data);
                                if (finishResult.getCode() == IFAAErrorCodeEnum.SUCCESS) {
                                    // 成功
                                    final String finalToken;
                                    try {
                                        JSONObject jsonObject1 = new JSONObject(data);
                                        // data is expected to look like {"ifaa":{"token":...}}. A
                                        // missing "ifaa" object or a parse failure falls into the
                                        // catch, which still reports success, but with an empty
                                        // token.
                                        finalToken = jsonObject1.getJSONObject("ifaa").optString("token");
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The four-argument bean adds the access token.
                                                // Error results use the three-argument form and
                                                // carry no access token.
                                                iFaaCallBack.result(new IfaaResultBean(0, "认证成功", finalToken, accessToken));
                                            }
                                        });
                                    } catch (Exception e) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                iFaaCallBack.result(new IfaaResultBean(0, "认证成功", "", accessToken));
                                            }
                                        });
                                    }
                                } else {
                                    // 显示错误信息
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A failed finish reports the SDK's enum value and
                                            // message, as in reg.
                                            iFaaCallBack.result(new IfaaResultBean(finishResult.getCode().getValue(), finishResult.getMsg(), ""));
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                // Rethrown from onNext. RxJava routes it to onError above, so a
                                // malformed reply is reported as -1.
                                throw new RuntimeException(e);
                            }

                        }
                    });
        } else {
            // As in reg, STATUS_NOT_ENROLLED is answered locally with a fingerprint or face
            // message chosen only by type.
            if (initResult.getCode() == IFAAErrorCodeEnum.STATUS_NOT_ENROLLED) {
                // 没有录入指纹或人脸
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (type.equals(TYPE_CERT_LOGIN_FINGER) || type.equals(TYPE_ACCOUNT_LOGIN_FINGER)) {
                            iFaaCallBack.result(new IfaaResultBean(-1, "没有录入指纹", ""));
                        } else {
                            iFaaCallBack.result(new IfaaResultBean(-1, "没有录入人脸", ""));
                        }
                    }
                });
            } else {
                // Any other failed init is reported with the SDK's message, as unreg does.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iFaaCallBack.result(new IfaaResultBean(-1, initResult.getMsg(), ""));
                    }
                });
            }
        }
    }

    /**
     * Deregistration needs only one server round trip: deregInit, send its message, then pass the
     * reply's result.ifaaInfo to dereg, whose result is reported directly. As in reg and auth,
     * every failed init is reported with the SDK message.
     */
    public void unreg(Activity activity, String type, String tokenId, String sign_id, IFaaCallBack iFaaCallBack) {
        // Uses the same type-to-biometric mapping and the same empty-sign_id substitution as reg
        // and auth.
        IFAAAuthTypeEnum typeEnum;
        if (type.equals(TYPE_CERT_LOGIN_FINGER) || type.equals(TYPE_ACCOUNT_LOGIN_FINGER)) {
            typeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
        } else if (type.equals(TYPE_CERT_LOGIN_FACE) || type.equals(TYPE_ACCOUNT_LOGIN_FACE)) {
            typeEnum = IFAAAuthTypeEnum.AUTHTYPE_FACE;
        } else {
            typeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
        }
        String sign_id1 = sign_id;
        if (TextUtils.isEmpty(sign_id)) {
            sign_id1 = UUID.randomUUID().toString();
        }
        initIfaa(activity, typeEnum, tokenId, sign_id1, type);
        // Final locals let the async observer below use this call's info and deregister object.
        final IfaaBaseInfo ifaaBaseInfo = this.ifaaBaseInfo;
        final EtasDeregister ifaaDeregister = new EtasDeregister(ifaaBaseInfo);
        final EtasResult initResult = ifaaDeregister.deregInit();
        if (initResult.getCode() == IFAAErrorCodeEnum.SUCCESS) {
            // 成功
            EtasExcecuteObservable execute = new EtasExcecuteObservable(ifaaBaseInfo.getUrl() + "/id_wallet/login/ifaa");
            execute.excecute(initResult.getMsg(), appId).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<String>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(final Throwable e) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    iFaaCallBack.result(new IfaaResultBean(-1, e.getMessage(), ""));
                                }
                            });
                        }

                        @Override
                        public void onNext(String s) {
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                // Uses the literal key "result", which matches RETURN_RESULT.
                                String data = jsonObject.getJSONObject("result").optString(RETURN_IFAAINFO);
                                // The result arrives through the SDK callback, possibly on another
                                // thread, so each outcome is posted with runOnUiThread.
                                ifaaDeregister.dereg(data, new EtasAuthenticatorCallback() {
                                    @Override
                                    public void onResult(final EtasResult etasResult) {
                                        if (etasResult.getCode() == IFAAErrorCodeEnum.SUCCESS) {
                                            // 成功
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    iFaaCallBack.result(new IfaaResultBean(0, "注销成功", ""));
                                                }
                                            });
                                        } else {
                                            // 失败
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A failed dereg reports the SDK's enum value and
                                                    // message, matching the finish steps of reg and
                                                    // auth.
                                                    iFaaCallBack.result(new IfaaResultBean(etasResult.getCode().getValue(), etasResult.getMsg(), ""));
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onStatus(IfaaCommon.AuthStatusCode code) {
                                    }
                                });
                            } catch (JSONException e) {
                                // RxJava 1 wraps an Observer passed to subscribe in a safe
                                // subscriber, so this exception reaches onError and is reported as
                                // -1.
                                throw new RuntimeException(e);
                            }

                        }
                    });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iFaaCallBack.result(new IfaaResultBean(-1, initResult.getMsg(), ""));
                }
            });
        }
    }

    /**
     * Shared by every instance. It is created by whichever of initLivingDetection or
     * livingDetection runs first, using that call's Activity; later Activities do not replace it.
     */
    public static EsLivingDetectionManager manager;
    /**
     * Makes sure the SDK's global Init runs only once per process, on the first
     * initLivingDetection call.
     */
    public static boolean initES = false;

    /**
     * Returns {"0", data} when verifyInit succeeds and {"-1", message} otherwise. Along the way it
     * sets four static SDK flags and builds a config from configType with the SH_CA key type.
     */
    public String[] initLivingDetection(Activity activity, int configType) {
        if (!initES) {
            // app初始化调用
            EsLivingDetectionManager.Init();
            initES = true;
        }
        if (manager == null) {
            // 业务接口初始化
            manager = new EsLivingDetectionManager(activity);
        }
//        设置开启录像
        EsLivingDetectionManager.s_isOpenVideoRecorder = true;
//        设置不自动上传
        EsLivingDetectionManager.s_isAutoUploadVerifyMsg = false;
//        设置保留下次录像，就是不自动删除
        EsLivingDetectionManager.s_isDeleteVideoInNextAuth = false;
//          不使用严格模式
        EsLivingDetectionManager.s_isUseStrictMode = false;
        EsLDTInitConfig config = new EsLDTInitConfig(configType);
        config.setKeyType(EsCryptKeyType.SH_CA);
        // verifyInit runs on the caller's thread, and its code alone decides which array is
        // returned.
        EsLivingDetectResult result = manager.verifyInit(config);
        if (EsLivingDetectErrorCode.ELD_SUCCESS == result.getCode()) {
            return new String[]{"0", result.getData()};//初始化成功
        } else {
            return new String[]{"-1", result.getMsg()};//初始化失败
        }
    }

    public void livingDetection(final Activity activity, final String token, final LivingInitCallBack callBack) {
        // Creates the manager if needed but does not call Init, set the static flags or run
        // verifyInit; those happen only in initLivingDetection.
        if (manager == null) {
            manager = new EsLivingDetectionManager(activity);
        }
        // startLivingDetect is started on the SDK's network IO executor. The result is posted to
        // the UI thread before callBack sees it.
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                manager.startLivingDetect(token, new EsLivingDetectCallback() {
                    @Override
                    public void onFinish(final EsLivingDetectResult esLivingDetectResult) {
                        //接口返回，务必判断回调中的 code，判断认证结果
                        if (esLivingDetectResult.getCode() == EsLivingDetectErrorCode.ELD_SUCCESS) {
                            //认证成功
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On success the callback gets "0" with the SDK data, and on
                                    // failure "-1" with the SDK message.
                                    callBack.authResult(new LivingInitResultBean("0", esLivingDetectResult.getData()));
                                }
                            });
                        } else {
                            //认证失败
                            // 不要在接口回调中（网络异步线程）直接 toast 或 AlertDialog.show()，切换到主线程处理
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callBack.authResult(new LivingInitResultBean("-1", esLivingDetectResult.getMsg()));
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    public File getVideoFile(String filePath) {
        // manager is null until initLivingDetection or livingDetection has run, so calling this
        // earlier throws NullPointerException.
        return manager.getVideoFile(filePath);
    }
}
