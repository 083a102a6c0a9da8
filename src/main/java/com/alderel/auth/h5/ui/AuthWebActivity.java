/*
 * Hosts a WebView that loads a page named by the launching Intent and answers JSON requests the
 * page sends through a JavaScript bridge registered as "androidJS". onCreate reads the extras,
 * attaches the client and the bridge, sets any cookies and then loads the page. Each request goes
 * through nativeMethod, which answers only while the current page (pageUrl, updated as each page
 * starts) passes CommonUtil.sameOrigin against URL, and then into dealJson, which branches on the
 * request's "action". Certificate, device and configuration actions return their JSON reply at
 * once. Face, Alipay, WeChat and liveness actions store the page's callback name and id in shared
 * fields and later run a script built by JsonUtil.callbackScript in the page.
 */
package com.alderel.auth.h5.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alderel.alipay.AliPayCallBack;
import com.alderel.alipay.AliPayUtil;
import com.alderel.alipay.CallBackBean;
import com.alderel.auth.h5.R;
import com.alderel.auth.h5.util.AuthCallBack;
import com.alderel.auth.h5.util.AuthFailBean;
import com.alderel.auth.h5.util.CaAuthUi;
import com.alderel.auth.h5.util.CommonConst;
import com.alderel.auth.h5.util.CommonUtil;
import com.alderel.auth.h5.util.JsonUtil;
import com.alderel.caauth.CaAuthSdk;
import com.alderel.caauth.CaCallBack;
import com.alderel.caauth.ResultBean;
import com.alderel.dao.Cert;
import com.alderel.ifaa.IfaaUtil;
import com.alderel.scsk.ScskResultException;
import com.alderel.util.CommonValue;
import com.alderel.util.SafeEngineUtil;
import com.alderel.util.SpUtil;
import com.alderel.wxpay.WxCallBack;
import com.alderel.wxpay.WxPayUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads its inputs from Intent extras: "url", "mode", "name", "idNumber", "phone" and "map". It
 * hands an authorization code and state back to its caller through setResult.
 */
public class AuthWebActivity extends Activity {

    /**
     * Cookie name/value pairs from the "map" extra; null when the extra is absent. setCookies
     * casts each entry to String keys and values.
     */
    HashMap map;

    WebView webView;

    private static final int CAPTURE_CODE = 0;

    /**
     * Name of the page's JavaScript function that receives an asynchronous result. Each
     * asynchronous action overwrites it, so only the latest request's callback is kept.
     */
    private String callBack = "";

    /**
     * Request id stored with callBack and put into every asynchronous result, so the page can
     * match a reply to its request.
     */
    private String callBackId = "";

    /**
     * Static, so a callback stored through the one-argument constructor or the setter on any
     * instance is visible to the instance the system creates and shows.
     */
    private static AuthCallBack authCallBack;


    /**
     * The system creates activities through this no-argument constructor; that instance gets
     * authCallBack only through the static field.
     */
    public AuthWebActivity(){}

    /**
     * Stores into the static field, not into per-instance state.
     */
    public AuthWebActivity(AuthCallBack authCallBack){
        this.authCallBack = authCallBack;
    }

    public AuthCallBack getAuthCallBack() {
        return authCallBack;
    }

    /**
     * Writes the shared static field, so the change applies to every instance.
     */
    public void setAuthCallBack(AuthCallBack authCallBack) {
        this.authCallBack = authCallBack;
    }

    /**
     * Created on first use by showProgress and set back to null by dismissProgress.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Chooses between CaAuthSdk.ENV_RELEASE (true) and ENV_TEST (false). It starts from the "mode"
     * extra (default false) and can be changed by an aliPayAuth request.
     */
    private boolean isRelease = false;

    /**
     * Start address and reference origin for the bridge check. It stays empty when the "url" extra
     * is missing or empty.
     */
    private String URL = "";
    // The main frame's address, kept as each page starts: only pages of URL's origin get the bridge.
    private volatile String pageUrl;

    /**
     * Returned to the page by getUserInfo. Each one stays an empty string when its extra is
     * missing or empty.
     */
    private String name = "", idNumber = "", phone = "";

