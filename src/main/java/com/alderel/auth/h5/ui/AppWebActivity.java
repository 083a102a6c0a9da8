/*
 * Hosts a WebView page from the launching intent's "url" extra and answers JSON commands the page
 * sends through the "androidJS" bridge. nativeMethod refuses pages outside URL's origin, then
 * dealJson dispatches on "action" and returns a JSON string. Actions that finish later store the
 * page's "callback" and "callbackId" in shared fields, and a *Result method later runs that
 * callback through evaluateJavascript. Certificate, PIN and data actions use SpUtil records under
 * the domain setEnvConfiguration stored, so that call decides which records later calls see;
 * startBiometryAuth must precede a token-based sign or decodeEnveloper. onActivityResult routes
 * scanner, file chooser, crop and opened-page results by request code.
 */
package com.alderel.auth.h5.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.valmeza.etas.ETASManager;
import com.alderel.alipay.AliPayCallBack;
import com.alderel.alipay.AliPayUtil;
import com.alderel.alipay.CallBackBean;
import com.alderel.auth.h5.R;
import com.alderel.auth.h5.util.AuthCallBack;
import com.alderel.auth.h5.util.AuthFailBean;
import com.alderel.auth.h5.util.AuthResultBean;
import com.alderel.auth.h5.util.CaAuthUi;
import com.alderel.auth.h5.util.CommonConst;
import com.alderel.auth.h5.util.CommonUtil;
import com.alderel.auth.h5.util.JsonUtil;
import com.alderel.caauth.CaAuthSdk;
import com.alderel.caauth.CaCallBack;
import com.alderel.caauth.ResultBean;
import com.alderel.dao.Cert;
import com.alderel.dao.CertDao;
import com.alderel.dao.LocalDataDao;
import com.alderel.ifaa.IfaaUtil;
import com.alderel.ifaa.utils.IFaaCallBack;
import com.alderel.ifaa.utils.IfaaResultBean;
import com.alderel.ifaa.utils.Utils;
import com.alderel.permission.CheckPermServer;
import com.alderel.scsk.ScskResultException;
import com.alderel.util.CommonValue;
import com.alderel.util.SafeEngineUtil;
import com.alderel.util.SpUtil;
import com.alderel.wxpay.WxCallBack;
import com.alderel.wxpay.WxPayUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns one WebView and its bridge; it implements OnRequestPermissionsResultCallback
 * so the answer to the permission request started in onCreate comes back to
 * onRequestPermissionsResult.
 */
public class AppWebActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final int CAPTURE_CODE = 0;
    CertDao certDao;
    LocalDataDao localDataDao;
    WebView webView;
    /**
     * Callback function name and id of the most recent asynchronous request. Every asynchronous
     * action overwrites both, so only one pending answer is tracked, and a result that arrives
     * late goes to whichever request set them last. Most *Result methods read this pair.
     */
    private String callBack = "";
    private String callBackId = "";
    /**
     * Callback pair that faceAuthFinishResult answers; it is kept apart from callBack, so the
     * other actions leave it untouched.
     */
    private String authfinishcallBack = "";
    private String authfinishcallBackId = "";
    /**
     * Filled by the faceAuth action alongside callBack and read only by faceAuthCallBackResult and
     * faceAuthCallBackResultFail, so a scan or payment started during face authentication does not
     * redirect the face result to its own callback.
     */
    private String authresultcallBack = "";
    private String authresultcallBackId = "";
    /**
     * Created lazily by showProgress and set back to null by dismissProgress, so each show after a
     * dismiss builds a fresh dialog.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Picks the CaAuthSdk environment for aliPayAuth. It starts from the intent's "mode" extra,
     * false when absent, and is overwritten whenever an aliPayAuth call carries a "release"
     * parameter. generateP10, sign and livingDetection ignore it and read the stored
     * SP_KEY_IS_RELEASE flag into a local of the same name.
     */
    private boolean isRelease = false;
    /**
     * Start address from the intent's "url" extra; it is also the reference origin for bridge
     * calls in nativeMethod and for resource grants in onPermissionRequest, so navigating away
     * from its origin switches both off.
     */
    private String URL = "";
    // The main frame's address, kept as each page starts: only pages of URL's origin get the bridge.
    private volatile String pageUrl;
    /**
     * Identity values copied from intent extras in onCreate and returned unchanged by getUserInfo;
     * an extra that is missing or empty leaves the default in place.
     */
    private String name = "";
    private String idNumber = "";
    private String phone = "";
    /**
     * onActivityResult treats a result with this code as the face authentication outcome. The six
     * request codes in this class must stay distinct, because that method tells the flows apart
     * only by code.
     */
    private final int REQUEST_CODE_FACE_AUTH = 0X01;

    private final int REQUEST_CODE_SCAN = 0X02;

    public class JsInteration {

        @JavascriptInterface
        public String nativeMethod(String jsonStr) {
            // pageUrl is read here on the bridge thread while onPageStarted writes it on the main
            // thread; a page that CommonUtil.sameOrigin does not match with URL gets a failure
            // JSON and no handler runs.
            if (!CommonUtil.sameOrigin(pageUrl, URL)) {
                return JsonUtil.getJsonFail("页面无权调用");
            }
            try {
                // Text that is not a JSON object throws JSONException here and is answered with
                // the parser's message, so a malformed call never reaches dealJson.
                JSONObject jsonObject = new JSONObject(jsonStr);
                return dealJson(jsonObject);
            } catch (JSONException e) {
                return JsonUtil.getJsonFail(e.getMessage());
            } catch (Exception e) {
                return JsonUtil.getJsonFail(e.getMessage());
            }
        }
    }

    /**
     * Static, so one callback is shared by every instance of this activity and outlives each of
     * them. The system creates activities through the no-argument constructor, so a callback set
     * through the other constructor or setAuthCallBack reaches the running activity only through
     * this shared field. authCompletion and authFailure deliver to it.
     */
    private static AuthCallBack authCallBack;

    public AuthCallBack getAuthCallBack() {
        return authCallBack;
    }

    public void setAuthCallBack(AuthCallBack authCallBack) {
        // Writes the shared static field, so every instance, including one already running, sees
        // the new callback.
        this.authCallBack = authCallBack;
    }

    /**
     * Stores the callback in the shared static field; an object built with new here is not the
     * activity the system starts and shows.
     */
    public AppWebActivity(AuthCallBack authCallBack) {
        this.authCallBack = authCallBack;
    }

    public AppWebActivity() {
    }

    /**
     * Cookie names mapped to values, from the serializable "map" extra; setCookies copies them
     * into CookieManager for URL before the first load. paramMapJsonStr is the raw "paramMapJson"
     * extra, handed back to the page by sceneLoadParams.
     */
    HashMap map;
    String paramMapJsonStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ca_auth_web);
        // Initialises the biometric library with the application context before any page can call
        // registerBiometryAuth, startBiometryAuth or unregisterBiometryAuth.
        ETASManager.IFAAInit(getApplicationContext());
        isRelease = getIntent().getBooleanExtra("mode", false);
        // When true, a main-frame load error shows the reload overlay through onReceivedError;
        // when false, errors leave the WebView's own error page in place.
        reloadPage = getIntent().getBooleanExtra("reloadPage", false);
        String url = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            URL = url;
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("name"))) {
            name = getIntent().getStringExtra("name");
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("idNumber"))) {
            idNumber = getIntent().getStringExtra("idNumber");
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("phone"))) {
            phone = getIntent().getStringExtra("phone");
        }
        // getSerializableExtra returns null when the extra is absent, which the size check before
        // setCookies handles; every key and value must be a String, or the casts in setCookies
        // throw ClassCastException.
        map = (HashMap) getIntent().getSerializableExtra("map");
        paramMapJsonStr = getIntent().getStringExtra("paramMapJson");
        // Starts the runtime permission request; the platform answers in
        // onRequestPermissionsResult, which closes the activity unless every permission was
        // granted.
        CommonUtil.permissionGet(this);
        initReloadView();
        initWebView();
        // Settings are applied before loadUrl so JavaScript and DOM storage are already on for the
        // first page.
        initWebViewSettings();
        if (map != null && map.size() > 0) {
            setCookies(URL, map);
        }
        // Seeds pageUrl so nativeMethod never compares against null; onPageStarted replaces it as
        // each page begins.
        pageUrl = URL;
        webView.loadUrl(URL);

        // With "openPage" set, a progress dialog covers the page until the first onPageFinished;
        // loadUrl returns at once, so the dialog is up before that callback can run on the main
        // thread.
        openPage = getIntent().getBooleanExtra("openPage", false);
        if (openPage)
            showProgress();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (CommonUtil.REQUEST_CODE_PERMISSION != requestCode || !CommonUtil.hasAllPermissionGranted(grantResults)) {
            CommonUtil.showToast(this, "当前应用缺少必要权限,请重启后再试!");
            finish();
        }
    }

    /**
     * Walks the raw map; each entry becomes one name=value string written through synCookies and
     * flushed straight away.
     */
    private void setCookies(String url, HashMap map) {
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            // One setCookie call takes one cookie: the rest of a joined string would be read as
            // its attributes, so each entry is set on its own.
            synCookies(url, key + "=" + value);
        }
    }

    /**
     * Turns on cookie acceptance, stores one name=value pair for url and flushes the cookie store
     * to disk; any failure is dropped so a bad cookie never stops the page from loading. Example:
     * key "sid" and value "42" become the cookie string "sid=42".
     */
    private void synCookies(String url, String cookies) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(url, cookies);
            cookieManager.flush();
        } catch (Exception e) {
        }
    }

    private void initWebView() {
        webView = findViewById(R.id.webView);
        // client and chromeClient are instance field initialisers, so they already exist when
        // onCreate reaches this call.
        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);
        // After this, page scripts reach JsInteration.nativeMethod as
        // androidJS.nativeMethod(jsonText); registering before loadUrl means the first page
        // already sees it.
        webView.addJavascriptInterface(new JsInteration(), "androidJS");
        // Downloads are not handled in-app: the link goes to whichever app answers a browsable
        // ACTION_VIEW intent, and when none does the exception text is shown as a toast.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {// 下载链接交给系统的浏览器进行处理
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    Uri parse = Uri.parse(url);
                    intent.setData(parse);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(AppWebActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    RelativeLayout ll_reload;
    TextView txt_reload;

    /**
     * Tapping the reload text reloads the current page and hides the overlay at once; if the
     * reload fails too, onReceivedError shows it again.
     */
    private void initReloadView() {
        ll_reload = findViewById(R.id.ll_reload);
        txt_reload = findViewById(R.id.txt_reload);
        txt_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.reload();
                    showReloadPage(false);
                }
            }
        });

    }

    boolean reloadPage = false;

    /**
     * Only toggles visibility; ll_reload must already be bound by initReloadView, which onCreate
     * runs before the WebView is set up.
     */
    private void showReloadPage(boolean show) {
        if (show) {
            ll_reload.setVisibility(View.VISIBLE);
        } else {
            ll_reload.setVisibility(View.GONE);
        }
    }

    /**
     * Launches CaptureActivity with up to four optional "url1" to "url4" extras, skipping empty
     * ones. When initPermission reports no go it returns without starting the scanner and without
     * answering the page's callback. The scan answer comes back in onActivityResult under
     * REQUEST_CODE_SCAN.
     */
    private void doScan(String url1, String url2, String url3, String url4) {
        if(!initPermission()){//相机权限
            return;
        }
        Intent mIntent = new Intent(this, CaptureActivity.class);
        if (!TextUtils.isEmpty(url1))
            mIntent.putExtra("url1", url1);
        if (!TextUtils.isEmpty(url2))
            mIntent.putExtra("url2", url2);
        if (!TextUtils.isEmpty(url3))
            mIntent.putExtra("url3", url3);
        if (!TextUtils.isEmpty(url4))
            mIntent.putExtra("url4", url4);
        startActivityForResult(mIntent, REQUEST_CODE_SCAN);
    }

    /**
     * Wraps the scanned code in a success JSON tagged with callBackId and runs the page's callBack
     * function with it; the empty ValueCallback drops the script's return value.
     * evaluateJavascript must be called on the main thread, which holds here because
     * onActivityResult calls this.
     */
    private void scanResult(String code) {
        String scanResult = JsonUtil.getJsonSuccessWithCallBackId("获取二维码成功", code, callBackId);
        String execJs = JsonUtil.callbackScript(callBack, scanResult);
        webView.evaluateJavascript(execJs, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * Answers an openPage request whose page closed without data, reusing the callBack and
     * callBackId stored by that request.
     */
    private void openPageResult() {
        String pageResult = JsonUtil.getJsonWithCallBackIdWithoutData(JsonUtil.CODE_SUCCESS,"页面关闭",callBackId);
        String execJs = JsonUtil.callbackScript(callBack, pageResult);
        webView.evaluateJavascript(execJs, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * Answers an openPage request with the "params" string that the closed page put into its
     * result intent through its closePage action.
     */
    private void openPageResultWithParams(String paramsStr) {
        String pageResult = JsonUtil.getJsonWithCallBackIdAndData(JsonUtil.CODE_SUCCESS,"获取返回值成功",paramsStr,callBackId);
        String execJs = JsonUtil.callbackScript(callBack, pageResult);
        webView.evaluateJavascript(execJs, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * Answers the faceAuth request with a success status whose result code is the "code" extra
     * from the finished face authentication screen, tagged with authresultcallBackId.
     */
    private void faceAuthCallBackResult(String code, String state) {
        String callResult = JsonUtil.getJsonSuccessWithoutDataWithResultCode(JsonUtil.CODE_SUCCESS, code, authresultcallBackId);
        String execJs = JsonUtil.callbackScript(authresultcallBack, callResult);
        webView.evaluateJavascript(execJs, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * Sent when the face authentication screen returns RESULT_CANCELED; the failure carries only
     * authresultcallBackId.
     */
    private void faceAuthCallBackResultFail() {
        String callResult = JsonUtil.getJsonFailWithoutDataWithCode(authresultcallBackId);
        String execJs = JsonUtil.callbackScript(authresultcallBack, callResult);
        webView.evaluateJavascript(execJs, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * Answers a cancelled scan with a fixed failure code and callBackId, so the page's callback
     * still fires when the user backs out of the scanner.
     */
    private void scanCancelResult() {
        String callResult = JsonUtil.getJsonFailWithCodeSync(30013, "用户取消", callBackId);
        String execJs = JsonUtil.callbackScript(callBack, callResult);
        webView.evaluateJavascript(execJs, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * code "0" gives a success whose message is codeString; any other code becomes the failure
     * message with JsonUtil.CODE_FAIL. code must not be null, since equals is called on it.
     */
    private void faceAuthFinishResult(String code, String codeString) {
        String callResult;
        if (code.equals("0")) {
            callResult = JsonUtil.getJsonSuccessWithoutDataWithCallBackId(codeString, authfinishcallBackId);
        } else {
            callResult = JsonUtil.getJsonFailWithCallBackIdAndCode(code, authfinishcallBackId, JsonUtil.CODE_FAIL);
        }
        String execJs = JsonUtil.callbackScript(authfinishcallBack, callResult);
        webView.evaluateJavascript(execJs, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * code 0 is success and data goes out as the auth code; every non-zero code is reported as
     * JsonUtil.CODE_FAIL with the payment message, so the page does not see the library's own
     * code.
     */
    private void wxPayResult(int code, String message, String data) {
        String callResult;
        if (code == 0) {
            callResult = JsonUtil.getJsonSuccessWithoutDataWithCallBackIdAndAuthCode(message, callBackId, data);
        } else {
            callResult = JsonUtil.getJsonFailWithCallBackIdAndCode(message, callBackId, JsonUtil.CODE_FAIL);
        }
        String execJs = JsonUtil.callbackScript(callBack, callResult);
        webView.evaluateJavascript(execJs, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * Shared by the aliPayAuth and aliPay actions. Unlike wxPayResult, a failure keeps the code
     * the library returned, so the page can tell failure kinds apart.
     */
    private void aliPayAuthResult(int code, String content, String authCode) {
        String callResult;
        if (code == 0) {
            callResult = JsonUtil.getJsonSuccessWithoutDataWithCallBackIdAndAuthCode(content, callBackId, authCode);
        } else {
            callResult = JsonUtil.getJsonFailWithCallBackIdAndCode(content, callBackId, code);
        }
        String execJs = JsonUtil.callbackScript(callBack, callResult);
        webView.evaluateJavascript(execJs, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * code "0" sends jsonString as the mobile token; any other code is parsed as an integer for
     * the failure, so a non-numeric code throws NumberFormatException. code must not be null.
     */
    private void localMobileAuthResult(String code, String message, String jsonString) {
        String callResult = "";
        if (code.equals("0")) {
            callResult = JsonUtil.getJsonSuccessWithoutDataWithCallBackIdAndMobileToken(message, callBackId, jsonString);
        } else {
            callResult = JsonUtil.getJsonFailWithCallBackIdAndCode(message, callBackId, Integer.parseInt(code));
        }
        String execJs = JsonUtil.callbackScript(callBack, callResult);
        webView.evaluateJavascript(execJs, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    /**
     * Sends a success with content as the message; callPhone calls it right after the dialer
     * starts, so it confirms that the dialer opened, not that a call was made.
     */
    private void phoneResult(String content) {
        String callResult = JsonUtil.getJsonSuccessWithoutDataWithCallBackId(content, callBackId);
        String execJs = JsonUtil.callbackScript(callBack, callResult);
        webView.evaluateJavascript(execJs, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * Posts the answer to the main thread before touching the WebView, so it can be called from
     * any thread, for example from a library callback; the other *Result methods call
     * evaluateJavascript directly and so must run on the main thread. Used by the biometric
     * register and unregister callbacks and by saveFile.
     */
    private void commonResult(int code, String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String callResult = JsonUtil.getJsonWithCallBackIdWithoutData(code, message, callBackId);
                String execJs = JsonUtil.callbackScript(callBack, callResult);
                webView.evaluateJavascript(execJs, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }

    /**
     * Answers startBiometryAuth with the result code and message, the token the page may later
     * pass to sign or decodeEnveloper in place of a pin, and the library's access token.
     */
    private void commonResultWithToken(int code, String message,String token, String ifaaAuthInfo){
        String callResult = JsonUtil.getJsonWithCallBackIdWithData(code, message,token,ifaaAuthInfo, callBackId);
        String execJs = JsonUtil.callbackScript(callBack, callResult);
        webView.evaluateJavascript(execJs, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * code 0 becomes a success with videoData as payload; otherwise videoData is sent as the
     * failure message together with the library's code.
     */
    private void livingResult(int code, String videoData) {
        String callResult = "";
        if (code == 0) {
            callResult = JsonUtil.getJsonSuccessWithCallBackIdLiving("活体识别成功", videoData, callBackId);
        } else {
            callResult = JsonUtil.getJsonFailWithCallBackIdAndCode(videoData, callBackId, code);
        }
        String execJs = JsonUtil.callbackScript(callBack, callResult);
        webView.evaluateJavascript(execJs, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * JavaScript is needed for the bridge; LOAD_NO_CACHE fetches every resource from the network;
     * DOM storage lets pages use localStorage; the app cache cap is 1024 * 1024 * 5 = 5,242,880
     * bytes; scripts may open windows without a user gesture.
     */
    private void initWebViewSettings() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheMaxSize(1024 * 1024 * 5);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    private WebViewClient client = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (url.startsWith("http:") || url.startsWith("https:")) {//处理http和https开头的url
                    view.loadUrl(url);
                } else {//处理其他协议的url
                    Intent intent;
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Written on the main thread and read by nativeMethod on the bridge thread; the field
            // is volatile so the bridge sees the latest page.
            pageUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Called after each page load; dismissProgress does nothing when no dialog is showing,
            // so later pages need no dialog to exist.
            dismissProgress();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Falls through to the default WebViewClient handling, which cancels the load on a
            // certificate error, so such pages are not shown.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures raise the overlay, and only when the launching intent set
            // "reloadPage"; a failed image or script on an otherwise loaded page is ignored.
            if (reloadPage) {
                if (request.isForMainFrame()) {
                    showReloadPage(true);
                }
            }
        }
    };

    /**
     * Pending file-input callbacks: mUploadCallBack takes one Uri from openFileChooser,
     * mUploadCallBackAboveL takes a Uri array from onShowFileChooser. Each pending callback must
     * be answered exactly once, with null to cancel, or the WebView will not offer file selection
     * again; clearUploadMessage does that.
     */
    private ValueCallback mUploadCallBack, mUploadCallBackAboveL;

    private WebChromeClient chromeClient = new WebChromeClient() {


        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Camera, microphone and other resource requests are granted in full only to pages of
            // URL's origin and denied for every other origin.
            if (CommonUtil.sameOrigin(request.getOrigin().toString(), URL)) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        // No @Override: WebChromeClient declares no public openFileChooser, so these three
        // overloads run only on a WebView that looks them up itself. Each stores the single-Uri
        // callback and opens the same chooser.
        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            mUploadCallBack = valueCallback;
            showFileChooser();
        }

        public void openFileChooser(ValueCallback valueCallback, String acceptType) {
            mUploadCallBack = valueCallback;
            showFileChooser();
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String AcceptType, String capture) {
            mUploadCallBack = uploadFile;
            showFileChooser();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Keeping the callback and returning true tells the WebView this class will answer it,
            // later through onActivityResult or clearUploadMessage.
            mUploadCallBackAboveL = filePathCallback;
            showFileChooser();
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Page alert() calls are confirmed immediately and no dialog is shown, so scripts
            // never block on them.
            result.confirm();
            return true;
        }
    };

    /**
     * Created on the first initPermission call and reused afterwards.
     */
    CheckPermServer mCheckPermServer;

    /**
     * Returns the negation of CheckPermServer.permissionSet for PERMISSION_LAUNCH; doScan and
     * showFileChooser go on only when this is true. The dialog listener sets this activity's
     * result to 1 and shows a toast asking for the camera permission.
     */
    private boolean initPermission() {
        if (null == mCheckPermServer) {
            mCheckPermServer = new CheckPermServer(this, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(1);
                    Toast.makeText(AppWebActivity.this, "请先开启相机权限", Toast.LENGTH_SHORT).show();
                }
            });
        }
        return !mCheckPermServer.permissionSet(this, CheckPermServer.PERMISSION_LAUNCH);
    }

    private void showFileChooser() {
        // Without the permission, pending file callbacks are answered with null at once so the
        // page's file input is released.
        if (!initPermission()) { // 检查相机权限
            clearUploadMessage();
            return;
        }
        Intent intent;
        // From Android 11 (R) the gallery intent also carries the external images URI as its data;
        // earlier versions send a bare ACTION_GET_CONTENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Camera output path, set anew on every open as the external storage root plus the current
        // millis plus ".png"; onActivityResult later checks whether a file exists there to tell a
        // camera shot from a gallery pick.
        mCameraFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + System.currentTimeMillis() + ".png";

        //如果是7.0需要区别处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //设置多媒体存储内容的位置
            Uri uri = FileProvider.getUriForFile(AppWebActivity.this, getApplicationInfo().packageName + ".alderel.fileProvider", new File(mCameraFilePath));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            //设置多媒体存储内容的位置
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
            camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
        }

        // The chooser offers the gallery intent as its main choice and the camera capture as an
        // extra entry; whichever the user picks returns under REQUEST_CODE_FILE_CHOOSER.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "选择图片");
        chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        startActivityForResult(chooserIntent, REQUEST_CODE_FILE_CHOOSER);

    }

    @Override
    public void onBackPressed() {
        String currentUrl = webView.getUrl();
        if (currentUrl != null && (currentUrl.endsWith("#/") || currentUrl.contains("#/?"))) {
            super.onBackPressed();
        } else {
            if (webView.canGoBack())
                webView.goBack();
            else
                super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_FACE_AUTH) {
                // data must be present for face authentication, since both extras are read from
                // it.
                String code = data.getStringExtra("code");
                String codeString = data.getStringExtra("state");
                faceAuthCallBackResult(code, codeString);
            } else if (requestCode == REQUEST_CODE_SCAN) {
                String result = data.getExtras().getString("SCAN_RESULT");
                // An empty scan text shows a retry toast and does not call the page back.
                if (result.length() == 0) {
                    CommonUtil.showToast(this, "扫码失败，请重试", Toast.LENGTH_SHORT);
                } else {
                    scanResult(result);
                }
            } else if (requestCode == REQUEST_CODE_FILE_CHOOSER) {
                // mCameraFilePath is set on every showFileChooser call, so this branch runs after
                // each chooser. A file at that path means the camera wrote the photo; otherwise
                // the photo came from the gallery through data.getData().
                if (!TextUtils.isEmpty(mCameraFilePath)) {
                    // 判断是拍照还是选取的相册照片
                    File mFile = new File(mCameraFilePath);
                    Uri camerauri = Uri.fromFile(mFile);
                    if (!(mFile.exists() && mFile.isFile())) {
                        //适配AndroidQ相册选择返回值问题
                        Uri aQPhotoUri = data.getData();
                        File photoFile;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            photoFile = uri2FileApiQ(aQPhotoUri, this);
                        else
                            photoFile = uri2File(aQPhotoUri);
                        if (photoFile != null && photoFile.exists() && photoFile.isFile()) {
                            camerauri = Uri.fromFile(photoFile);
                            // The array callback from onShowFileChooser serves Android 5
                            // (LOLLIPOP) and later, the single-Uri one older versions; when the
                            // callback for this version is missing the method just ends.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                if (mUploadCallBackAboveL == null || camerauri == null) {
                                    return;
                                }
                                mUploadCallBackAboveL.onReceiveValue(new Uri[]{camerauri});
                                mUploadCallBackAboveL = null;
                            } else {
                                if (mUploadCallBack == null || camerauri == null) {
                                    return;
                                }
                                mUploadCallBack.onReceiveValue(camerauri);
                                mUploadCallBack = null;
                            }
                        } else {//用户选择相册的uri,需要转换成能被系统识别的uri
                            camerauri = file2Content(aQPhotoUri);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                if (mUploadCallBackAboveL == null || camerauri == null) {
                                    return;
                                }
                                mUploadCallBackAboveL.onReceiveValue(new Uri[]{camerauri});
                                mUploadCallBackAboveL = null;
                            } else {
                                if (mUploadCallBack == null || camerauri == null) {
                                    return;
                                }
                                mUploadCallBack.onReceiveValue(camerauri);
                                mUploadCallBack = null;
                            }
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (mUploadCallBackAboveL != null && camerauri != null) {
                                mUploadCallBackAboveL.onReceiveValue(new Uri[]{camerauri});
                                mUploadCallBackAboveL = null;
                                return;
                            }
                        } else {
                            if (mUploadCallBack != null && camerauri != null) {
                                mUploadCallBack.onReceiveValue(camerauri);
                                mUploadCallBack = null;
                                return;
                            }
                        }
                        // Reached when no matching callback was pending; any other leftover
                        // callback is answered with null.
                        clearUploadMessage();
                    }

                }
            } else if (requestCode == START_CROP_IMAGE_REQUEST) {
                // newPath is the crop output chosen in startPhoneCrop; only an existing regular
                // file there is delivered, otherwise pending callbacks get null.
                if (!TextUtils.isEmpty(newPath)) {
                    File mFile = new File(newPath);
                    if (mFile.exists() && mFile.isFile()) {
                        Uri camerauri = Uri.fromFile(mFile);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (mUploadCallBackAboveL != null && camerauri != null) {
                                mUploadCallBackAboveL.onReceiveValue(new Uri[]{camerauri});
                                mUploadCallBackAboveL = null;
                                return;
                            }
                        } else {
                            if (mUploadCallBack != null && camerauri != null) {
                                mUploadCallBack.onReceiveValue(camerauri);
                                mUploadCallBack = null;
                                return;
                            }
                        }
                    }
                }
                clearUploadMessage();
            } else if (requestCode == START_OPEN_PAGE) {
                // An opened page that finished with RESULT_OK answers the openPage request; under
                // START_OPEN_PAGE_WITH_PARAMS the page's "params" extra, written by its closePage
                // action, is forwarded.
                openPageResult();
            } else if (requestCode == START_OPEN_PAGE_WITH_PARAMS) {
                openPageResultWithParams(data.getStringExtra("params"));
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == REQUEST_CODE_FACE_AUTH) {
                faceAuthCallBackResultFail();
            } else if (requestCode == REQUEST_CODE_SCAN) {
                scanCancelResult();
            } else {
                // A cancelled chooser or crop must still answer the WebView, or later file inputs
                // stop working.
                clearUploadMessage();
            }
        } else {
            clearUploadMessage();
        }
    }

    /**
     * Crop output path, written by startPhoneCrop and read when the crop result arrives.
     */
    String newPath;

    /**
     * Asks the system crop activity to cut orgUri to a 1:1, 300x300 PNG written to newUri. From
     * Android 11 (R) the file goes into the public Pictures folder, earlier into this app's own
     * Pictures folder; the name uses the pattern yyyyMMddHHmmssSSS, giving "app_seal_pic_" plus 17
     * digits plus ".png". The result returns under START_CROP_IMAGE_REQUEST.
     */
    private void startPhoneCrop(Uri orgUri){
        Uri newUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File sealPic = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "app_seal_pic_" + CommonUtil.getCurrentTime("yyyyMMddHHmmssSSS") + ".png");
            newUri = Uri.fromFile(sealPic);
        }else{
            File sealPic = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "app_seal_pic_" + CommonUtil.getCurrentTime("yyyyMMddHHmmssSSS") + ".png");
            newUri = Uri.fromFile(sealPic);
        }
        newPath = newUri.getPath();
        Intent intent = new Intent("com.android.camera.action.CROP");
        // From API 24 the crop app needs a read grant to open orgUri.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra("corp", "false");
        intent.putExtra("scale", true);// 去黑边
        intent.putExtra("aspectY", 1);//裁剪框比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("outputX", 300);//裁剪后生成图片的宽
        intent.putExtra("outputY", 300);
        // With return-data false the cropped image is written to EXTRA_OUTPUT rather than returned
        // inside the result intent, which keeps the result small.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        //7.0兼容.在拍照,剪切等操作的时候都要对URI进行临时授权
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// 启动裁切并将图片输出到指定Uri
            intent.setDataAndType(orgUri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, newUri);
        } else {
            intent.setDataAndType(orgUri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, newUri);
        }
        startActivityForResult(intent, START_CROP_IMAGE_REQUEST);
    }

    /**
     * Answers each pending callback with null, which the WebView treats as a cancelled selection,
     * and clears both so a later result cannot deliver twice.
     */
    private void clearUploadMessage() {
        if (mUploadCallBackAboveL != null) {
            mUploadCallBackAboveL.onReceiveValue(null);
            mUploadCallBackAboveL = null;
        }

        if (mUploadCallBack != null) {
            mUploadCallBack.onReceiveValue(null);
            mUploadCallBack = null;
        }
    }

    private void showProgress() {
        // Reuses the dialog while it exists; only the first call after a dismiss builds a new one.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("数据加载中");
        }
        progressDialog.show();
    }

    private void dismissProgress() {
        // Nulls the dialog after dismissing it so a later showProgress builds a new one; does
        // nothing when no dialog is showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    File file;
    private String mCameraFilePath = "";
    String filePath = "";
    private Bitmap mBitmap = null;

    /**
     * 保存图片
     */
    public Uri saveImageBitmap(Bitmap bitmap, String name) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File image1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator);
            if (!image1.exists()) {
                image1.mkdirs();
            }
            // Also stored in the file field, replacing any earlier saved file.
            file = new File(image1, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                out.flush();
                return Uri.fromFile(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public File uri2FileApiQ(Uri orgUri, Context ctx) {
        File file = null;
        if (orgUri == null) {
            return file;
        }
        if (orgUri.getScheme().equals("file")) {
            file = new File(orgUri.getPath());
        } else if (orgUri.getScheme().equals("content")) {
            ContentResolver resolver = ctx.getContentResolver();
            // Math.random() lies in [0, 1), so (r + 1) * 1000 rounds to a number from 1000 to
            // 2000.
            long random = Math.round((Math.random() + 1) * 1000);
            // The millisecond time and the random number are added as longs before any text is
            // joined, so time 5000 and random 1234 give "6234." followed by the extension
            // MimeTypeMap finds for the content's MIME type, such as "jpg" for image/jpeg.
            String fileName = System.currentTimeMillis() + random + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(orgUri));
            File cacheFile = new File(ctx.getCacheDir().getAbsolutePath(), fileName);
            // Both streams close automatically; on an IOException the error is printed and null is
            // returned, because file is still null.
            try (InputStream ins = resolver.openInputStream(orgUri); FileOutputStream fos = new FileOutputStream(cacheFile)) {
                FileUtils.copy(ins, fos);
                file = cacheFile;
                return file;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Uri转File
     */
    private File uri2File(Uri orgUri) {
        // Path lookup for older versions: asks the media provider for the DATA column of orgUri,
        // and a null cursor falls back to the URI's own path. A null path returns null so the
        // caller falls back to file2Content.
        String path;
        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
        Cursor cursor = managedQuery(orgUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            path = orgUri.getPath();
        } else {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        }
        if (path != null) {
            return new File(path);
        } else {
            return null;
        }
    }


    /**
     * 把file类型的uri转换成content类型的uri
     */
    private Uri file2Content(Uri orgUri) {
        if (orgUri.getScheme().equals("file")) {
            Uri newUri = orgUri;
            String fileSchemetPath = orgUri.getEncodedPath();
            if (fileSchemetPath != null) {
                String path = Uri.decode(fileSchemetPath);
                ContentResolver cr = this.getContentResolver();
                StringBuffer buff = new StringBuffer();
                buff.append("(")
                        .append(MediaStore.Images.Media.DATA)
                        .append("=")
                        .append("?")
                        .append(")");
                Cursor cur = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID},
                        buff.toString(),
                        new String[]{path},
                        null);
                // index first holds the column index and is then overwritten with the row id; with
                // several matches the last row wins, and with none it stays 0, which keeps the
                // original URI.
                int index = 0;
                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    index = cur.getColumnIndex(MediaStore.Images.Media._ID);
                    index = cur.getInt(index);
                }
                cur.close();
                if (index != 0) {
                    Uri uri_temp = Uri.parse("content://media/external/images/media/"
                            + index);
                    if (uri_temp != null) {
                        newUri = uri_temp;
                    }
                }
            }
            return newUri;
        }
        return orgUri;
    }

    /**
     * One-time biometric token: set by the startBiometryAuth callback, returned by getCertToken,
     * and accepted by sign and decodeEnveloper in place of a pin. Those two actions reset it to
     * empty after a completed attempt and on JSON errors, so one token serves one operation.
     */
    String IFAAToken = "";
    /**
     * authFailure reports to authCallBack and finishes only while this is true.
     */
    boolean failQuit = true;
    boolean openPage = false;
    /**
     * Passed unchanged as the retry count to every SafeEngineUtil call that takes one.
     */
    private int retryTimes = 3;
    /**
     * Request codes 3 to 6 continue the 1 and 2 declared above; onActivityResult relies on all six
     * being different.
     */
    private final int START_CROP_IMAGE_REQUEST = 0x004;

    private final int REQUEST_CODE_FILE_CHOOSER = 0x003;

    private final int START_OPEN_PAGE_WITH_PARAMS = 0x006;

    private final int START_OPEN_PAGE = 0x005;

    /**
     * Runs on the bridge thread and returns the synchronous answer. result starts empty and stays
     * so for actions that answer later through a callback or only act, such as back, faceAuth,
     * scan, the payments and closePage, so the script gets an empty string back from those. A
     * missing or unknown action gives the invalid-request failure.
     */
    private String dealJson(JSONObject object) {
        String result = "";
        if (object.has("action")) {
            String action = object.optString("action");
            if (action.equals("back")) {
                // finish must run on the main thread, so it is posted; the call returns before the
                // activity closes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            } else if (action.equals("faceAuth")) {
                // Without a "callback" only a toast is shown; with one, both callBack and the
                // separate face-result pair are set from it.
                if (object.has("callback")) {
                    callBack = object.optString("callback");
                    callBackId = object.optString("callbackId");
                    if (object.has("params")) {
                        try {
                            JSONObject paramsObject = object.getJSONObject("params");
                            // Only a params object with "urlString" starts face authentication;
                            // name, idNumber and phone are optional and default to empty. The
                            // outcome reaches the page through faceAuthCallBackResult or
                            // faceAuthCallBackResultFail from onActivityResult.
                            if (paramsObject.has("urlString")) {
                                authresultcallBack = object.optString("callback");
                                authresultcallBackId = object.optString("callbackId");
                                String faceAuthUrl = paramsObject.optString("urlString");
                                String nameStr = "";
                                String idNumStr = "";
                                String phoneStr = "";
                                if (paramsObject.has("name")) {
                                    nameStr = paramsObject.optString("name");
                                }
                                if (paramsObject.has("idNumber")) {
                                    idNumStr = paramsObject.optString("idNumber");
                                }
                                if (paramsObject.has("phone")) {
                                    phoneStr = paramsObject.optString("phone");
                                }
                                CaAuthUi.startAuthActivity(AppWebActivity.this, faceAuthUrl, nameStr, idNumStr, phoneStr);
                            }
                        } catch (JSONException e) {
                            result = JsonUtil.getJsonFail(e.getMessage());
                        }
                    }
                } else {
                    CommonUtil.showToast(AppWebActivity.this, "无回调地址");
                }
            } else if (action.equals("aliPayAuth")) {
                if (object.has("callback")) {
                    callBack = object.optString("callback");
                    callBackId = object.optString("callbackId");
                    if (object.has("params")) {
                        try {
                            JSONObject paramsObject = object.getJSONObject("params");
                            if (paramsObject.has("state")) {
                                String state = paramsObject.optString("state");
                                // "release" "1" selects the release environment and any other
                                // value the test one; the choice stays in isRelease for later
                                // aliPayAuth calls in this activity, and without "release" the
                                // previous value is kept.
                                if (paramsObject.has("release")) {
                                    if (paramsObject.optString("release").equals("1")) {
                                        isRelease = true;
                                    } else {
                                        isRelease = false;
                                    }
                                }
                                // The SDK reports through caResult: code 0 is passed on as
                                // JsonUtil.CODE_SUCCESS with the data as auth code, any other code
                                // is passed on unchanged with an empty auth code.
                                CaAuthSdk.getInstance(isRelease ? CaAuthSdk.ENV_RELEASE : CaAuthSdk.ENV_TEST).aliPayAuth(this, state, new CaCallBack() {
                                    @Override
                                    public void caResult(ResultBean resultBean) {
                                        if (resultBean.getCode() == 0) {
                                            aliPayAuthResult(JsonUtil.CODE_SUCCESS, resultBean.getMsg(), resultBean.getData());
                                        } else {
                                            aliPayAuthResult(resultBean.getCode(), resultBean.getMsg(), "");
                                        }
                                    }
                                });
                            } else {
                                // Without "state" the failure is returned directly and the stored
                                // callback is not called.
                                result = JsonUtil.getJsonFail("状态为空");
                            }
                        } catch (JSONException e) {
                            result = JsonUtil.getJsonFail(e.getMessage());
                        }
                    }
                } else {
                    CommonUtil.showToast(AppWebActivity.this, "无回调地址");
                }
            } else if (action.equals("authCompletion")) {
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("code")) {
                            String code = paramsObject.optString("code");
                            String state = "";
                            if (paramsObject.has("state")) {
                                state = paramsObject.optString("state");
                            }
                            // Only with a registered authCallBack does anything happen: the
                            // activity is finished first and the callback then gets state and code
                            // on the bridge thread. state defaults to empty when absent.
                            if (authCallBack != null) {
                                finish();
                                authCallBack.authResult(new AuthResultBean(state, code));
                            }
                        } else {
                            result = JsonUtil.getJsonFail("状态码为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }
            } else if (action.equals("authFailure")) {
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("code")) {
                            String code = paramsObject.optString("code");
                            String msg = "";
                            String domain = "";
                            if (paramsObject.has("msg")) {
                                msg = paramsObject.optString("msg");
                            }
                            if (paramsObject.has("domain")) {
                                domain = paramsObject.optString("domain");
                            }
                            // Here the callback runs before finish, the reverse of authCompletion;
                            // msg and domain default to empty.
                            if (failQuit) {
                                if (authCallBack != null) {
                                    authCallBack.authFail(new AuthFailBean(code, msg, domain));
                                    finish();
                                }
                            }
                        } else {
                            result = JsonUtil.getJsonFail("状态码为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }
            } else if (action.equals("localMobileAuth")) {

            } else if (action.equals("deviceInfo")) {
                // The seven values are passed by position alongside CommonConst.DEVICE_INFO_LIST,
                // so adding or reordering one means changing both. versionCode holds the package's
                // versionName and keeps "1.1.1" when the package lookup fails.
                String deviceId = CommonUtil.getDeviceId(this);
                PackageManager pm = getPackageManager();
                PackageInfo pi;
                String versionCode = "1.1.1";
                try {
                    pi = pm.getPackageInfo(getPackageName(), 0);
                    versionCode = pi.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }
                String versionOS = Build.VERSION.RELEASE;
                String phoneModel = Build.MODEL;
                String brand = Build.BRAND;
                result = JsonUtil.getJsonListSuccess("获取设备信息集合成功", CommonConst.DEVICE_INFO_LIST,
                        new String[]{deviceId, versionCode, "个人多源SDK", "android", versionOS, phoneModel, brand});
            } else if (action.equals("getUserInfo")) {
                // Returns the three values taken from intent extras in onCreate.
                result = JsonUtil.getJsonListSuccess("获取用户信息成功", CommonConst.USER_INFO_LIST, new String[]{name, idNumber, phone});
            } else if (action.equals("setEnvConfiguration")) {
                // Stores the environment later certificate and data actions read: "release" is
                // required, "isCoordinateEncryptKey" "1" turns coordinate mode on while any other
                // value or none turns it off, and a missing "domain" stores an empty domain.
                // Example: {"release":"1","domain":"d1"} makes later readAllCerts list the
                // certificates stored under d1.
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("release")) {
                            if (paramsObject.optString("release").equals("1")) {
                                SpUtil.getInstance(AppWebActivity.this).setBoolean(CommonValue.SP_KEY_IS_RELEASE, true);
                            } else {
                                SpUtil.getInstance(AppWebActivity.this).setBoolean(CommonValue.SP_KEY_IS_RELEASE, false);
                            }
                            String coordinateStr = paramsObject.optString("isCoordinateEncryptKey");
                            if (coordinateStr.equals("1")) {
                                SpUtil.getInstance(AppWebActivity.this).setBoolean(CommonValue.SP_KEY_IS_COORDINATE_ENCRYPT_KEY, true);
                            } else {
                                SpUtil.getInstance(AppWebActivity.this).setBoolean(CommonValue.SP_KEY_IS_COORDINATE_ENCRYPT_KEY, false);
                            }
                            if (paramsObject.has("domain")) {
                                String domain = paramsObject.optString("domain");
                                SpUtil.getInstance(AppWebActivity.this).setString(CommonValue.SP_KEY_DOMAIN, domain);
                            } else {
                                SpUtil.getInstance(AppWebActivity.this).setString(CommonValue.SP_KEY_DOMAIN, "");
                            }
                            result = JsonUtil.getJsonSuccessWithoutData("设置环境成功");
                        } else {
                            result = JsonUtil.getJsonFail("是否正式环境为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("setUrl")) {
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        // "ucmURL" is optional: without it nothing is stored, yet the call still
                        // reports success.
                        if (paramsObject.has("ucmURL")) {
                            String ucmURL = paramsObject.optString("ucmURL");
                            SpUtil.getInstance(AppWebActivity.this).setString(CommonValue.SP_KEY_UCM_URL, ucmURL);
                        }
                        result = JsonUtil.getJsonSuccessWithoutData("设置地址成功");
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("setStatusBarStyle")) {
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        // Window changes must run on the main thread, so both are posted; "mode"
                        // "1" clears the system UI flags and any other value asks for dark status
                        // bar text.
                        if (paramsObject.has("mode")) {
                            String mode = paramsObject.optString("mode");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Window window = getWindow();
                                    if (mode.equals("1")) {
                                        //状态栏浅色文字
                                        window.getDecorView().setSystemUiVisibility(0);
                                    } else {
                                        //状态栏深色文字
                                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                                    }
                                }
                            });
                        }
                        // barColor goes to Color.parseColor, so it must be a form such as
                        // "#RRGGBB" or "#AARRGGBB". The success below is returned before the
                        // posted changes run, so it does not confirm they were applied.
                        if (paramsObject.has("barColor")) {
                            String barColor = paramsObject.optString("barColor");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Window window = getWindow();
                                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                    window.setStatusBarColor(Color.parseColor(barColor));
                                }
                            });
                        }
                        result = JsonUtil.getJsonSuccessWithoutData("设置状态栏成功");
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("closePage")) {
                // The params object is put into this activity's own launching intent and returned
                // with RESULT_OK; a parent that started this screen under
                // START_OPEN_PAGE_WITH_PARAMS reads it as "params". Missing or non-object params
                // send {}.
                JSONObject paramsObject = new JSONObject();
                if (object.has("params")) {
                    try {
                        paramsObject = object.getJSONObject("params");
                    } catch (JSONException e) {
                        paramsObject = new JSONObject();
                    }
                }
                Intent intent = getIntent();
                intent.putExtra("params", paramsObject.toString());
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else if (action.equals("generateP10")) {
                // Creates a key container and certificate request. The pin comes from "pin", or
                // with "reusePin" "1" from the first certificate stored under the current domain,
                // failing when there is none. A non-empty "DN" selects generateP10WithDN; an empty
                // or absent DN falls back to "commonName", and with neither the call fails.
                // "algorithmType" is required.
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        boolean haveCachePin = false;
                        if (paramsObject.has("reusePin")) {
                            if (paramsObject.optString("reusePin").equals("1")) {
                                haveCachePin = true;
                            }
                        }
                        if (paramsObject.has("pin") || haveCachePin) {
                            String pin;
                            if (haveCachePin) {
                                String domain = SpUtil.getInstance(AppWebActivity.this).getString(CommonValue.SP_KEY_DOMAIN);
                                List<Cert> certList = SpUtil.getInstance(AppWebActivity.this).getCertList(domain);
                                if (certList.size() > 0) {
                                    pin = certList.get(0).getPin();
                                } else {
                                    return JsonUtil.getJsonFail("本地无证书");
                                }
                            } else {
                                pin = paramsObject.optString("pin");
                            }
                            boolean useDN = false;
                            String commonName = "";
                            if (paramsObject.has("DN")) {
                                commonName = paramsObject.optString("DN");
                                if (!TextUtils.isEmpty(commonName)) {
                                    useDN = true;
                                } else if (paramsObject.has("commonName")) {
                                    commonName = paramsObject.optString("commonName");
                                } else {
                                    return JsonUtil.getJsonFail("姓名为空");
                                }
                            } else if (paramsObject.has("commonName")) {
                                commonName = paramsObject.optString("commonName");
                            } else {
                                return JsonUtil.getJsonFail("姓名为空");
                            }
                            String algType = "";
                            if (paramsObject.has("algorithmType")) {
                                algType = paramsObject.optString("algorithmType");
                            } else {
                                return JsonUtil.getJsonFail("证书类型为空");
                            }
                            String domain = SpUtil.getInstance(AppWebActivity.this).getString(CommonValue.SP_KEY_DOMAIN);
                            // The environment flag is read from storage here, not from the
                            // isRelease field, and this local hides that field for the rest of the
                            // branch.
                            boolean isRelease = SpUtil.getInstance(AppWebActivity.this).getBoolean_true(CommonValue.SP_KEY_IS_RELEASE);
                            String[] array;
                            if (useDN) {
                                array = SafeEngineUtil.generateP10WithDN(AppWebActivity.this, pin, commonName, algType, domain, isRelease, retryTimes, "");
                            } else {
                                array = SafeEngineUtil.generateP10(AppWebActivity.this, pin, commonName, algType, domain, isRelease, retryTimes, "");
                            }
                            // SafeEngineUtil returns an array: a non-empty [0] is the new
                            // container id and [1] the request; an empty [0] means failure, with
                            // error details in [1] to [3].
                            if (!TextUtils.isEmpty(array[0])) {
                                result = JsonUtil.getJsonListSuccess("生成p10成功", new String[]{"containerId", "P10"}, new String[]{array[0], array[1]});
                            } else {
                                //生成p10失败
                                result = JsonUtil.getJsonFailWithErrorList(array[1], array[2], array[3]);
                            }
                        } else {
                            result = JsonUtil.getJsonFail("证书密码为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("saveData")) {
                // Read-modify-write of the domain's single data object. Example: stored {"a":"1"}
                // plus key "b" and value "2" is saved as {"a":"1","b":"2"}; an existing key is
                // overwritten. Both "key" and "value" are required.
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("key")) {
                            String key = paramsObject.optString("key");
                            if (paramsObject.has("value")) {
                                String value = paramsObject.optString("value");
                                String domain = SpUtil.getInstance(AppWebActivity.this).getString(CommonValue.SP_KEY_DOMAIN);
                                JSONObject values = savedData(domain);
                                values.put(key, value);
                                SpUtil.getInstance(AppWebActivity.this).saveLocalData(values.toString(), domain);
                                result = JsonUtil.getJsonSuccessWithoutData("数据存储成功");
                            } else {
                                result = JsonUtil.getJsonFail("value为空");
                            }
                        } else {
                            result = JsonUtil.getJsonFail("key为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("readData")) {
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("key")) {
                            String key = paramsObject.optString("key");
                            String domain = SpUtil.getInstance(AppWebActivity.this).getString(CommonValue.SP_KEY_DOMAIN);
                            // A key that was never saved reads as an empty string, and the call
                            // still reports success.
                            String valueJson = savedData(domain).optString(key);
                            result = JsonUtil.getJsonSuccessWithoutKey("数据读取成功", valueJson);
                        } else {
                            result = JsonUtil.getJsonFail("key为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("verifyPin")) {
                // Checks pin against the private key stored with the certificate for containerId
                // in the current domain; a wrong pin returns a failure with empty data, and a
                // library exception returns its message.
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("pin")) {
                            String pin = paramsObject.optString("pin");
                            if (paramsObject.has("containerId")) {
                                String containerId = paramsObject.optString("containerId");
                                String domain = SpUtil.getInstance(AppWebActivity.this).getString(CommonValue.SP_KEY_DOMAIN);
                                Cert cert = SpUtil.getInstance(AppWebActivity.this).getCert(containerId, domain);
                                if (cert != null) {
                                    String privateKey = cert.getPrivateKey();
                                    try {
                                        boolean isVerify = SafeEngineUtil.verifyPin(AppWebActivity.this, privateKey, pin);
                                        if (isVerify) {
                                            result = JsonUtil.getJsonSuccessWithoutData("证书密码正确");
                                        } else {
                                            result = JsonUtil.getJsonFailWithData("证书密码错误", "");
                                        }
                                    } catch (ScskResultException e) {
                                        result = JsonUtil.getJsonFailWithData(e.getMessage(), "");
                                    }
                                } else {
                                    result = JsonUtil.getJsonFail("证书不存在");
                                }
                            } else {
                                result = JsonUtil.getJsonFail("containerId为空");
                            }
                        } else {
                            result = JsonUtil.getJsonFail("证书密码为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("changePin")) {
                // Re-encrypts the stored key under newPin. With coordinate mode off, changePin
                // returns "0" and the new private key on success. With it on, the certificate's
                // userInfo is parsed: signAlg "2" uses changePinPart, which returns a new private
                // key and a new encryption key in [1] and [2]; any other signAlg uses changePin.
                // On success the new pin and keys are saved with the certificate.
                if (object.has("params")) {
                    JSONObject paramsObject = null;
                    try {
                        paramsObject = object.getJSONObject("params");
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                        return result;
                    }
                    if (paramsObject.has("oldPin")) {
                        String oldPin = paramsObject.optString("oldPin");
                        if (paramsObject.has("newPin")) {
                            String newPin = paramsObject.optString("newPin");
                            if (paramsObject.has("containerId")) {
                                String containerId = paramsObject.optString("containerId");
                                String domain = SpUtil.getInstance(AppWebActivity.this).getString(CommonValue.SP_KEY_DOMAIN);
                                Cert cert = SpUtil.getInstance(AppWebActivity.this).getCert(containerId, domain);
                                if (cert != null) {
                                    String privateKey = cert.getPrivateKey();
                                    try {
                                        if (!SpUtil.getInstance(AppWebActivity.this).getBoolean(CommonValue.SP_KEY_IS_COORDINATE_ENCRYPT_KEY)) {
                                            String[] array = SafeEngineUtil.changePin(AppWebActivity.this, privateKey, oldPin, newPin);
                                            if (array[0].equals("0")) {
                                                cert.setPrivateKey(array[1]);
                                                cert.setPin(newPin);
                                                SpUtil.getInstance(AppWebActivity.this).saveCert(cert, domain);
                                                result = JsonUtil.getJsonSuccessWithoutData("修改密码成功");
                                            } else {
                                                result = JsonUtil.getJsonFailWithData("修改密码失败", "");
                                            }
                                        } else {
                                            try {
                                                String userInfo = cert.getUserInfo();
                                                // userInfo must be the text of a JSON object;
                                                // otherwise JSONException leads to a failure and
                                                // nothing is changed.
                                                JSONObject infoObject = new JSONObject(userInfo);
                                                String signAlg = infoObject.optString("signAlg");
                                                if (signAlg.equals("2")) {
                                                    String encryptKey = cert.getEncryptKey();
                                                    String[] arrays = SafeEngineUtil.changePinPart(AppWebActivity.this, privateKey, encryptKey, oldPin, newPin);
                                                    if (arrays[0].equals("0")) {
                                                        String newPriKey = arrays[1];
                                                        String newEncKey = arrays[2];
                                                        cert.setPrivateKey(newPriKey);
                                                        cert.setEncryptKey(newEncKey);
                                                        cert.setPin(newPin);
                                                        SpUtil.getInstance(AppWebActivity.this).saveCert(cert, domain);
                                                        result = JsonUtil.getJsonSuccessWithoutData("修改密码成功");
                                                    } else {
                                                        result = JsonUtil.getJsonFailWithData("修改密码失败", "");
                                                    }
                                                } else {
                                                    String[] array = SafeEngineUtil.changePin(AppWebActivity.this, privateKey, oldPin, newPin);
                                                    if (array[0].equals("0")) {
                                                        cert.setPrivateKey(array[1]);
                                                        cert.setPin(newPin);
                                                        SpUtil.getInstance(AppWebActivity.this).saveCert(cert, domain);
                                                        result = JsonUtil.getJsonSuccessWithoutData("修改密码成功");
                                                    } else {
                                                        result = JsonUtil.getJsonFailWithData("修改密码失败", "");
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                result = JsonUtil.getJsonFail(e.getMessage());
                                            }
                                        }
                                    } catch (ScskResultException e) {
                                        result = JsonUtil.getJsonFailWithData(e.getMessage(), "");
                                    }
                                } else {
                                    result = JsonUtil.getJsonFail("证书不存在");
                                }
                            } else {
                                result = JsonUtil.getJsonFail("containerId为空");
                            }
                        } else {
                            result = JsonUtil.getJsonFail("新证书密码为空");
                        }
                    } else {
                        result = JsonUtil.getJsonFail("旧证书密码为空");
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("resetPin")) {
                // Like changePin, but the old pin is the one stored with the certificate, so the
                // page sends only newPin. Library failures add array[1], or the exception's error
                // code, as an extra field.
                if (object.has("params")) {
                    JSONObject paramsObject = null;
                    try {
                        paramsObject = object.getJSONObject("params");
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                        return result;
                    }
                    if (paramsObject.has("newPin")) {
                        String newPin = paramsObject.optString("newPin");
                        if (paramsObject.has("containerId")) {
                            String containerId = paramsObject.optString("containerId");
                            String domain = SpUtil.getInstance(AppWebActivity.this).getString(CommonValue.SP_KEY_DOMAIN);
                            Cert cert = SpUtil.getInstance(AppWebActivity.this).getCert(containerId, domain);
                            if (cert != null) {
                                String privateKey = cert.getPrivateKey();
                                String pin = cert.getPin();
                                try {
                                    if (!SpUtil.getInstance(AppWebActivity.this).getBoolean(CommonValue.SP_KEY_IS_COORDINATE_ENCRYPT_KEY)) {
                                        String[] array = SafeEngineUtil.changePin(AppWebActivity.this, privateKey, pin, newPin);
                                        if (array[0].equals("0")) {
                                            cert.setPrivateKey(array[1]);
                                            cert.setPin(newPin);
                                            SpUtil.getInstance(AppWebActivity.this).saveCert(cert, domain);
                                            result = JsonUtil.getJsonSuccessWithoutData("重置密码成功");
                                        } else {
                                            result = JsonUtil.getJsonFailWithData("重置密码失败", array[1], "");
                                        }
                                    } else {
                                        try {
                                            String userInfo = cert.getUserInfo();
                                            JSONObject infoObject = new JSONObject(userInfo);
                                            String signAlg = infoObject.optString("signAlg");
                                            if (signAlg.equals("2")) {
                                                String encryptKey = cert.getEncryptKey();
                                                String[] arrays = SafeEngineUtil.changePinPart(AppWebActivity.this, privateKey, encryptKey, pin, newPin);
                                                if (arrays[0].equals("0")) {
                                                    String newPriKey = arrays[1];
                                                    String newEncKey = arrays[2];
                                                    cert.setPrivateKey(newPriKey);
                                                    cert.setEncryptKey(newEncKey);
                                                    cert.setPin(newPin);
                                                    SpUtil.getInstance(AppWebActivity.this).saveCert(cert, domain);
                                                    result = JsonUtil.getJsonSuccessWithoutData("重置密码成功");
                                                } else {
                                                    result = JsonUtil.getJsonFailWithData("重置密码失败", arrays[1], "");
                                                }
                                            } else {
                                                String[] array = SafeEngineUtil.changePin(AppWebActivity.this, privateKey, pin, newPin);
                                                if (array[0].equals("0")) {
                                                    cert.setPrivateKey(array[1]);
                                                    cert.setPin(newPin);
                                                    SpUtil.getInstance(AppWebActivity.this).saveCert(cert, domain);
                                                    result = JsonUtil.getJsonSuccessWithoutData("重置密码成功");
                                                } else {
                                                    result = JsonUtil.getJsonFailWithData("重置密码失败", array[1], "");
                                                }
                                            }
                                        } catch (JSONException e) {
                                            result = JsonUtil.getJsonFail(e.getMessage());
                                        }
                                    }
                                } catch (ScskResultException e) {
                                    result = JsonUtil.getJsonFailWithData(e.getMessage(), e.getErrorCode() + "", "");
                                }
                            } else {
                                result = JsonUtil.getJsonFail("证书不存在");
                            }
                        } else {
                            result = JsonUtil.getJsonFail("containerId为空");
                        }
                    } else {
                        result = JsonUtil.getJsonFail("新证书密码为空");
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("saveCert")) {
                // Attaches issued certificates to an existing container: "signCert",
                // "encryptCert", "encryptKey" and "containerId" are all required and the container
                // must already be stored. The certificates are set on the record first, but the
                // record is saved only on a success path.
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("signCert")) {
                            String signCert = paramsObject.optString("signCert");
                            if (paramsObject.has("encryptCert")) {
                                String encryptCert = paramsObject.optString("encryptCert");
                                if (paramsObject.has("encryptKey")) {
                                    String encryptKey = paramsObject.optString("encryptKey");
                                    if (paramsObject.has("containerId")) {
                                        String containerId = paramsObject.optString("containerId");
                                        String domain = SpUtil.getInstance(AppWebActivity.this).getString(CommonValue.SP_KEY_DOMAIN);
                                        Cert cert = SpUtil.getInstance(AppWebActivity.this).getCert(containerId, domain);
                                        if (cert != null) {
                                            String pin = cert.getPin();
                                            String userInfo = "";
                                            if (paramsObject.has("userInfo")) {
                                                userInfo = paramsObject.optString("userInfo");
                                                cert.setUserInfo(userInfo);
                                            }
                                            cert.setSignCert(signCert);
                                            cert.setEncryptCert(encryptCert);
                                            // Coordinate mode off: encryptKey is stored as given.
                                            if (!SpUtil.getInstance(AppWebActivity.this).getBoolean(CommonValue.SP_KEY_IS_COORDINATE_ENCRYPT_KEY)) {
                                                cert.setEncryptKey(encryptKey);
                                                SpUtil.getInstance(AppWebActivity.this).saveCert(cert, domain);
                                                result = JsonUtil.getJsonSuccessWithoutData("存储证书成功");
                                            } else {
                                                // Coordinate mode on: userInfo must be given as
                                                // JSON, since parsing the empty default throws
                                                // JSONException and ends in a failure. signAlg "2"
                                                // runs dealD1Secret with the stored private key and
                                                // pin and stores its [1] as the encryption key; any
                                                // other value stores encryptKey as given.
                                                JSONObject infoObject = new JSONObject(userInfo);
                                                String signAlg = infoObject.optString("signAlg");
                                                if (signAlg.equals("2")) {
                                                    String[] array = SafeEngineUtil.dealD1Secret(AppWebActivity.this, encryptKey, encryptCert, cert.getPrivateKey(), pin);
                                                    if (array[0].equals("0")) {
                                                        String part2Key = array[1];
                                                        cert.setEncryptKey(part2Key);
                                                        SpUtil.getInstance(AppWebActivity.this).saveCert(cert, domain);
                                                        result = JsonUtil.getJsonSuccessWithoutData("存储证书成功");
                                                    } else {
                                                        result = JsonUtil.getJsonFail(array[1]);
                                                    }
                                                } else {
                                                    cert.setEncryptKey(encryptKey);
                                                    SpUtil.getInstance(AppWebActivity.this).saveCert(cert, domain);
                                                    result = JsonUtil.getJsonSuccessWithoutData("存储证书成功");
                                                }
                                            }
                                        } else {
                                            result = JsonUtil.getJsonFail("证书不存在");
                                        }
                                    } else {
                                        result = JsonUtil.getJsonFail("containerId为空");
                                    }
                                } else {
                                    result = JsonUtil.getJsonFail("加密私钥为空");
                                }
                            } else {
                                result = JsonUtil.getJsonFail("加密证书为空");
                            }
                        } else {
                            result = JsonUtil.getJsonFail("签名证书为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("readCert")) {
                // Returns the two certificates and userInfo stored for containerId; private keys
                // and pins are not included.
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("containerId")) {
                            String containerId = paramsObject.optString("containerId");
                            String domain = SpUtil.getInstance(AppWebActivity.this).getString(CommonValue.SP_KEY_DOMAIN);
                            Cert cert = SpUtil.getInstance(AppWebActivity.this).getCert(containerId, domain);
                            if (cert != null) {
                                String signCert = cert.getSignCert();
                                String encryptCert = cert.getEncryptCert();
                                String userInfo = cert.getUserInfo();
                                result = JsonUtil.getJsonListSuccess("读取证书成功", new String[]{"signCert", "encryptCert", "userInfo"},
                                        new String[]{signCert, encryptCert, userInfo});
                            } else {
                                result = JsonUtil.getJsonFail("证书不存在");
                            }
                        } else {
                            result = JsonUtil.getJsonFail("containerId为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("readAllCerts")) {
                // Lists every certificate stored under the current domain, which is whatever
                // setEnvConfiguration saved last.
                String domain = SpUtil.getInstance(AppWebActivity.this).getString(CommonValue.SP_KEY_DOMAIN);
                List<Cert> certList = SpUtil.getInstance(AppWebActivity.this).getCertList(domain);
                result = JsonUtil.getCertListSuccess("读取证书列表成功", "certList", certList);
            } else if (action.equals("deleteCert")) {
                // No check for "params" here: without it getJSONObject throws JSONException and
                // the call fails with that message.
                try {
                    JSONObject paramsObject = object.getJSONObject("params");
                    if (paramsObject.has("containerId")) {
                        String containerId = paramsObject.optString("containerId");
                        String domain = SpUtil.getInstance(AppWebActivity.this).getString(CommonValue.SP_KEY_DOMAIN);
                        SpUtil.getInstance(AppWebActivity.this).deleteCert(containerId, domain);
                        result = JsonUtil.getJsonSuccessWithoutData("删除证书成功");
                    } else {
                        result = JsonUtil.getJsonFail("containerId为空");
                    }
                } catch (JSONException e) {
                    result = JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (action.equals("encodeEnveloper")) {
                // Encrypts plain to the given encryption certificate; no stored container is
                // involved. [0] "0" means success with the cipher in [1], otherwise [1] is the
                // error text.
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("plain")) {
                            String plain = paramsObject.optString("plain");
                            if (paramsObject.has("encryptCert")) {
                                String encryptCert = paramsObject.optString("encryptCert");
                                String[] array = SafeEngineUtil.encodeEnveloper(AppWebActivity.this, encryptCert, plain);
                                if (array[0].equals("0")) {
                                    result = JsonUtil.getJsonSuccess("加密成功", "cipher", array[1]);
                                } else {
                                    result = JsonUtil.getJsonFail(array[1]);
                                }
                            } else {
                                result = JsonUtil.getJsonFail("加密证书");
                            }
                        } else {
                            result = JsonUtil.getJsonFail("待加密原文为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("decodeEnveloper")) {
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("cipher")) {
                            String cipher = paramsObject.optString("cipher");
                            if (paramsObject.has("containerId")) {
                                String containerId = paramsObject.optString("containerId");
                                String pin = "";
                                if (paramsObject.has("pin")) {
                                    pin = paramsObject.optString("pin");
                                }
                                String token = "";
                                if (paramsObject.has("token")) {
                                    token = paramsObject.optString("token");
                                }
                                String share = "0";
                                if (paramsObject.has("share")) {
                                    share = paramsObject.optString("share");
                                }
                                String[] arrays;
                                // This early return, like those for a bad token or a missing
                                // certificate, happens before IFAAToken is reset, so the token
                                // stays as it was after them.
                                if (TextUtils.isEmpty(pin) && TextUtils.isEmpty(token)) {
                                    return JsonUtil.getJsonFail("pin和token不能同时为空");
                                } else {
                                    String domain = SpUtil.getInstance(AppWebActivity.this).getString(CommonValue.SP_KEY_DOMAIN);
                                    Cert cert = SpUtil.getInstance(AppWebActivity.this).getCert(containerId, domain);
                                    if (cert != null) {
                                        if (TextUtils.isEmpty(pin)) {
                                            String ifaatoken = token;
                                            if (ifaatoken.equals(IFAAToken)) {
                                                pin = cert.getPin();
                                            } else {
                                                return JsonUtil.getJsonFail("免密token无效");
                                            }
                                        }
                                        if (!SpUtil.getInstance(AppWebActivity.this).getBoolean(CommonValue.SP_KEY_IS_COORDINATE_ENCRYPT_KEY)) {
                                            if (share.equals("1")) {
                                                arrays = SafeEngineUtil.decodeEnveloper5652(AppWebActivity.this, cipher, containerId, pin, domain, retryTimes, "");
                                            } else {
                                                arrays = SafeEngineUtil.decodeEnveloper(AppWebActivity.this, cipher, containerId, pin, domain, retryTimes, "");
                                            }
                                        } else {
                                            try {
                                                String userInfo = cert.getUserInfo();
                                                JSONObject infoObject = new JSONObject(userInfo);
                                                String signAlg = infoObject.optString("signAlg");
                                                if (signAlg.equals("2")) {
                                                    String encryptKey = cert.getEncryptKey();
                                                    if (share.equals("1")) {
                                                        arrays = SafeEngineUtil.decodeEnveloperPart5652(AppWebActivity.this, cipher, encryptKey, pin, retryTimes, "");
                                                    } else {
                                                        arrays = SafeEngineUtil.decodeEnveloperPart(AppWebActivity.this, cipher, encryptKey, pin, retryTimes, "");
                                                    }
                                                } else {
                                                    if (share.equals("1")) {
                                                        arrays = SafeEngineUtil.decodeEnveloper5652(AppWebActivity.this, cipher, containerId, pin, domain, retryTimes, "");
                                                    } else {
                                                        arrays = SafeEngineUtil.decodeEnveloper(AppWebActivity.this, cipher, containerId, pin, domain, retryTimes, "");
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                result = JsonUtil.getJsonFail(e.getMessage());
                                                IFAAToken = "";
                                                return result;
                                            }
                                        }
                                        // On failure [1] is the message, [0] the code and [2]
                                        // extra data.
                                        if (arrays[0].equals("0")) {
                                            result = JsonUtil.getJsonSuccess("解密成功", "plain", arrays[1]);
                                        } else {
                                            result = JsonUtil.getJsonFailWithData(arrays[1], arrays[0], "", arrays[2]);
                                        }
                                    } else {
                                        return JsonUtil.getJsonFail("证书不存在");
                                    }
                                }
                                // Reset after a completed attempt, successful or not, so a token
                                // works for one decryption only.
                                IFAAToken = "";
                            } else {
                                result = JsonUtil.getJsonFail("containerId为空");
                            }
                        } else {
                            result = JsonUtil.getJsonFail("密文为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                        IFAAToken = "";
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("AESCrypt")) {
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("message")) {
                            String message = paramsObject.optString("message");
                            if (paramsObject.has("operation")) {
                                String operation = paramsObject.optString("operation");
                                String mode = paramsObject.optString("mode");
                                if (operation.equals("0")) {
                                    String result2 = "";
                                    if (mode.equals("1")) {
                                        result2 = SafeEngineUtil.encryptAESWithIv(message);
                                    } else {
                                        result2 = SafeEngineUtil.encryptAES(message);
                                    }
                                    if (!TextUtils.isEmpty(result2)) {
                                        result = JsonUtil.getJsonSuccess("加密成功", "message", result2);
                                    } else {
                                        result = JsonUtil.getJsonFail("加密失败");
                                    }
                                } else {
                                    String result2 = "";
                                    if (mode.equals("1")) {
                                        result2 = SafeEngineUtil.decryptAESWithIv(message);
                                    } else {
                                        result2 = SafeEngineUtil.decryptAES(message);
                                    }
                                    if (!TextUtils.isEmpty(result2)) {
                                        result = JsonUtil.getJsonSuccess("解密成功", "message", result2);
                                    } else {
                                        result = JsonUtil.getJsonFail("解密失败");
                                    }
                                }
                            } else {
                                result = JsonUtil.getJsonFail("加解密类型为空");
                            }
                        } else {
                            result = JsonUtil.getJsonFail("原文为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("sign")) {
                // Signs content with the container's key; the pin-or-token check comes before
                // "containerId" and "algorithmType" are checked. "msgWrapper" "1" turns on pkcs1.
                // "share" "1" selects signRawDataWithP7, which takes signHash (0 when absent) but
                // no environment flag, while signRawData takes the stored release flag instead.
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("content")) {
                            String content = paramsObject.optString("content");
                            String pin = "";
                            if (paramsObject.has("pin")) {
                                pin = paramsObject.optString("pin");
                            }
                            String token = "";
                            if (paramsObject.has("token")) {
                                token = paramsObject.optString("token");
                            }
                            String share = "0";
                            if (paramsObject.has("share")) {
                                share = paramsObject.optString("share");
                            }
                            int signHash = 0;
                            if (paramsObject.has("signHash")) {
                                signHash = paramsObject.optInt("signHash");
                            }
                            if (TextUtils.isEmpty(pin) && TextUtils.isEmpty(token)) {
                                return JsonUtil.getJsonFail("pin和token不能同时为空");
                            } else {
                                if (paramsObject.has("containerId")) {
                                    String containerId = paramsObject.optString("containerId");
                                    if (paramsObject.has("algorithmType")) {
                                        String algType = paramsObject.optString("algorithmType");
                                        String domain = SpUtil.getInstance(AppWebActivity.this).getString(CommonValue.SP_KEY_DOMAIN);
                                        Cert cert = SpUtil.getInstance(AppWebActivity.this).getCert(containerId, domain);
                                        String[] array;
                                        if (cert != null) {
                                            boolean pkcs1 = false;
                                            if (paramsObject.has("msgWrapper")) {
                                                String msgwrapper = paramsObject.optString("msgWrapper");
                                                if (msgwrapper.equals("1")) {
                                                    pkcs1 = true;
                                                }
                                            }
                                            // 正式测试标记
                                            boolean isRelease = SpUtil.getInstance(AppWebActivity.this).getBoolean_true(CommonValue.SP_KEY_IS_RELEASE);
                                            // A token replaces the pin only when it equals
                                            // IFAAToken; the certificate's stored pin is then
                                            // used.
                                            if (TextUtils.isEmpty(pin)) {
                                                String ifaatoken = token;
                                                if (ifaatoken.equals(IFAAToken)) {
                                                    pin = cert.getPin();
                                                } else {
                                                    return JsonUtil.getJsonFail("免密token无效");
                                                }
                                            }
                                            if (share.equals("1")) {
                                                array = SafeEngineUtil.signRawDataWithP7(AppWebActivity.this, content, pin, containerId, algType, pkcs1, signHash, domain, retryTimes, "");
                                            } else {
                                                array = SafeEngineUtil.signRawData(AppWebActivity.this, content, pin, containerId, algType, pkcs1, domain, isRelease, retryTimes, "");
                                            }
                                            // [0] "0" returns the signature from [1]; otherwise
                                            // [1], [0] and [2] become the failure message, code
                                            // and data.
                                            if (array[0].equals("0")) {
                                                result = JsonUtil.getJsonSuccess("证书签名成功", "signature", array[1]);
                                            } else {
                                                try {
                                                    result = JsonUtil.getJsonFailWithData(array[1], array[0], "", array[2]);
                                                } catch (Exception e) {
                                                    result = JsonUtil.getJsonFail(e.getMessage());

                                                }
                                            }
                                        } else {
                                            return JsonUtil.getJsonFail("证书不存在");
                                        }
                                    } else {
                                        return JsonUtil.getJsonFail("algorithmType为空");
                                    }
                                } else {
                                    return JsonUtil.getJsonFail("containerId为空");
                                }
                            }
                            IFAAToken = "";
                        } else {
                            result = JsonUtil.getJsonFail("待签名原文为空");
                        }
                    } catch (Exception e) {
                        // The broad catch also resets IFAAToken, so an exception uses up the token
                        // too.
                        result = JsonUtil.getJsonFail(e.getMessage());
                        IFAAToken = "";
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("verifySignature")) {
                // Checks a signature with the given certificate alone; no stored container is
                // needed. Four fields are required, and pkcs1 goes to the library as the text "0"
                // or "1".
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("content")) {
                            String content = paramsObject.optString("content");
                            if (paramsObject.has("signature")) {
                                String signature = paramsObject.optString("signature");
                                if (paramsObject.has("signCert")) {
                                    String signCert = paramsObject.optString("signCert");
                                    if (paramsObject.has("algorithmId")) {
                                        String algorithmId = paramsObject.optString("algorithmId");
                                        String pkcs1 = "0";
                                        if (paramsObject.has("msgWrapper")) {
                                            String msgwrapper = paramsObject.optString("msgWrapper");
                                            if (msgwrapper.equals("1")) {
                                                pkcs1 = "1";
                                            }
                                        }
                                        String[] array = SafeEngineUtil.verifySign(signCert, content, signature, algorithmId, pkcs1);
                                        if (array[0].equals("0")) {
                                            result = JsonUtil.getJsonSuccessWithoutData("验证签名成功");
                                        } else {
                                            result = JsonUtil.getJsonFail(array[1], array[0]);
                                        }
                                    } else {
                                        result = JsonUtil.getJsonFail("algorithmId为空");
                                    }
                                } else {
                                    result = JsonUtil.getJsonFail("签名证书为空");
                                }
                            } else {
                                result = JsonUtil.getJsonFail("签名值为空");
                            }
                        } else {
                            result = JsonUtil.getJsonFail("签名原文为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("certItem")) {

                // Reads item itemNo from the given certificate; an empty result is a failure, and
                // a ScskResultException returns its message together with its error code.
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("itemNo")) {
                            String itemNo = paramsObject.optString("itemNo");
                            if (paramsObject.has("cert")) {
                                String cert = paramsObject.optString("cert");
                                String item = SafeEngineUtil.getCertDetail(cert, itemNo);
                                if (!TextUtils.isEmpty(item)) {
                                    result = JsonUtil.getJsonSuccess("获取证书基本项成功", "item", item);
                                } else {
                                    result = JsonUtil.getJsonFail("获取证书基本项失败");
                                }
                            } else {
                                result = JsonUtil.getJsonFail("证书为空");
                            }
                        } else {
                            result = JsonUtil.getJsonFail("证书基本项编号为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    } catch (ScskResultException se) {
                        return JsonUtil.getJsonFailWithCode(se.getMessage(), se.getErrorCode());
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("certExtension")) {
                // Like certItem, but reads the extension identified by "oid".
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("oid")) {
                            String oid = paramsObject.optString("oid");
                            if (paramsObject.has("cert")) {
                                String cert = paramsObject.optString("cert");
                                String certExtension = SafeEngineUtil.getCertExtension(cert, oid);
                                if (!TextUtils.isEmpty(certExtension)) {
                                    result = JsonUtil.getJsonSuccess("获取证书拓展项成功", "extension", certExtension);
                                } else {
                                    result = JsonUtil.getJsonFail("获取证书拓展项失败");
                                }
                            } else {
                                result = JsonUtil.getJsonFail("证书为空");
                            }
                        } else {
                            result = JsonUtil.getJsonFail("证书拓展项编号为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    } catch (ScskResultException se) {
                        return JsonUtil.getJsonFailWithCode(se.getMessage(), se.getErrorCode());

                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("version")) {
                // Answers with the constant "v3" without asking SafeEngineUtil.
                result = JsonUtil.getJsonSuccess("获取证书SDK版本号成功", "version", "v3");
            } else if (action.equals("aliPay")) {
                // "params" and "callback" are both required; the library's answer goes to
                // aliPayAuthResult, which keeps the library's code on failure.
                if (object.has("params")) {
                    if (object.has("callback")) {
                        callBack = object.optString("callback");
                        callBackId = object.optString("callbackId");
                        try {
                            JSONObject paramsObject = object.getJSONObject("params");
                            if (paramsObject.has("orderString")) {
                                String orderString = paramsObject.optString("orderString");
                                AliPayUtil.getInstance().aliPay(AppWebActivity.this, orderString, new AliPayCallBack() {
                                    @Override
                                    public void callBack(CallBackBean callBackBean) {
                                        aliPayAuthResult(callBackBean.getCode(), callBackBean.getMsg(), callBackBean.getData());
                                    }
                                });
                            } else {
                                result = JsonUtil.getJsonFail("订单信息为空");
                            }
                        } catch (JSONException e) {
                            result = JsonUtil.getJsonFail(e.getMessage());
                        }
                    } else {

                        CommonUtil.showToast(AppWebActivity.this, "无回调地址");
                        result = JsonUtil.getJsonFail("无回调地址");
                    }
                } else {

                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("wxPay")) {
                // All six payment fields are required and checked in order, so the failure names
                // the first missing one: partnerId, prepayId, nonceStr, timeStamp, package, sign.
                // The result goes to wxPayResult.
                if (object.has("params")) {
                    if (object.has("callback")) {
                        callBack = object.optString("callback");
                        callBackId = object.optString("callbackId");
                        try {
                            JSONObject paramsObject = object.getJSONObject("params");
                            if (paramsObject.has("partnerId")) {
                                String partnerId = paramsObject.optString("partnerId");
                                if (paramsObject.has("prepayId")) {
                                    String prepayId = paramsObject.optString("prepayId");
                                    if (paramsObject.has("nonceStr")) {
                                        String nonceStr = paramsObject.optString("nonceStr");
                                        if (paramsObject.has("timeStamp")) {
                                            String timeStamp = paramsObject.optString("timeStamp");
                                            if (paramsObject.has("package")) {
                                                String packageStr = paramsObject.optString("package");
                                                if (paramsObject.has("sign")) {
                                                    String sign = paramsObject.optString("sign");
                                                    WxPayUtil.getInstance().wxPay(AppWebActivity.this, partnerId, prepayId, nonceStr, timeStamp, packageStr, sign, new WxCallBack() {
                                                        @Override
                                                        public void callBack(com.alderel.wxpay.CallBackBean callBackBean) {
                                                            wxPayResult(callBackBean.getCode(), callBackBean.getMsg(), callBackBean.getData());
                                                        }
                                                    });
                                                } else {
                                                    result = JsonUtil.getJsonFail("sign为空");
                                                }
                                            } else {
                                                result = JsonUtil.getJsonFail("package为空");
                                            }
                                        } else {
                                            result = JsonUtil.getJsonFail("timeStamp为空");
                                        }
                                    } else {
                                        result = JsonUtil.getJsonFail("nonceStr为空");
                                    }
                                } else {
                                    result = JsonUtil.getJsonFail("prepayId为空");
                                }
                            } else {
                                result = JsonUtil.getJsonFail("partnerId为空");
                            }
                        } catch (JSONException e) {
                            result = JsonUtil.getJsonFail(e.getMessage());
                        }
                    } else {

                        CommonUtil.showToast(AppWebActivity.this, "无回调地址");
                        result = JsonUtil.getJsonFail("无回调地址");
                    }
                } else {

                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("callPhone")) {
                // callback and callbackId are read even without a "callback" key, in which case
                // optString gives empty strings.
                callBack = object.optString("callback");
                callBackId = object.optString("callbackId");
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("phone")) {
                            String messageResult = paramsObject.optString("phone");
                            // ACTION_DIAL only opens the dialer with the number filled in and
                            // needs no call permission; it is posted to the main thread, and
                            // phoneResult reports success right after.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                                    Uri data = Uri.parse("tel:" + messageResult);
                                    dialIntent.setData(data);
                                    startActivity(dialIntent);
                                    phoneResult("成功");
                                }
                            });
                        } else {
                            result = JsonUtil.getJsonFail("电话号码为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {

                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("openURL")) {
                // Opens the address in another app through ACTION_VIEW; when no app handles it,
                // the exception reaches nativeMethod's general catch and becomes a failure.
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("url")) {
                            String url = paramsObject.optString("url");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri content_url = Uri.parse(url);
                            intent.setData(content_url);
                            startActivity(intent);
                            result = JsonUtil.getJsonSuccessWithoutData("打开网页成功");
                        } else {
                            result = JsonUtil.getJsonFail("网址为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {

                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("scan")) {
                // Needs a "callback"; "urlList" must hold at least four entries, since all four
                // are read by index. A read error sets the failure result but the scanner still
                // starts with the entries read so far. Example: ["a","b"] gives url1 "a" and url2
                // "b", then getString(2) throws; doScan runs with a, b and two empty strings and
                // the call returns the failure.
                if (object.has("callback")) {
                    callBack = object.optString("callback");
                    callBackId = object.optString("callbackId");
                    String url1 = "", url2 = "", url3 = "", url4 = "";
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("urlList")) {
                            JSONArray urlList = paramsObject.getJSONArray("urlList");
                            url1 = urlList.getString(0);
                            url2 = urlList.getString(1);
                            url3 = urlList.getString(2);
                            url4 = urlList.getString(3);
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                    doScan(url1, url2, url3, url4);
                } else {
                    result = JsonUtil.getJsonFail("无回调地址");
                }
            } else if (action.equals("checkBiometryAuth")) {
                // Answers synchronously with the support state IfaaUtil reports for this device.
                result = JsonUtil.getJsonListSuccess("获取IFAA支持状态成功", CommonConst.IFAA_INIT_LIST, IfaaUtil.getInstance().checkSupportIfaa(this));
            } else if (action.equals("registerBiometryAuth")) {
                // Registers the user for biometric checks. "biometryType", "phone", "appId" and
                // "url" are required; appId goes into IfaaUtil's static field and url is saved
                // through Utils.saveIfaaUrl before the call, so both stay in effect for later
                // biometric calls. "transactionId" is optional. The answer comes through
                // commonResult.
                if (object.has("params")) {
                    if (object.has("callback")) {
                        callBack = object.optString("callback");
                        callBackId = object.optString("callbackId");
                        try {
                            JSONObject paramsObject = object.getJSONObject("params");
                            if (paramsObject.has("biometryType")) {
                                String biometryType = paramsObject.optString("biometryType");
                                if (paramsObject.has("phone")) {
                                    // This local hides the phone field taken from the intent;
                                    // registration uses the page's value.
                                    String phone = paramsObject.optString("phone");
                                    if (paramsObject.has("appId")) {
                                        IfaaUtil.appId = paramsObject.optString("appId");
                                        if (paramsObject.has("url")) {
                                            Utils.saveIfaaUrl(AppWebActivity.this, paramsObject.optString("url"));
                                            String transactionId = paramsObject.optString("transactionId");
                                            IfaaUtil.getInstance().reg(AppWebActivity.this, biometryType, phone, transactionId, new IFaaCallBack() {
                                                @Override
                                                public void result(IfaaResultBean ifaaResultBean) {
                                                    commonResult(ifaaResultBean.getCode(), ifaaResultBean.getMsg());
                                                }
                                            });
                                        } else {
                                            result = JsonUtil.getJsonFail("url为空");
                                        }
                                    } else {
                                        result = JsonUtil.getJsonFail("appId为空");
                                    }
                                } else {
                                    result = JsonUtil.getJsonFail("phone为空");
                                }
                            } else {
                                result = JsonUtil.getJsonFail("biometryType为空");
                            }
                        } catch (JSONException e) {
                            result = JsonUtil.getJsonFail(e.getMessage());
                        }
                    } else {

                        CommonUtil.showToast(AppWebActivity.this, "无回调地址");
                        result = JsonUtil.getJsonFail("无回调地址");
                    }
                } else {

                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("startBiometryAuth")) {
                // Same required fields and side effects as registerBiometryAuth; a passed check
                // produces the token IFAAToken holds.
                if (object.has("params")) {
                    if (object.has("callback")) {
                        callBack = object.optString("callback");
                        callBackId = object.optString("callbackId");
                        try {
                            JSONObject paramsObject = object.getJSONObject("params");
                            if (paramsObject.has("biometryType")) {
                                String biometryType = paramsObject.optString("biometryType");
                                if (paramsObject.has("phone")) {
                                    String phone = paramsObject.optString("phone");
                                    if (paramsObject.has("appId")) {
                                        IfaaUtil.appId = paramsObject.optString("appId");
                                        if (paramsObject.has("url")) {
                                            Utils.saveIfaaUrl(AppWebActivity.this, paramsObject.optString("url"));
                                            String transactionId = paramsObject.optString("transactionId");
                                            IfaaUtil.getInstance().auth(AppWebActivity.this, biometryType, phone, transactionId, new IFaaCallBack() {
                                                @Override
                                                public void result(IfaaResultBean ifaaResultBean) {
                                                    // The token is a fresh random UUID only when code is
                                                    // 0 and empty otherwise; for biometryType "2" or "3"
                                                    // the library's data replaces it whatever the code.
                                                    // Either way it becomes IFAAToken, the value sign
                                                    // and decodeEnveloper accept in place of a pin.
                                                    IFAAToken = ifaaResultBean.getCode() == 0 ? UUID.randomUUID().toString() : "";
                                                    if (biometryType.equals("2")||biometryType.equals("3")){
                                                        IFAAToken = ifaaResultBean.getData();
                                                    }
                                                    commonResultWithToken(ifaaResultBean.getCode(), ifaaResultBean.getMsg(), IFAAToken, ifaaResultBean.getAccessToken());
                                                }
                                            });
                                        } else {
                                            result = JsonUtil.getJsonFail("url为空");
                                        }
                                    } else {
                                        result = JsonUtil.getJsonFail("appId为空");
                                    }
                                } else {
                                    result = JsonUtil.getJsonFail("phone为空");
                                }
                            } else {
                                result = JsonUtil.getJsonFail("biometryType为空");
                            }
                        } catch (JSONException e) {
                            result = JsonUtil.getJsonFail(e.getMessage());
                        }
                    } else {

                        CommonUtil.showToast(AppWebActivity.this, "无回调地址");
                        result = JsonUtil.getJsonFail("无回调地址");
                    }
                } else {

                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("unregisterBiometryAuth")) {
                // Same required fields and side effects as registerBiometryAuth, calling
                // IfaaUtil.unreg; answered through commonResult.
                if (object.has("params")) {
                    if (object.has("callback")) {
                        callBack = object.optString("callback");
                        callBackId = object.optString("callbackId");
                        try {
                            JSONObject paramsObject = object.getJSONObject("params");
                            if (paramsObject.has("biometryType")) {
                                String biometryType = paramsObject.optString("biometryType");
                                if (paramsObject.has("phone")) {
                                    String phone = paramsObject.optString("phone");
                                    if (paramsObject.has("appId")) {
                                        IfaaUtil.appId = paramsObject.optString("appId");
                                        if (paramsObject.has("url")) {
                                            Utils.saveIfaaUrl(AppWebActivity.this, paramsObject.optString("url"));
                                            String transactionId = paramsObject.optString("transactionId");
                                            IfaaUtil.getInstance().unreg(AppWebActivity.this, biometryType, phone, transactionId, new IFaaCallBack() {
                                                @Override
                                                public void result(IfaaResultBean ifaaResultBean) {
                                                    commonResult(ifaaResultBean.getCode(), ifaaResultBean.getMsg());
                                                }
                                            });
                                        } else {
                                            result = JsonUtil.getJsonFail("url为空");
                                        }
                                    } else {
                                        result = JsonUtil.getJsonFail("appId为空");
                                    }
                                } else {
                                    result = JsonUtil.getJsonFail("phone为空");
                                }
                            } else {
                                result = JsonUtil.getJsonFail("biometryType为空");
                            }
                        } catch (JSONException e) {
                            result = JsonUtil.getJsonFail(e.getMessage());
                        }
                    } else {

                        CommonUtil.showToast(AppWebActivity.this, "无回调地址");
                        result = JsonUtil.getJsonFail("无回调地址");
                    }
                } else {

                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("openPage")) {
                // Opens another page screen through CaAuthUi with the optional inner "params"
                // object, default {}, and an empty AuthCallBack. The stored callback pair is what
                // openPageResult and openPageResultWithParams answer when onActivityResult sees
                // START_OPEN_PAGE or START_OPEN_PAGE_WITH_PARAMS. Without a top-level "params"
                // getJSONObject throws and the call fails.
                callBack = object.optString("callback");
                callBackId = object.optString("callbackId");
                try {
                    JSONObject paramsObject = object.getJSONObject("params");
                    if (paramsObject.has("urlString")) {
                        String url = paramsObject.optString("urlString");
                        JSONObject params = new JSONObject();
                        if (paramsObject.has("params")) {
                            params = paramsObject.getJSONObject("params");
                        }
                        CaAuthUi.openPageActivityWithParams(this, url, params.toString(), new AuthCallBack() {
                            @Override
                            public void authResult(AuthResultBean authResultBean) {
                            }

                            @Override
                            public void authFail(AuthFailBean authFailBean) {
                            }
                        });
                    } else {
                        result = JsonUtil.getJsonFail("地址为空");
                    }
                } catch (JSONException e) {
                    result = JsonUtil.getJsonFail(e.getMessage());
                }

            } else if (action.equals("livingDetectionInit")) {
                // "mode" is read with optInt, so a non-numeric value becomes 0. [0] "0" returns
                // [1] as initMsg; otherwise [1] is the error.
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("mode")) {
                            int mode = paramsObject.optInt("mode");
                            String[] array = IfaaUtil.getInstance().initLivingDetection(this, mode);
                            if (array[0].equals("0")) {
                                result = JsonUtil.getJsonSuccess("活体识别初始化成功", "initMsg", array[1]);
                            } else {
                                result = JsonUtil.getJsonFail(array[1]);
                            }
                        } else {
                            result = JsonUtil.getJsonFail("活体识别类型为空");
                        }
                    } catch (Exception e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("livingDetection")) {
                // Starts face-based living detection through CaAuthSdk; token, appId, appName and
                // url are required. The release flag is read here with getBoolean, where
                // generateP10 and sign use getBoolean_true. The result goes to livingResult.
                if (object.has("callback")) {
                    callBack = object.optString("callback");
                    callBackId = object.optString("callbackId");
                    if (object.has("params")) {
                        try {
                            JSONObject paramsObject = object.getJSONObject("params");
                            if (paramsObject.has("token")) {
                                String token = paramsObject.optString("token");
                                if (paramsObject.has("appId")) {
                                    String appId = paramsObject.optString("appId");
                                    if (paramsObject.has("appName")) {
                                        String appName = paramsObject.optString("appName");
                                        if (paramsObject.has("url")) {
                                            String url = paramsObject.optString("url");
                                            boolean isRelease = SpUtil.getInstance(AppWebActivity.this).getBoolean(CommonValue.SP_KEY_IS_RELEASE);
                                            CaAuthSdk.getInstance(isRelease ? CaAuthSdk.ENV_RELEASE : CaAuthSdk.ENV_TEST).faceAuthES(this, token, url, appId, appName, isRelease, new CaCallBack() {
                                                @Override
                                                public void caResult(ResultBean resultBean) {
                                                    if (resultBean.getCode() == 0) {
                                                        livingResult(JsonUtil.CODE_SUCCESS, resultBean.getData());
                                                    } else {
                                                        livingResult(resultBean.getCode(), resultBean.getData());
                                                    }
                                                }
                                            });
                                        } else {
                                            result = JsonUtil.getJsonFail("url");
                                        }
                                    } else {
                                        result = JsonUtil.getJsonFail("appName为空");
                                    }
                                } else {
                                    result = JsonUtil.getJsonFail("appId为空");
                                }
                            } else {
                                result = JsonUtil.getJsonFail("token为空");
                            }
                        } catch (JSONException e) {
                            result = JsonUtil.getJsonFail(e.getMessage());
                        }
                    }
                } else {
                    CommonUtil.showToast(AppWebActivity.this, "无回调地址");
                }
            } else if (action.equals("uploadLivingDetectionVideo")) {
                result = JsonUtil.getJsonSuccessWithoutData("上传视频成功");
            } else if (action.equals("getCertToken")) {
                // The token stands in for the pin, so only a passed startBiometryAuth makes one.
                if (TextUtils.isEmpty(IFAAToken)) {
                    result = JsonUtil.getJsonFail("请先进行生物识别认证");
                } else {
                    result = JsonUtil.getJsonSuccess("获取证书免密令牌成功", "token", IFAAToken);
                }
            } else if (action.equals("sceneLoadParams")) {
                // Hands back the "paramMapJson" intent extra as an object; a missing, empty or
                // malformed extra gives {}.
                JSONObject sceneParamsMap = new JSONObject();
                if (!TextUtils.isEmpty(paramMapJsonStr)) {
                    try {
                        sceneParamsMap = new JSONObject(paramMapJsonStr);
                    } catch (JSONException e) {
                        sceneParamsMap = new JSONObject();
                    }
                }
                result = JsonUtil.getJsonSuccessWithoutKey("获取场景加载配置成功", sceneParamsMap);
            } else if (action.equals("hash")) {
                // Returns the SafeEngineUtil.getStrHash value of "raw" under the key "digest".
                if (object.has("params")) {
                    try {
                        JSONObject paramsObject = object.getJSONObject("params");
                        if (paramsObject.has("raw")) {
                            String plain = paramsObject.optString("raw");
                            String digest = SafeEngineUtil.getStrHash(plain);
                            result = JsonUtil.getJsonSuccess("获取哈希成功", "digest", digest);
                        } else {
                            result = JsonUtil.getJsonFail("原文为空");
                        }
                    } catch (Exception e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else if (action.equals("saveFile")) {
                // Saves a base64 image to the gallery and answers twice: through the stored
                // callback via commonResult, which posts to the main thread, and through the
                // returned JSON. Both "params" and "callback" are required, and a null bitmap from
                // base64ToPicture is reported as a failure.
                if (object.has("params")) {
                    if (object.has("callback")) {
                        callBack = object.optString("callback");
                        callBackId = object.optString("callbackId");
                        try {
                            JSONObject paramsObject = object.getJSONObject("params");
                            if (paramsObject.has("raw")) {
                                String rawStr = paramsObject.optString("raw");
                                try {
                                    Bitmap bmp = null;
                                    bmp = base64ToPicture(rawStr);
                                    if (bmp == null) {
                                        commonResult(JsonUtil.CODE_FAIL, "失败");
                                        return JsonUtil.getJsonFailWithCode("图片为空", JsonUtil.CODE_FAIL);
                                    }
                                    try {
                                        savePictureToAlbum(AppWebActivity.this, bmp);
                                        commonResult(JsonUtil.CODE_SUCCESS, "保存成功");
                                        return JsonUtil.getJsonSuccessWithoutData("保存成功");
                                    } catch (Exception e) {
                                        commonResult(JsonUtil.CODE_FAIL, "失败");
                                        return JsonUtil.getJsonFailWithCode(e.getMessage(), JsonUtil.CODE_FAIL);
                                    }
                                } catch (Exception e) {
                                    commonResult(JsonUtil.CODE_FAIL, "失败");
                                    return JsonUtil.getJsonFailWithCode(e.getMessage(), JsonUtil.CODE_FAIL);

                                }
                            } else {
                                commonResult(JsonUtil.CODE_FAIL, "原文为空");
                                result = JsonUtil.getJsonFail("原文为空");
                            }
                        } catch (Exception e) {
                            commonResult(JsonUtil.CODE_FAIL, e.getMessage());
                            result = JsonUtil.getJsonFail(e.getMessage());
                        }
                    } else {

                        CommonUtil.showToast(AppWebActivity.this, "无回调地址");
                        result = JsonUtil.getJsonFail("无回调地址");
                    }
                } else {
                    result = JsonUtil.getJsonFail("参数为空");
                }
            } else {
                result = JsonUtil.getJsonFail("无效请求");
            }

        } else {
            result = JsonUtil.getJsonFail("无效请求");
        }
        return result;
    }

    /**
     * The page's saved data: one JSON object of its keys and values, kept in the domain's one
     * local data record. A record that is not such an object reads as empty.
     */
    private JSONObject savedData(String domain) {
        try {
            return new JSONObject(SpUtil.getInstance(AppWebActivity.this).getLocalData(domain));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Accepts bare base64 or a data URL, whose part after the first comma is decoded. Example:
     * "data:image/png;base64,<data>" decodes "<data>". Invalid base64 throws
     * IllegalArgumentException, and bytes that are no image make decodeByteArray return null.
     */
    public static Bitmap base64ToPicture(String base64) throws Exception {
        byte[] bytes = Base64.decode(base64.contains(",") ? base64.split(",")[1] : base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Inserts the bitmap into the MediaStore images collection, titled with the current millis,
     * then broadcasts a media scan for the external storage root. A null bitmap is ignored.
     */
    public static void savePictureToAlbum(Context context, Bitmap bmp) throws Exception {

        if (bmp == null) {
            return;
        }
        MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, System.currentTimeMillis() + "", null);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
        context.sendBroadcast(intent);
    }
}