    /**
     * The object registered on the page as androidJS, so the page calls it as
     * androidJS.nativeMethod(jsonString).
     */
    public class JsInteration {
        /**
         * WebView calls this on its own bridge thread, not the UI thread, and the page receives
         * the returned string as the call's value. A page whose address fails the origin check
         * gets a failure JSON reply and its data is never parsed.
         */
        @JavascriptInterface
        public String nativeMethod(String data) {
            if (!CommonUtil.sameOrigin(pageUrl, URL)) {
                return JsonUtil.getJsonFail("页面无权调用");
            }
            try {
                JSONObject jsonObject = new JSONObject(data);
                return dealJson(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only when the data is not a valid JSON object; the page then gets an empty
            // string rather than a failure JSON reply.
            return "";
        }

    }

    /**
     * The order of steps matters: the client and bridge are attached and the cookies stored before
     * loadUrl, so the first request already carries the cookies.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ca_auth_web);

        // A missing "mode" extra gives false, which selects the test environment for later SDK
        // calls.
        isRelease = getIntent().getBooleanExtra("mode", false);
        String url = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(url))
            URL = url;
        if (!TextUtils.isEmpty(getIntent().getStringExtra("name")))
            name = getIntent().getStringExtra("name");
        if (!TextUtils.isEmpty(getIntent().getStringExtra("idNumber")))
            idNumber = getIntent().getStringExtra("idNumber");
        if (!TextUtils.isEmpty(getIntent().getStringExtra("phone")))
            phone = getIntent().getStringExtra("phone");

        // Unchecked cast of the serialized extra; it is null when the caller sent no "map".
        map = (HashMap) getIntent().getSerializableExtra("map");

        initWebView();
        initWebViewSettings();
        // Cookies are stored for URL, so they only go with requests whose address CookieManager
        // matches against URL.
        if (map != null && map.size() > 0)
            setCookies(URL, map);
        // Seeds pageUrl before loading, so a bridge call made before the first onPageStarted is
        // checked against URL itself.
        pageUrl = URL;
        webView.loadUrl(URL);
    }

    /**
     * Turns each map entry into a "key=value" string; for example {"token": "abc"} becomes the
     * cookie "token=abc" on purl. The order of HashMap iteration does not matter because each
     * cookie is set separately.
     */
    private void setCookies(String purl, HashMap map) {
        Iterator iterator = map.entrySet().iterator();
        String url = purl;
        while (iterator.hasNext()) {
            // A key or value that is not a String fails with ClassCastException when getKey or
            // getValue is assigned, not at this cast.
            Map.Entry<String, String> next = (Map.Entry<String, String>) iterator.next();
            String key = next.getKey();
            String value = next.getValue();
            // One setCookie call takes one cookie, so each entry is set on its own.
            synCookies(url, key + "=" + value);
        }
    }

    /**
     * Makes sure cookies are accepted, stores one cookie string for the url and flushes it to
     * persistent storage. Any exception is swallowed, so the page still loads, just without that
     * cookie.
     */
    private void synCookies(String url, String cookies) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(url, cookies);//指定要修改的cookies
            cookieManager.flush();
        } catch (Exception e) {
        }
    }


    /**
     * Gives the WebView the custom client and exposes a new JsInteration under the name
     * "androidJS"; it must run before loadUrl for the first page to see the bridge.
     */
    private void initWebView() {
        webView = findViewById(R.id.webView);
        webView.setWebViewClient(client);
        webView.addJavascriptInterface(new JsInteration(), "androidJS");
    }

    /**
     * Keeps navigation inside this WebView and records the address of each page as it starts.
     */
    private WebViewClient client = new WebViewClient() {

        // http: and https: links load in this same WebView. Any other scheme is handed to the
        // system as an ACTION_VIEW Intent, and the link is always reported as handled.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // The prefix check is case-sensitive, so a link starting "HTTPS:" goes to the
                // ACTION_VIEW branch.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                    return true;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            } catch (Exception e) {
                // For example, startActivity throws when no app handles the scheme; returning
                // false then lets the WebView try to load the address itself.
                return false;
            }
        }

        // Keeps pageUrl current for nativeMethod's origin check; the field is volatile because the
        // bridge reads it from another thread.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        // The default WebViewClient handling cancels the load on any SSL error.
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    };

    /**
     * 人脸识别结果
     */
    private void faceAuthFinishResult(int errorCode, String msg) {
        // An errorCode of 0 gives a success reply carrying msg. Any other code gives a failure
        // reply with that same code, which goes to the page function named by callBack.
        String result;
        if (errorCode == 0)
            result = JsonUtil.getJsonSuccessWithoutDataWithCallBackId(msg, callBackId);
        else
            result = JsonUtil.getJsonFailWithCallBackIdAndCode(msg, callBackId, errorCode);
        String code = JsonUtil.callbackScript(callBack, result);
        // WebView requires evaluateJavascript on the UI thread, so callers of these result methods
        // must run there; the script's return value is ignored.
        webView.evaluateJavascript(code, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * errorCode is compared as a string, so success must arrive as exactly "0"; data is put into
     * the reply as the auth code. Any other code, for example "-1", becomes a failure with
     * JsonUtil.CODE_FAIL, and the original code is dropped. The aliPayAuth, aliPay and wxPay
     * results all come through here.
     */
    private void aliPayAuthResult(String errorCode, String msg, String data) {
        String result;
        if (errorCode.equals("0"))
            result = JsonUtil.getJsonSuccessWithoutDataWithCallBackIdAndAuthCode(msg, callBackId, data);
        else
            result = JsonUtil.getJsonFailWithCallBackIdAndCode(msg, callBackId, JsonUtil.CODE_FAIL);
        String code = JsonUtil.callbackScript(callBack, result);
        webView.evaluateJavascript(code, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * Same shape as aliPayAuthResult: "0" gives a success reply that includes mobileToken, and any
     * other code gives a failure with JsonUtil.CODE_FAIL.
     */
    private void localMobileAuthResult(String errorCode, String msg, String mobileToken) {
        String result;
        if (errorCode.equals("0"))
            result = JsonUtil.getJsonSuccessWithoutDataWithCallBackIdAndMobileToken(msg, callBackId, mobileToken);
        else
            result = JsonUtil.getJsonFailWithCallBackIdAndCode(msg, callBackId, JsonUtil.CODE_FAIL);
        String code = JsonUtil.callbackScript(callBack, result);
        webView.evaluateJavascript(code, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * Always sends a success reply, with data as its message, to the stored callback.
     */
    private void phoneResult(String data) {
        String result = JsonUtil.getJsonSuccessWithoutDataWithCallBackId(data, callBackId);
        String code = JsonUtil.callbackScript(callBack, result);
        webView.evaluateJavascript(code, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * A code of 0 gives a success reply with a fixed message and msg as the liveness data. Any
     * other code gives a failure that keeps the SDK's code.
     */
    private void livingResult(int errorCode, String msg) {
        String result;
        if (errorCode == 0)
            result = JsonUtil.getJsonSuccessWithCallBackIdLiving("活体识别成功", msg, callBackId);
        else
            result = JsonUtil.getJsonFailWithCallBackIdAndCode(msg, callBackId, errorCode);



        String code = JsonUtil.callbackScript(callBack, result);
        webView.evaluateJavascript(code, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * JavaScript must be on for the bridge and the page to work. LOAD_NO_CACHE loads every
     * resource from the network, and DOM storage lets the page use localStorage.
     */
    private void initWebViewSettings() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        // 1024 * 1024 * 5 = 5,242,880 bytes, a 5 MB cap.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 5);
    }

    /**
     * authCompletion sets authSuccess, and onDestroy reads it. An authFailure request reaches
     * authCallBack only when failQuit is true and authCallBack is non-null.
     */
    boolean authSuccess = false, failQuit = false;

    /**
     * Runs on the bridge thread and returns the JSON string the page receives. Validation failures
     * return at once, a request without "action" gets a failure reply, and an unmatched action
     * falls through with the empty string. Actions that start asynchronous work usually return ""
     * and report later through the stored callback.
     */
    private String dealJson(JSONObject json) {
        String result = "";
        if (json.has("action")) {
            // Action names are matched exactly and case-sensitively against the literals below.
            String type = json.optString("action");
            if (type.equals("back")) {
                //返回
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AuthWebActivity.this.finish();
                    }
                });
            } else if (type.equals("faceAuth")) {
                //人脸识别
                if (json.has("callback")) {
                    // The callback fields are overwritten as soon as "callback" is present, even
                    // if "params" or "urlString" turns out to be missing and nothing is started.
                    callBack = json.optString("callback");
                    callBackId = json.optString("callbackId");
                    if (json.has("params")) {
                        try {
                            JSONObject params = json.getJSONObject("params");
                            if (params.has("urlString")) {
                                callBack = json.optString("callback");
                                callBackId = json.optString("callbackId");

                                // Starts the face-authentication screen with the page-supplied
                                // address; this request itself gets an empty reply.
                                CaAuthUi.startAuthActivity(this, params.optString("urlString"));
                            }
                        } catch (JSONException e) {
                            return JsonUtil.getJsonFail(e.getMessage());
                        }
                    }
                } else {
                    // No "callback" means nothing is started; the user sees a toast and the page
                    // gets an empty reply.
                    CommonUtil.showToast(this, "无回调地址");
                }
            } else if (type.equals("aliPayAuth")) {
                //支付宝授权
                if (json.has("callback")) {
                    callBack = json.optString("callback");
                    callBackId = json.optString("callbackId");

                    if (json.has("params")) {
                        try {
                            JSONObject params = json.getJSONObject("params");
                            if (!params.has("state")) {
                                return JsonUtil.getJsonFail("状态为空");
                            }
                            String state = params.optString("state");
                            // "release": "1" selects the release environment and any other value
                            // selects test. When the key is absent, the current isRelease from the
                            // Intent or an earlier request stays in use.
                            if (params.has("release")) {
                                if (params.optString("release").equals("1"))
                                    isRelease = true;
                                else
                                    isRelease = false;
                            }

                            // The SDK's result is routed through aliPayAuthResult: code 0 passes
                            // its data as the auth code, and any other code is sent as a string
                            // and ends up as JsonUtil.CODE_FAIL.
                            CaAuthSdk.getInstance(!isRelease ? CaAuthSdk.ENV_TEST : CaAuthSdk.ENV_RELEASE).aliPayAuth(AuthWebActivity.this, state, new CaCallBack() {
                                @Override
                                public void caResult(ResultBean resultBean) {
                                    if (resultBean.getCode() == 0)
                                        aliPayAuthResult("0", resultBean.getMsg(), resultBean.getData());
                                    else
                                        aliPayAuthResult(resultBean.getCode() + "", resultBean.getMsg(), "");
                                }
                            });

                        } catch (JSONException e) {
                            return JsonUtil.getJsonFail(e.getMessage());
                        }
                    }
                } else {
                    CommonUtil.showToast(this, "无回调地址");
                }
            } else if (type.equals("authCompletion")) {
                //回调
                if (!json.has("params")) {
                    return result;
                }
                try {
                    JSONObject params = json.getJSONObject("params");
                    if (!params.has("code")) {
                        return JsonUtil.getJsonFail("状态码为空");
                    }
                    // "code" is required; "state" is optional and defaults to "" through temp.
                    final String finalCode = params.optString("code");
                    String temp = "";
                    if (params.has("state")) {
                        temp = params.optString("state");
                    }
                    // Set before the delayed finish, so onDestroy sees success and skips its
                    // RESULT_CANCELED branch.
                    authSuccess = true;
                    final String finalState = temp;
                    // new Handler() binds to the calling thread's Looper; the finish runs 500 ms
                    // after this method has already returned its empty reply.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reuses the launching Intent as the result data, so the caller gets
                            // back the original extras (url, name, idNumber, phone, map) along
                            // with "code" and "state".
                            Intent intent = getIntent();
                            intent.putExtra("code", finalCode);
                            intent.putExtra("state", finalState);
                            setResult(RESULT_OK, intent);
                            AuthWebActivity.this.finish();
                        }
                    }, 500);
                } catch (JSONException e) {
                    return JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (type.equals("authFailure")) {
                //认证失败回调
                if (!json.has("params")) {
                    return result;
                }
                try {
                    JSONObject params = json.getJSONObject("params");
                    if (!params.has("code")) {
                        return JsonUtil.getJsonFail("状态码为空");
                    }
                    String code = params.optString("code");
                    String msg = "";
                    if (params.has("msg"))
                        msg = params.optString("msg");

                    String domain = "";
                    if (params.has("domain"))
                        domain = params.optString("domain");

                    // The page always gets this failure-form reply once "code" is present, whether
                    // or not authCallBack is called.
                    result = JsonUtil.getJsonFail("报错成功");

                    // Both conditions must hold; otherwise the failure is only acknowledged to the
                    // page and the activity stays open.
                    if (failQuit && authCallBack != null) {
                        authCallBack.authFail(new AuthFailBean(code, msg, domain));
                        finish();
                    }
                } catch (JSONException e) {
                    return JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (type.equals("localMobileAuth")) {
                //本机号码认证
            } else if (type.equals("deviceInfo")) {
                //获取设备信息集合
                String deviceID = CommonUtil.getDeviceId(AuthWebActivity.this);
                // The seven values are paired by position with the keys in
                // CommonConst.DEVICE_INFO_LIST, so their order must match that list; the SDK
                // version "0.3.1" is fixed here.
                String systemVersion = Build.VERSION.RELEASE;
                String deviceModel = Build.MODEL;
                String deviceManufacturer = Build.BRAND;
                result = JsonUtil.getJsonListSuccess("获取设备信息集合成功", CommonConst.DEVICE_INFO_LIST, new String[]{deviceID, "0.3.1", "个人多源SDK", "android", systemVersion, deviceModel, deviceManufacturer});
            } else if (type.equals("getUserInfo")) {
                // Paired by position with CommonConst.USER_INFO_LIST, and empty strings go out for
                // any extra that was not supplied.
                result = JsonUtil.getJsonListSuccess("获取用户信息成功", CommonConst.USER_INFO_LIST, new String[]{name, idNumber, phone});
            } else if (type.equals("setEnvConfiguration")) {
                // Requires "params" with a "release" key, then always replies with success.
                if (!json.has("params")) {
                    return JsonUtil.getJsonFail("参数为空");
                }
                try {
                    JSONObject params = json.getJSONObject("params");
                    if (!params.has("release")) {
                        return JsonUtil.getJsonFail("是否正式环境为空");
                    }
                    params.optString("release");
                    result = JsonUtil.getJsonSuccessWithoutData("设置环境成功");
                } catch (JSONException e) {
                    return JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (type.equals("generateP10")) {
                //生成P10
                if (!json.has("params")) {
                    // pin, commonName and algorithmType are checked in that order, and the first
                    // one missing decides the failure message.
                    return JsonUtil.getJsonFail("参数为空");
                }
                try {
                    JSONObject params = json.getJSONObject("params");
                    if (!params.has("pin")) {
                        return JsonUtil.getJsonFail("证书密码为空");
                    }
                    String pin = params.optString("pin");
                    if (!params.has("commonName")) {
                        return JsonUtil.getJsonFail("姓名为空");
                    }
                    String commonName = params.optString("commonName");

                    if (!params.has("algorithmType")) {
                        return JsonUtil.getJsonFail("证书类型为空");
                    }
                    String algorithmType = params.optString("algorithmType");

                    String[] generateP10 = SafeEngineUtil.generateP10(AuthWebActivity.this, pin, commonName, algorithmType);
                    // generateP10 returns {containerId, P10} on success. An empty first element
                    // means failure, and the second element is then sent as the error message.
                    if (!TextUtils.isEmpty(generateP10[0])) {
                        result = JsonUtil.getJsonListSuccess("生成p10成功", new String[]{"containerId", "P10"}, new String[]{generateP10[0],generateP10[1]});
                    } else {
                        result = JsonUtil.getJsonFail(generateP10[1]);
                    }
                } catch (JSONException e) {
                    // Unlike the other branches this assigns rather than returns, with the same
                    // result because the method then returns result.
                    result = JsonUtil.getJsonFail(e.getMessage());
                } catch (ScskResultException e) {
                    return JsonUtil.getJsonFailWithCode(e.getMessage(), e.getErrorCode());
                }
            } else if (type.equals("verifyPin")) {
                //验证证书密码
                if (!json.has("params")) {
                    return JsonUtil.getJsonFail("参数为空");
                }
                try {
                    JSONObject params = json.getJSONObject("params");
                    if (!params.has("pin")) {
                        return JsonUtil.getJsonFail("证书密码为空");
                    }
                    String pin = params.optString("pin");
                    if (!params.has("containerId")) {
                        return JsonUtil.getJsonFail("containerId为空");
                    }
                    String containerId = params.optString("containerId");

                    // An unknown containerId gives no Cert, so an empty private key is passed and
                    // the check then depends on SafeEngineUtil.verifyPin.
                    Cert cert = SpUtil.getInstance(AuthWebActivity.this).getCert(containerId);
                    String privateKey = cert == null ? "" : cert.getPrivateKey();
                    if (SafeEngineUtil.verifyPin(AuthWebActivity.this, privateKey, pin))
                        result = JsonUtil.getJsonSuccessWithoutData("证书密码正确");
                    else
                        result = JsonUtil.getJsonFail("证书密码错误");
                } catch (JSONException e) {
                    return JsonUtil.getJsonFail(e.getMessage());
                } catch (ScskResultException e) {
                    return JsonUtil.getJsonFailWithCode(e.getMessage(), e.getErrorCode());
                }
            } else if (type.equals("changePin")) {
                //修改证书密码
                if (!json.has("params")) {
                    return JsonUtil.getJsonFail("参数为空");
                }
                try {
                    JSONObject params = json.getJSONObject("params");
                    if (!params.has("oldPin")) {
                        return JsonUtil.getJsonFail("旧证书密码为空");
                    }
                    String oldPin = params.optString("oldPin");

                    if (!params.has("newPin")) {
                        return JsonUtil.getJsonFail("新证书密码为空");
                    }
                    String newPin = params.optString("newPin");

                    if (!params.has("containerId")) {
                        return JsonUtil.getJsonFail("containerId为空");
                    }
                    String containerId = params.optString("containerId");
                    Cert cert = SpUtil.getInstance(AuthWebActivity.this).getCert(containerId);
                    String privateKey = cert == null ? "" : cert.getPrivateKey();
                    // changePin returns {status, newPrivateKey}. Only status "0" stores the
                    // re-protected key and the new pin back into the Cert and saves it.
                    String[] results = SafeEngineUtil.changePin(AuthWebActivity.this, privateKey, oldPin, newPin);
                    if (results[0].equals("0")) {
                        privateKey = results[1];
                        cert.setPrivateKey(privateKey);
                        cert.setPin(newPin);
                        SpUtil.getInstance(AuthWebActivity.this).saveCert(cert);
                        result = JsonUtil.getJsonSuccessWithoutData("修改密码成功");
                    } else {
                        result = JsonUtil.getJsonFail("修改密码失败");
                    }
                } catch (JSONException e) {
                    return JsonUtil.getJsonFail(e.getMessage());
                } catch (ScskResultException e) {
                    return JsonUtil.getJsonFailWithCode(e.getMessage(), e.getErrorCode());
                }
            } else if (type.equals("saveCert")) {
                //保存证书
                if (!json.has("params")) {
                    return JsonUtil.getJsonFail("参数为空");
                }
                try {
                    JSONObject params = json.getJSONObject("params");
                    if (!params.has("signCert")) {
                        return JsonUtil.getJsonFail("签名证书为空");
                    }
                    String signCert = params.optString("signCert");
                    if (!params.has("encryptCert")) {
                        return JsonUtil.getJsonFail("加密证书为空");
                    }
                    String encryptCert = params.optString("encryptCert");
                    if (!params.has("encryptKey")) {
                        return JsonUtil.getJsonFail("加密私钥为空");
                    }
                    String encryptKey = params.optString("encryptKey");
                    if (!params.has("containerId")) {
                        return JsonUtil.getJsonFail("containerId为空");
                    }
                    String containerId = params.optString("containerId");
                    // Merges into any Cert already stored under containerId, or starts a new one.
                    // The sign cert, encryption cert and encryption key are always replaced, while
                    // userInfo changes only when supplied.
                    Cert cert = SpUtil.getInstance(AuthWebActivity.this).getCert(containerId);
                    if (cert == null) {
                        cert = new Cert();
                        cert.setContainerId(containerId);
                    }
                    if (params.has("userInfo")) {
                        String userInfo = params.optString("userInfo");
                        cert.setUserInfo(userInfo);
                    }
                    cert.setSignCert(signCert);
                    cert.setEncryptCert(encryptCert);
                    cert.setEncryptKey(encryptKey);
                    SpUtil.getInstance(AuthWebActivity.this).saveCert(cert);
                    result = JsonUtil.getJsonSuccessWithoutData("存储证书成功");
                } catch (JSONException e) {
                    return JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (type.equals("readCert")) {
                //读取证书
                if (!json.has("params")) {
                    return JsonUtil.getJsonFail("参数为空");
                }
                try {
                    JSONObject params = json.getJSONObject("params");
                    if (!params.has("containerId")) {
                        return JsonUtil.getJsonFail("containerId为空");
                    }
                    String containerId = params.optString("containerId");
                    Cert cert = SpUtil.getInstance(AuthWebActivity.this).getCert(containerId);
                    // Reading an unknown containerId fails instead of returning empty fields.
                    if (cert == null) {
                        return JsonUtil.getJsonFail("证书不存在");
                    }
                    String signCert = cert.getSignCert();
                    String encryptCert = cert.getEncryptCert();
                    String userInfo = cert.getUserInfo();
                    result = JsonUtil.getJsonListSuccess("读取证书成功", new String[]{"signCert", "encryptCert", "userInfo"}, new String[]{signCert, encryptCert, userInfo});
                } catch (JSONException e) {
                    return JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (type.equals("readAllCerts")) {
                //读取所有证书
                List<Cert> certs = SpUtil.getInstance(AuthWebActivity.this).getCertList();
                result = JsonUtil.getCertListSuccess("读取证书列表成功", "certList", certs);
            } else if (type.equals("deleteCert")) {
                //删除证书
                try {
                    // There is no separate "params" check here: a missing "params" makes
                    // getJSONObject throw, and the page gets that exception's message.
                    JSONObject params = json.getJSONObject("params");
                    if (!params.has("containerId")) {
                        return JsonUtil.getJsonFail("containerId为空");
                    }
                    String containerId = params.optString("containerId");
                    SpUtil.getInstance(AuthWebActivity.this).deleteCert(containerId);
                    result = JsonUtil.getJsonSuccessWithoutData("删除证书成功");
                } catch (JSONException e) {
                    return JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (type.equals("encodeEnveloper")) {
                //加密Enveloper数字信封
                if (!json.has("params")) {
                    return JsonUtil.getJsonFail("参数为空");
                }
                try {
                    JSONObject params = json.getJSONObject("params");
                    if (!params.has("plain")) {
                        return JsonUtil.getJsonFail("待加密原文为空");
                    }
                    String plain = params.optString("plain");
                    if (!params.has("encryptCert")) {
                        return JsonUtil.getJsonFail("加密证书");
                    }
                    String encryptCert = params.optString("encryptCert");
                    // The result array is {status, value}: "0" means value is the cipher text, and
                    // anything else means value is the error message. decodeEnveloper, sign and
                    // verifySignature follow the same convention.
                    String[] results = SafeEngineUtil.encodeEnveloper(AuthWebActivity.this, encryptCert, plain);
                    if (results[0].equals("0")) {
                        result = JsonUtil.getJsonSuccess("加密成功", "cipher", results[1]);
                    } else {
                        result = JsonUtil.getJsonFail(results[1]);
                    }
                } catch (JSONException e) {
                    return JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (type.equals("decodeEnveloper")) {
                //解密Enveloper数字信封
                if (!json.has("params")) {
                    return JsonUtil.getJsonFail("参数为空");
                }
                try {
                    JSONObject params = json.getJSONObject("params");
                    if (!params.has("cipher")) {
                        return JsonUtil.getJsonFail("密文为空");
                    }
                    String cipher = params.optString("cipher");
                    if (!params.has("containerId")) {
                        return JsonUtil.getJsonFail("containerId为空");
                    }
                    String containerId = params.optString("containerId");
                    if (!params.has("pin")) {
                        return JsonUtil.getJsonFail("证书密码为空");
                    }
                    String pin = params.optString("pin");
                    // Decrypts with the key stored under containerId, unlocked by pin, and returns
                    // the plain text under "plain".
                    String[] results = SafeEngineUtil.decodeEnveloper(AuthWebActivity.this, cipher, containerId, pin);
                    if (results[0].equals("0")) {
                        result = JsonUtil.getJsonSuccess("解密成功", "plain", results[1]);
                    } else {
                        result = JsonUtil.getJsonFail(results[1]);
                    }
                } catch (JSONException e) {
                    return JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (type.equals("sign")) {
                //证书签名
                if (!json.has("params")) {
                    return JsonUtil.getJsonFail("参数为空");
                }
                try {
                    // content, pin, containerId and algorithmType are all required, in that order.
                    JSONObject params = json.getJSONObject("params");
                    if (!params.has("content")) {
                        return JsonUtil.getJsonFail("待签名原文为空");
                    }
                    String content = params.optString("content");
                    if (!params.has("pin")) {
                        return JsonUtil.getJsonFail("证书密码为空");
                    }
                    String pin = params.optString("pin");
                    if (!params.has("containerId")) {
                        return JsonUtil.getJsonFail("containerId为空");
                    }
                    String containerId = params.optString("containerId");
                    if (!params.has("algorithmType")) {
                        return JsonUtil.getJsonFail("algorithmType为空");
                    }
                    String algorithmType = params.optString("algorithmType");


                    SpUtil.getInstance(AuthWebActivity.this).getStringWithDecrypt(CommonValue.SP_KEY_PRIVATE_KEY + containerId);

                    // msgWrapper "1" sets isPlain to true; an absent key or any other value sets
                    // it to false.
                    boolean isPlain = params.has("msgWrapper") && params.optString("msgWrapper").equals("1");
                    String[] results = SafeEngineUtil.signRawData(AuthWebActivity.this, content, pin, containerId, algorithmType, isPlain);

                    if (results[0].equals("0")) {
                        result = JsonUtil.getJsonSuccess("证书签名成功", "signature", results[1]);
                    } else {
                        result = JsonUtil.getJsonFail(results[1]);
                    }
                } catch (Exception e) {
                    result = JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (type.equals("verifySignature")) {
                //验证证书签名
                if (!json.has("params")) {
                    return JsonUtil.getJsonFail("参数为空");
                }
                try {
                    // Verifies against the sign certificate the page sends, not one stored on the
                    // device.
                    JSONObject params = json.getJSONObject("params");
                    if (!params.has("content")) {
                        return JsonUtil.getJsonFail("签名原文为空");
                    }
                    String content = params.optString("content");
                    if (!params.has("signature")) {
                        return JsonUtil.getJsonFail("签名值");
                    }
                    String signature = params.optString("signature");

                    if (!params.has("signCert")) {
                        return JsonUtil.getJsonFail("签名证书为空");
                    }
                    String signCert = params.optString("signCert");
                    if (!params.has("algorithmId")) {
                        return JsonUtil.getJsonFail("algorithmId为空");
                    }
                    String algorithmId = params.optString("algorithmId");

                    String[] results = SafeEngineUtil.verifySign(signCert, content, signature, algorithmId, "1");
                    if (results[0].equals("0")) {
                        result = JsonUtil.getJsonSuccessWithoutData("验证签名成功");
                    } else {
                        result = JsonUtil.getJsonFail(results[1]);
                    }
                } catch (Exception e) {
                    result = JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (type.equals("certItem")) {
                //证书基本项获取
                if (!json.has("params")) {
                    return JsonUtil.getJsonFail("参数为空");
                }
                try {
                    JSONObject params = json.getJSONObject("params");
                    if (!params.has("itemNo")) {
                        return JsonUtil.getJsonFail("证书基本项编号为空");
                    }
                    String itemNo = params.optString("itemNo");

                    if (!params.has("cert")) {
                        return JsonUtil.getJsonFail("证书为空");
                    }
                    String cert = params.optString("cert");
                    // An empty item from getCertDetail is treated as failure.
                    String item = SafeEngineUtil.getCertDetail(cert, itemNo);
                    if (!TextUtils.isEmpty(item)) {
                        result = JsonUtil.getJsonSuccess("获取证书基本项成功", "item", item);
                    } else {
                        result = JsonUtil.getJsonFail("获取证书基本项失败");
                    }
                } catch (JSONException e) {
                    return JsonUtil.getJsonFail(e.getMessage());
                } catch (ScskResultException e) {
                    return JsonUtil.getJsonFailWithCode(e.getMessage(), e.getErrorCode());
                }
            } else if (type.equals("certExtension")) {
                //证书拓展项获取
                if (!json.has("params")) {
                    return JsonUtil.getJsonFail("参数为空");
                }
                try {
                    JSONObject params = json.getJSONObject("params");
                    if (!params.has("oid")) {
                        return JsonUtil.getJsonFail("证书拓展项编号为空");
                    }
                    String oid = params.optString("oid");

                    if (!params.has("cert")) {
                        return JsonUtil.getJsonFail("证书为空");
                    }
                    String cert = params.optString("cert");
                    // An empty extension value is treated as failure.
                    String ext = SafeEngineUtil.getCertExtension(cert, oid);
                    if (!TextUtils.isEmpty(ext))
                        result = JsonUtil.getJsonSuccess("获取证书拓展项成功", "extension", ext);
                    else
                        result = JsonUtil.getJsonFail("获取证书拓展项失败");
                } catch (JSONException e) {
                    return JsonUtil.getJsonFail(e.getMessage());
                } catch (ScskResultException e) {
                    return JsonUtil.getJsonFailWithCode(e.getMessage(), e.getErrorCode());
                }
            } else if (type.equals("version")) {
                //获取版本号
                result = JsonUtil.getJsonSuccess("获取证书SDK版本号成功", "version", "v3");
            } else if (type.equals("aliPay")) {
                //支付宝支付
                if (!json.has("params")) {
                    return JsonUtil.getJsonFail("参数为空");
                }
                // Unlike faceAuth, a missing "callback" here gives a failure reply as well as the
                // toast; "params" is checked before "callback".
                if (json.has("callback")) {
                    callBack = json.optString("callback");
                    callBackId = json.optString("callbackId");
                    try {
                        JSONObject params = json.getJSONObject("params");
                        if (!params.has("orderString")) {
                            return JsonUtil.getJsonFail("订单信息为空");
                        }
                        String orderString = params.optString("orderString");
                        // The payment outcome goes through aliPayAuthResult, so any code other
                        // than 0 reaches the page as JsonUtil.CODE_FAIL.
                        AliPayUtil.getInstance().aliPay(AuthWebActivity.this, orderString, new AliPayCallBack() {
                            @Override
                            public void callBack(CallBackBean bean) {
                                aliPayAuthResult(bean.getCode() + "", bean.getMsg(), bean.getData());
                            }
                        });
                    } catch (JSONException e) {
                        return JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    CommonUtil.showToast(AuthWebActivity.this, "无回调地址");
                    return JsonUtil.getJsonFail("无回调地址");
                }
            } else if (type.equals("wxPay")) {
                //微信支付
                if (!json.has("params")) {
                    return JsonUtil.getJsonFail("参数为空");
                }
                if (json.has("callback")) {
                    callBack = json.optString("callback");
                    callBackId = json.optString("callbackId");
                    try {
                        JSONObject params = json.getJSONObject("params");
                        // partnerId, prepayId, nonceStr, timeStamp, package and sign are all
                        // required in that order; "package" is stored as packageValue because
                        // package is a Java keyword.
                        if (!params.has("partnerId")) {
                            return JsonUtil.getJsonFail("partnerId为空");
                        }
                        String partnerId = params.optString("partnerId");
                        if (!params.has("prepayId")) {
                            return JsonUtil.getJsonFail("prepayId为空");
                        }
                        String prepayId = params.optString("prepayId");
                        if (!params.has("nonceStr")) {
                            return JsonUtil.getJsonFail("nonceStr为空");
                        }
                        String nonceStr = params.optString("nonceStr");
                        if (!params.has("timeStamp")) {
                            return JsonUtil.getJsonFail("timeStamp为空");
                        }
                        String timeStamp = params.optString("timeStamp");
                        if (!params.has("package")) {
                            return JsonUtil.getJsonFail("package为空");
                        }
                        String packageValue = params.optString("package");
                        if (!params.has("sign")) {
                            return JsonUtil.getJsonFail("sign为空");
                        }
                        String sign = params.optString("sign");
                        // The WeChat result also goes through aliPayAuthResult, with its data sent
                        // as the auth code on success.
                        WxPayUtil.getInstance().wxPay(AuthWebActivity.this, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign, new WxCallBack() {
                            @Override
                            public void callBack(com.alderel.wxpay.CallBackBean bean) {
                                aliPayAuthResult(bean.getCode() + "", bean.getMsg(), bean.getData());
                            }
                        });
                    } catch (JSONException e) {
                        return JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    CommonUtil.showToast(AuthWebActivity.this, "无回调地址");
                    return JsonUtil.getJsonFail("无回调地址");
                }
            } else if (type.equals("getConfig")) {
                //获取配置信息
                result = JsonUtil.getSingleJsonListSuccess("获取配置信息成功", "authType", CommonConst.AUTH_TYPE_LIST);
            } else if (type.equals("closePage")) {
                //关闭当前页面
                setResult(RESULT_OK);
                // RESULT_OK is set with no data, and authSuccess stays false.
                finish();
            } else if (type.equals("livingDetectionInit")) {
                //活体识别初始化
                if (!json.has("params")) {
                    return JsonUtil.getJsonFail("参数为空");
                }
                try {
                    JSONObject params = json.getJSONObject("params");
                    if (!params.has("mode")) {
                        return JsonUtil.getJsonFail("活体识别类型为空");
                    }
                    // optInt gives 0 when "mode" is not numeric.
                    int mode = params.optInt("mode");
                    // The result array is {status, message}: "0" sends the message back as
                    // "initMsg", and anything else sends it as the error.
                    String[] results = IfaaUtil.getInstance().initLivingDetection(AuthWebActivity.this, mode);
                    if (results[0].equals("0")) {
                        result = JsonUtil.getJsonSuccess("活体识别初始化成功", "initMsg", results[1]);
                    } else {
                        result = JsonUtil.getJsonFail(results[1]);
                    }
                } catch (Exception e) {
                    return JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (type.equals("livingDetection")) {
                //启动活体识别
                if (json.has("callback")) {
                    callBack = json.optString("callback");
                    callBackId = json.optString("callbackId");
                    if (json.has("params")) {
                        try {
                            JSONObject params = json.getJSONObject("params");
                            if (!params.has("token")) {
                                return JsonUtil.getJsonFail("token为空");
                            }
                            String token = params.optString("token");
                            if (!params.has("appId")) {
                                return JsonUtil.getJsonFail("appId为空");
                            }
                            String appId = params.optString("appId");
                            if (!params.has("appName")) {
                                return JsonUtil.getJsonFail("appName为空");
                            }
                            String appName = params.optString("appName");
                            if (!params.has("url")) {
                                return JsonUtil.getJsonFail("url");
                            }
                            String url = params.optString("url");

                            // This local variable shadows the isRelease field, so the environment
                            // comes from the stored SP_KEY_IS_RELEASE value, not from the Intent
                            // or aliPayAuth.
                            boolean isRelease = SpUtil.getInstance(AuthWebActivity.this).getBoolean(CommonValue.SP_KEY_IS_RELEASE);
                            CaAuthSdk.getInstance(!isRelease ? CaAuthSdk.ENV_TEST : CaAuthSdk.ENV_RELEASE).faceAuthES(AuthWebActivity.this, token, url, appId, appName, isRelease, new CaCallBack() {
                                @Override
                                public void caResult(ResultBean resultBean) {
                                    // SDK code 0 is mapped to JsonUtil.CODE_SUCCESS, which
                                    // livingResult checks against 0. Any other code passes
                                    // through, with the SDK data as the message.
                                    if (resultBean.getCode() == 0)
                                        livingResult(JsonUtil.CODE_SUCCESS, resultBean.getData());
                                    else {
                                        livingResult(resultBean.getCode(), resultBean.getData());
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            return JsonUtil.getJsonFail(e.getMessage());
                        }
                    }
                } else {
                    CommonUtil.showToast(AuthWebActivity.this, "无回调地址");
                }
            } else if (type.equals("uploadLivingDetectionVideo")) {
                //上传活体识别视频
                result = JsonUtil.getJsonSuccessWithoutData("上传视频成功");
            }
        } else {
            // A request with no "action" key is the only case rejected here with an explicit
            // failure.
            return JsonUtil.getJsonFail("无效请求");
        }
        return result;
    }

    /**
     * A hash-route root address such as ".../#/" or ".../#/?x=1" closes the activity. Any other
     * address steps back through the WebView history first; for example ".../#/cert" goes back a
     * page, and the activity closes only when no history is left.
     */
    @Override
    public void onBackPressed() {
        String curUrl = webView.getUrl();
        if (curUrl != null && (curUrl.endsWith("#/") || curUrl.contains("#/?"))) {
            super.onBackPressed();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }


    /**
     * Without a recorded authCompletion, the result is set to RESULT_CANCELED with the launching
     * Intent as data.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!authSuccess) {
            setResult(RESULT_CANCELED, getIntent());
        }
    }

    /**
     * Reuses one dialog while it exists and creates it again after dismissProgress has cleared it.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(AuthWebActivity.this);
            progressDialog.setMessage("数据加载中");
        }
        progressDialog.show();
    }

    /**
     * Clears the reference after dismissing, so the next showProgress builds a new dialog; a
     * dialog that is not showing is left as it is.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

}
