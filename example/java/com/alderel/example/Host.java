/*
 * Drives an SDK under Robolectric from one-line script commands and turns everything it does into
 * printed lines. run fills in ${name} variables and sends a line either to the page bridge or to a
 * command helper. It then calls settle, which idles the main looper and calls collect until a
 * round brings no new scripts, started activities or finished activities. collect drains the
 * scripts RecordingWebView recorded, new toasts and the activities started through the host's
 * shadow, keeping a stack of launched and outside screens and delivering results through
 * onActivityResult. Answers from the bridge and from callback scripts fill the variables map that
 * later lines read.
 */
package com.alderel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import com.alderel.auth.h5.util.AuthCallBack;
import com.alderel.auth.h5.util.AuthFailBean;
import com.alderel.auth.h5.util.AuthResultBean;
import com.alderel.auth.h5.util.CaAuthUi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plays the host app and the page around the SDK, under Robolectric: a plain host activity calls
 * CaAuthUi, page messages go to androidJS.nativeMethod of the SDK activity on top, and every
 * script the SDK evaluates, every intent it starts, every activity that finishes, the host's
 * AuthCallBack and each toast are written to the output, one per line.
 */
public class Host {

    /** The host app's own activity, from which CaAuthUi is called. */
    public static class HostActivity extends Activity {
    }

    /** Records every script that the SDK evaluates in a page, not only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so one list serves every WebView shadow and every Host; collect prints and
         * clears it after each looper round.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
            // Locking on the list itself keeps an addition from interleaving with collect's
            // print-then-clear, which locks the same object.
            synchronized (scripts) {
                scripts.add(script);
            }
            // The script is recorded first and then handed on, so the usual ShadowWebView
            // behaviour stays as it was.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Under Robolectric android.net.InetAddresses.isNumericAddress answers true for a host name,
     * and the OSS SDK then refuses its https endpoint; a device answers only for an IP literal.
     */
    @Implements(android.net.InetAddresses.class)
    public static class NumericAddresses {
        @Implementation
        protected static boolean isNumericAddress(String address) {
            return address.matches("[0-9.]+") || address.contains(":");
        }
    }

    /** An activity on the stack: an SDK activity that runs, or another app's screen it opened. */
    private static final class Entry {
        /**
         * Receives the result through deliver when this entry finishes or is answered by a result
         * line.
         */
        final Activity opener;
        /**
         * Negative when the start was not for a result; finish then delivers nothing.
         */
        final int requestCode;
        final Intent intent;
        /**
         * Null for another app's screen, which stays on the stack until a result line removes it;
         * non-null for a running SDK activity.
         */
        final ActivityController<? extends Activity> controller;

        Entry(Activity opener, int requestCode, Intent intent, ActivityController<? extends Activity> controller) {
            this.opener = opener;
            this.requestCode = requestCode;
            this.intent = intent;
            this.controller = controller;
        }
    }

    /**
     * Lines gathered since the last run call; run copies and clears it, so each call returns only
     * its own output.
     */
    private final List<String> out = new ArrayList<>();
    /**
     * Bottom to top; activity() and result both work from the end.
     */
    private final List<Entry> stack = new ArrayList<>();
    /**
     * How many entries of the application's shown-toast list were already printed, so collect
     * prints only newer ones.
     */
    private int toastsSeen;
    /**
     * Sorted by name, so substitution in run happens in a fixed key order.
     */
    private final Map<String, String> variables = new java.util.TreeMap<>();
    /**
     * Static, so one server outlives a Host; a server line stops the previous one before starting
     * another.
     */
    private static com.alderel.standin.StandInServer server;
    /**
     * Set by a start line with map=..., handed to the next launched SDK activity, then cleared.
     */
    private java.util.HashMap<String, String> cookieMap;
    private Activity host;

    public final AuthCallBack callBack = new AuthCallBack() {
        @Override
        public void authResult(AuthResultBean resultBean) {
            out.add("authResult: " + resultBean);
        }

        @Override
        public void authFail(AuthFailBean failBean) {
            out.add("authFail: " + failBean);
        }
    };

    public Host() {
        // The SpUtil statics are dropped before the host activity is built, so nothing from an
        // earlier run's app is reused.
        freshInstall();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /**
     * Robolectric gives each run a new app, but SpUtil keeps its preferences and database handles
     * in static fields from the app before: they are dropped, as a new process would.
     */
    public static void freshInstall() {
        try {
            // Each named static field is set to null; a name that SpUtil lacks throws
            // NoSuchFieldException, which becomes the IllegalStateException below.
            for (String name : new String[]{"instance", "context", "certDao", "localDataDao"}) {
                java.lang.reflect.Field field = com.alderel.util.SpUtil.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs one script line and returns what it printed. */
    public List<String> run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return new ArrayList<>();
        }
        // Plain text replacement, one pass per variable; a ${name} with no variable stays as
        // written. With token=t1, the text {"t":"${token}"} becomes {"t":"t1"}.
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            line = line.replace("${" + variable.getKey() + "}", variable.getValue());
        }
        // A line that opens with a brace is a page message: the bridge's answer is printed, and
        // its data fields become variables.
        if (line.startsWith("{")) {
            String answer = nativeMethod(line);
            out.add("return: " + answer);
            remember(answer);
        } else {
            // Words split on whitespace, so no argument can hold a space; qr is the exception,
            // rebuilding its text from the raw line.
            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "start":
                    start(words);
                    break;
                case "set":
                    for (int i = 1; i < words.length; i++) {
                        // Limit 2 keeps any further '=' inside the value, so a=b=c sets a to
                        // "b=c".
                        String[] pair = words[i].split("=", 2);
                        System.setProperty(pair[0], pair[1]);
                    }
                    break;
                case "back":
                    activity().onBackPressed();
                    break;
                case "click":
                    // The id is looked up by name among the SDK package's resources, not the
                    // host's.
                    int id = activity().getResources().getIdentifier(words[1], "id", "com.alderel.auth.h5");
                    View view = activity().findViewById(id);
                    view.performClick();
                    break;
                case "pageError":
                    pageError();
                    break;
                case "link":
                    WebView linked = webView(activity());
                    // A navigation is faked by calling the SDK's own client:
                    // shouldOverrideUrlLoading and then onPageStarted with the same URL. The first
                    // call's answer is ignored, so onPageStarted always follows.
                    android.webkit.WebViewClient client = shadowOf(linked).getWebViewClient();
                    client.shouldOverrideUrlLoading(linked, words[1]);
                    client.onPageStarted(linked, words[1], null);
                    break;
                case "grant":
                case "deny":
                    answerPermission(words[0].equals("grant"));
                    break;
                case "result":
                    result(words);
                    break;
                case "fileInput":
                    fileInput();
                    break;
                case "download":
                    // The user agent, disposition, MIME type and length of 1024 are fixed; only
                    // the URL comes from the line.
                    shadowOf(webView(activity())).getDownloadListener().onDownloadStart(words[1], "Mozilla/5.0", "attachment", "application/octet-stream", 1024);
                    break;
                case "cookies":
                    out.add("cookies: " + android.webkit.CookieManager.getInstance().getCookie(words[1]));
                    break;
                case "ca":
                    ca(words);
                    break;
                case "server":
                    if (server != null) {
                        server.stop();
                    }
                    // words[1] gives the port; without it 0 is passed, and the printed address
                    // uses whatever port() reports.
                    server = new com.alderel.standin.StandInServer(words.length > 1 ? Integer.parseInt(words[1]) : 0);
                    out.add("server: http://127.0.0.1:" + server.port());
                    break;
                case "stored":
                    stored();
                    break;
                case "video":
                    // The video file is asked for with an empty name; its size and SHA-256 are
                    // printed, not its bytes.
                    java.io.File video = com.alderel.ifaa.IfaaUtil.getInstance().getVideoFile("");
                    out.add("video: " + video.getName() + " " + video.length() + " bytes sha256=" + sha256(java.nio.file.Files.readAllBytes(video.toPath())));
                    break;
                case "log":
                    out.add("logId: " + com.valmeza.intention.util.MyLog.uploadLogFile());
                    break;
                case "qr":
                    // The text is everything after the file word, trimmed, so it may hold spaces:
                    // "qr a.png hello world" writes "hello world" into a.png.
                    writeQrCode(words[1], line.substring(line.indexOf(words[1]) + words[1].length()).trim());
                    break;
                case "wait":
                    // Waits in real milliseconds, stepping the looper and collecting the whole
                    // time.
                    waitFor(Long.parseLong(words[1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown line: " + line);
            }
        }
        // Every command ends in settle, so the lines returned include whatever the SDK did in
        // reply.
        settle();
        List<String> printed = new ArrayList<>(out);
        out.clear();
        return printed;
    }

    /**
     * True when any entry on the stack is an SDK activity; collect uses it to pick who opened a
     * newly started activity.
     */
    private boolean hasActivity() {
        for (Entry entry : stack) {
            if (entry.controller != null) {
                return true;
            }
        }
        return false;
    }

    /** The SDK activity on top. */
    public Activity activity() {
        // Searches from the top and skips outside screens, so a camera or chooser entry above an
        // SDK activity does not hide it.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).controller != null) {
                return stack.get(i).controller.get();
            }
        }
        throw new IllegalStateException("no SDK activity runs");
    }

    public String nativeMethod(String json) throws Exception {
        WebView webView = webView(activity());
        // The bridge named androidJS is called through reflection, so any object with a public
        // nativeMethod(String) works; the answer is cast to String.
        Object bridge = shadowOf(webView).getJavascriptInterface("androidJS");
        Method method = bridge.getClass().getMethod("nativeMethod", String.class);
        return (String) method.invoke(bridge, json);
    }

    private static WebView webView(Activity activity) {
        // The SDK layout's view named webView; every page command goes through it.
        int id = activity.getResources().getIdentifier("webView", "id", "com.alderel.auth.h5");
        return activity.findViewById(id);
    }

    private void start(String[] words) {
        // start ENTRY URL KEY=VALUE...: each word from the fourth on becomes a string extra. With
        // "start authWithUser U name=A phone=1", name is "A", phone is "1" and idNumber is null.
        String entry = words[1];
        String url = words[2];
        Bundle extras = new Bundle();
        for (int i = 3; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            extras.putString(pair[0], pair[1]);
        }
        // map=k1:v1;k2:v2 gives {k1=v1, k2=v2}; it waits in cookieMap until launch attaches it to
        // the next SDK activity.
        if (extras.containsKey("map")) {
            cookieMap = new java.util.HashMap<>();
            for (String pair : extras.getString("map").split(";")) {
                String[] keyValue = pair.split(":", 2);
                cookieMap.put(keyValue[0], keyValue[1]);
            }
        }
        String name = extras.getString("name"), idNumber = extras.getString("idNumber"), phone = extras.getString("phone");
        // Each entry picks one CaAuthUi call; the activity it starts is only taken up by collect
        // during the settle that follows. auth and authWithMode make the same call. isIss is false
        // unless the extra reads "true", case ignored.
        switch (entry) {
            case "app":
                CaAuthUi.startAppActivity(host, url, callBack);
                break;
            case "appReload":
                CaAuthUi.startAppActivity(host, url, true, callBack);
                break;
            case "auth":
                CaAuthUi.startAuthActivity(host, url, Boolean.parseBoolean(extras.getString("isIss", "false")), callBack);
                break;
            case "authForResult":
                CaAuthUi.startAuthActivity(host, url);
                break;
            case "openPage":
                CaAuthUi.openPageActivity(host, url);
                break;
            case "authWithMode":
                CaAuthUi.startAuthActivity(host, url, Boolean.parseBoolean(extras.getString("isIss", "false")), callBack);
                break;
            case "authWithUser":
                CaAuthUi.startAuthActivity(host, url, name, idNumber, phone, callBack);
                break;
            case "authWithUserForResult":
                CaAuthUi.startAuthActivity(host, url, name, idNumber, phone);
                break;
            case "openPageWithParams":
                CaAuthUi.openPageActivityWithParams(host, url, extras.getString("params", ""), callBack);
                break;
            default:
                throw new IllegalArgumentException("unknown entry: " + entry);
        }
    }

    /** The page's file input: the chooser opens, and the files it hands back are printed. */
    private void fileInput() {
        WebView webView = webView(activity());
        // Prints the URIs the chooser hands back, or "none" when it hands back null.
        android.webkit.ValueCallback<Uri[]> files = uris -> out.add("files: " + (uris == null ? "none" : java.util.Arrays.toString(uris)));
        // Called without FileChooserParams, so the SDK gets null for them.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, files, null);
    }

    private void pageError() {
        WebView webView = webView(activity());
        // The request is the page's current URL, in the main frame, as a plain GET with no
        // headers, so the SDK sees a failure of the whole page.
        WebResourceRequest request = new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(webView.getUrl());
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new java.util.HashMap<>();
            }
        };
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                // A failed host lookup, the code the page would get for a name that does not
                // resolve.
                return android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, error);
    }

    private void answerPermission(boolean grant) {
        Activity activity = activity();
        // The last permission request recorded on the SDK activity; an earlier one already
        // answered is returned again.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("no permission request is pending");
        }
        // Every permission in the request gets the same answer.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // A grant is also given to the application, so later permission checks in the SDK see
            // it as held.
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // The answer is handed straight to the activity, as a real permission dialog would hand
        // it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void result(String[] words) {
        // result ok|WORD KEY=VALUE...: answers the outside screen on top, which must not be an SDK
        // activity.
        Entry entry = stack.get(stack.size() - 1);
        if (entry.controller != null) {
            throw new IllegalStateException("the activity on top is the SDK's");
        }
        stack.remove(stack.size() - 1);
        Intent data = new Intent();
        // data=URI sets the intent's data, output=FILE copies FILE to where the screen was told to
        // write, and any other pair is a string extra.
        for (int i = 2; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            if (pair[0].equals("data")) {
                data.setData(Uri.parse(pair[1]));
            } else if (pair[0].equals("output")) {
                writeOutput(entry.intent, new java.io.File(pair[1]));
            } else {
                data.putExtra(pair[0], pair[1]);
            }
        }
        // Only the word "ok" gives RESULT_OK; any other word gives RESULT_CANCELED.
        int code = words[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        out.add("finished: " + entry.intent + " result=" + code);
        // Unlike finish, the result is delivered whatever the request code.
        deliver(entry, code, data);
    }

    /**
     * Does the camera's or the cropper's part: copies the file to where the intent (or the camera
     * intent inside a chooser) asks for its output.
     */
    private static void writeOutput(Intent intent, java.io.File source) {
        // The output URI comes from the intent itself or, when it has none, from the first intent
        // among its EXTRA_INITIAL_INTENTS.
        Uri output = intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        Object[] initial = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        if (output == null && initial != null && initial.length > 0) {
            output = ((Intent) initial[0]).getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        }
        try {
            // A file URI is copied to its path, parent directories created and any old file
            // replaced; any other scheme is written through the content resolver and the stream is
            // closed.
            if ("file".equals(output.getScheme())) {
                java.io.File target = new java.io.File(output.getPath());
                target.getParentFile().mkdirs();
                java.nio.file.Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } else {
                try (java.io.OutputStream target = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
                    java.nio.file.Files.copy(source.toPath(), target);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps each text field of an answer's data, returned or handed to a page callback, as a
     * variable that later lines name as ${field}.
     */
    private void remember(String answer) {
        try {
            // Only the answer's data object is read. {"code":0,"data":{"token":"t1","n":3}} keeps
            // token=t1 and skips n, which is not a string; a key already held is overwritten.
            org.json.JSONObject data = new org.json.JSONObject(answer).optJSONObject("data");
            if (data != null) {
                for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (data.get(key) instanceof String) {
                        variables.put(key, data.getString(key));
                    }
                }
            }
        } catch (org.json.JSONException e) {
            // not JSON: nothing to keep
        }
    }

    /**
     * The small CA of a run: "ca SM2|RSA NAME [TEXT]" makes a signing and an encryption key pair
     * of that kind and issues their certificates to C=CN,CN=NAME; the encryption private key
     * travels as a CMS envelope to the signing certificate, as a CA hands it out. With TEXT, the
     * signing key signs its UTF-8 bytes (SM3withSM2 or SHA256withRSA, as the device picks). Sets
     * ${signCert}, ${encryptCert}, ${encryptKey} and ${signature}.
     */
    private void ca(String[] words) throws Exception {
        // The provider is passed to each call explicitly and is never registered.
        java.security.Provider bc = new org.bouncycastle.jce.provider.BouncyCastleProvider();
        // Any word but RSA gives SM2 keys.
        boolean rsa = "RSA".equals(words[1]);
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance(rsa ? "RSA" : "EC", bc);
        if (rsa) {
            generator.initialize(2048);
        } else {
            generator.initialize(new java.security.spec.ECGenParameterSpec("sm2p256v1"));
        }
        // One generator makes all three pairs: the CA's, the signing pair and the encryption pair.
        java.security.KeyPair caKeys = generator.generateKeyPair();
        java.security.KeyPair signing = generator.generateKeyPair();
        java.security.KeyPair encryption = generator.generateKeyPair();
        String algorithm = rsa ? "SHA256withRSA" : "SM3withSM2";
        org.bouncycastle.operator.ContentSigner signer = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(algorithm)
                .setProvider(bc).build(caKeys.getPrivate());
        java.security.cert.CertificateFactory factory = java.security.cert.CertificateFactory.getInstance("X.509", bc);
        java.security.cert.X509Certificate[] certs = new java.security.cert.X509Certificate[2];
        java.security.PublicKey[] keys = {signing.getPublic(), encryption.getPublic()};
        // Index 0 is the signing certificate with digitalSignature, index 1 the encryption one
        // with keyEncipherment, both marked critical and signed by the CA key. Serial numbers come
        // from nanoTime. Validity starts a minute ago and lasts 365 days; 365L keeps the product
        // 31,536,000,000 ms in long, since it is past the int range.
        for (int i = 0; i < 2; i++) {
            byte[] der = new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(new org.bouncycastle.asn1.x500.X500Name("CN=Example CA,C=CN"),
                    java.math.BigInteger.valueOf(System.nanoTime()), new java.util.Date(System.currentTimeMillis() - 60000),
                    new java.util.Date(System.currentTimeMillis() + 365L * 86400000L), new org.bouncycastle.asn1.x500.X500Name("C=CN,CN=" + words[2]), keys[i])
                    .addExtension(org.bouncycastle.asn1.x509.Extension.keyUsage, true, new org.bouncycastle.asn1.x509.KeyUsage(i == 0
                            ? org.bouncycastle.asn1.x509.KeyUsage.digitalSignature : org.bouncycastle.asn1.x509.KeyUsage.keyEncipherment))
                    .build(signer).getEncoded();
            // The DER is parsed again through the BouncyCastle factory to get an X509Certificate.
            certs[i] = (java.security.cert.X509Certificate) factory.generateCertificate(new java.io.ByteArrayInputStream(der));
        }
        org.bouncycastle.cms.CMSEnvelopedDataGenerator envelope = new org.bouncycastle.cms.CMSEnvelopedDataGenerator();
        // RSA wraps the content key by key transport to the signing certificate. SM2 uses ECDH key
        // agreement with an SHA-256 KDF and AES-256 key wrap, from a fresh ephemeral pair of the
        // same curve.
        if (rsa) {
            envelope.addRecipientInfoGenerator(new org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator(certs[0]).setProvider(bc));
        } else {
            java.security.KeyPair ephemeral = generator.generateKeyPair();
            envelope.addRecipientInfoGenerator(new org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator(
                    org.bouncycastle.cms.CMSAlgorithm.ECDH_SHA256KDF, ephemeral.getPrivate(), ephemeral.getPublic(),
                    org.bouncycastle.cms.CMSAlgorithm.AES256_WRAP).addRecipient(certs[0]).setProvider(bc));
        }
        // The envelope's content is the encryption private key's encoded form, encrypted with
        // AES-256-CBC.
        org.bouncycastle.operator.OutputEncryptor aes = new org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder(
                org.bouncycastle.cms.CMSAlgorithm.AES256_CBC).setProvider(bc).build();
        byte[] encryptKey = envelope.generate(new org.bouncycastle.cms.CMSProcessableByteArray(encryption.getPrivate().getEncoded()), aes).getEncoded();
        // Each variable is Base64 of DER, ready to be put into a page message.
        variables.put("signCert", java.util.Base64.getEncoder().encodeToString(certs[0].getEncoded()));
        variables.put("encryptCert", java.util.Base64.getEncoder().encodeToString(certs[1].getEncoded()));
        variables.put("encryptKey", java.util.Base64.getEncoder().encodeToString(encryptKey));
        // Only words[3] is signed, so a TEXT with spaces gives a signature of its first word
        // alone.
        if (words.length > 3) {
            java.security.Signature signature = java.security.Signature.getInstance(algorithm, bc);
            signature.initSign(signing.getPrivate());
            signature.update(words[3].getBytes("UTF-8"));
            variables.put("signature", java.util.Base64.getEncoder().encodeToString(signature.sign()));
        }
        out.add("ca: issued " + certs[0].getSubjectX500Principal() + " (" + (rsa ? "RSA" : "SM2") + "), signing and encryption certificates"
                + (words.length > 3 ? ", and a signature of " + words[3] : ""));
    }

    /** Writes a PNG picture of a QR code for text (an empty text gives a picture without a code). */
    private static void writeQrCode(String file, String text) throws Exception {
        // A 240 by 240 image; QRCodeWriter is asked for the same size, so each pixel reads one
        // cell of the matrix.
        int size = 240;
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // An empty text gets a new, all-clear matrix, so the whole picture is white.
        com.google.zxing.common.BitMatrix matrix = text.isEmpty() ? new com.google.zxing.common.BitMatrix(size)
                : new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size, size);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        javax.imageio.ImageIO.write(image, "png", new java.io.File(file));
    }

    /** Hands a result to the activity that asked for it, as the framework does. */
    private static void deliver(Entry entry, int resultCode, Intent data) {
        try {
            // onActivityResult is protected in Activity, so it is made accessible; invoke still
            // reaches the opener's override.
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(entry.opener, entry.requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            // The cause is rethrown, so an exception thrown inside the opener's onActivityResult
            // shows up as itself.
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    /** What the stand-in server keeps: OSS objects, the names told to the face service, logs. */
    private void stored() throws Exception {
        // Copied into a TreeMap so objects print in key order; each shows its size and hash rather
        // than its bytes.
        for (Map.Entry<String, byte[]> object : new java.util.TreeMap<>(server.objects).entrySet()) {
            out.add("object: " + object.getKey() + " " + object.getValue().length + " bytes sha256=" + sha256(object.getValue()));
        }
        for (org.json.JSONObject fileName : server.fileNames) {
            out.add("fileName: " + fileName);
        }
        for (Map.Entry<String, String> log : new java.util.TreeMap<>(server.logs).entrySet()) {
            out.add("log: " + log.getKey() + " " + log.getValue());
        }
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Lowercase hex of the SHA-256 digest, 64 characters.
        return org.bouncycastle.util.encoders.Hex.toHexString(java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private void waitFor(long millis) throws InterruptedException {
        // Each step sleeps 20 ms of wall time for other threads, then moves the looper clock by 20
        // ms and collects; "wait 100" takes about five steps. It always runs to the end, even when
        // nothing changes.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            collect();
        }
    }

    /** Lets the main looper run, then collects what the SDK did, until nothing new happens. */
    private void settle() {
        // At most 20 rounds, so an SDK that keeps producing something cannot keep run from
        // returning; the first quiet round ends it.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!collect()) {
                return;
            }
        }
    }

    /** The text of a callback('...') script's argument, its escapes undone as JavaScript reads them. */
    public static String argument(String script) {
        // The text between "('" and the last two characters. A backslash keeps the next character
        // and turns n and r into line breaks: cb('a\'b\nc') gives a'b, a newline, then c.
        String quoted = script.substring(script.indexOf("('") + 2, script.length() - 2);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < quoted.length(); i++) {
            char c = quoted.charAt(i);
            if (c == '\\') {
                c = quoted.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            text.append(c);
        }
        return text.toString();
    }

    /** The answer that the first script calling the page's function cb hands it, among printed lines. */
    public static org.json.JSONObject callback(List<String> printed) throws org.json.JSONException {
        for (String line : printed) {
            // Matches a printed line, so argument starts after "js: cb(" at the first "('"; only
            // the first such line is read.
            if (line.startsWith("js: cb('")) {
                return new org.json.JSONObject(argument(line));
            }
        }
        throw new AssertionError("no callback: " + printed);
    }

    private boolean collect() {
        // True when this round brought scripts, starts or finishes; new toasts are printed but do
        // not count.
        boolean changed = false;
        synchronized (RecordingWebView.scripts) {
            for (String script : RecordingWebView.scripts) {
                out.add("js: " + script);
                if (script.contains("('") && script.endsWith("')")) {
                    // Callback arguments are remembered as well, so data handed to the page later
                    // can be named as ${field}.
                    remember(argument(script));
                }
            }
            changed |= !RecordingWebView.scripts.isEmpty();
            RecordingWebView.scripts.clear();
        }
        List<Toast> toasts = shadowOf((Application) RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Robolectric keeps one list of started activities for the whole app: the host starts
        // only from a start line, so any other start comes from the SDK activity on top.
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(host).getNextStartedActivityForResult()) != null) {
            changed = true;
            // A permission request also shows up as a start; it is printed and not pushed, and
            // waits for a grant or deny line.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())) {
                out.add("permissions asked: " + String.join(",", started.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
                continue;
            }
            // startActivity without a result gives a negative request code, which is left out of
            // the line.
            out.add("started: " + describe(started.intent) + (started.requestCode >= 0 ? " requestCode=" + started.requestCode : ""));
            // The opener is the top SDK activity, or the host when none runs yet, as for the first
            // start after a start line.
            launch(hasActivity() ? activity() : host, started.requestCode, started.intent);
        }
        // Walks from the top so that removing one index leaves the lower ones unchanged.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.controller != null && entry.controller.get().isFinishing()) {
                changed = true;
                stack.remove(i);
                finish(entry);
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void launch(Activity opener, int requestCode, Intent intent) {
        ActivityController<? extends Activity> controller = null;
        // Only classes under com.alderel. are built and run; any other intent gets an entry
        // without a controller and waits for a result line.
        if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith("com.alderel.")) {
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                if (cookieMap != null) {
                    // The map from the last start line goes to just one activity, the first one
                    // launched after it.
                    intent.putExtra("map", cookieMap);
                    cookieMap = null;
                }
                // setup takes the activity through create, start and resume, so its page and views
                // exist before the next line.
                controller = Robolectric.buildActivity(type, intent).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        stack.add(new Entry(opener, requestCode, intent, controller));
    }

    private void finish(Entry entry) {
        ShadowActivity shadow = shadowOf(entry.controller.get());
        // The code and intent the activity gave setResult, read before the activity is torn down.
        Intent data = shadow.getResultIntent();
        out.add("finished: " + entry.controller.get().getClass().getSimpleName() + " result=" + shadow.getResultCode()
                + (data != null && data.getExtras() != null ? " " + extras(data.getExtras()) : ""));
        // The activity is paused, stopped and destroyed, as the framework would do after it
        // finishes.
        entry.controller.pause().stop().destroy();
        if (entry.requestCode >= 0) {
            deliver(entry, shadow.getResultCode(), data);
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        // The short class name when a component is set, otherwise the action.
        text.append(intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction());
        if (intent.getData() != null) {
            text.append(" data=").append(intent.getData());
        }
        if (intent.getExtras() != null) {
            text.append(" ").append(extras(intent.getExtras()));
        }
        return text.toString();
    }

    private static String extras(Bundle bundle) {
        StringBuilder text = new StringBuilder("{");
        // Keys are sorted so the output is stable; an intent value, or each intent of an array, is
        // described inside brackets.
        for (String key : new java.util.TreeSet<>(bundle.keySet())) {
            Object value = bundle.get(key);
            if (value instanceof Intent) {
                value = "[" + describe((Intent) value) + "]";
            } else if (value instanceof Intent[]) {
                StringBuilder intents = new StringBuilder();
                for (Intent intent : (Intent[]) value) {
                    intents.append("[").append(describe(intent)).append("]");
                }
                value = intents;
            }
            // A separator goes before every pair but the first, since until then the text holds
            // only "{".
            text.append(text.length() > 1 ? ", " : "").append(key).append("=").append(value);
        }
        return text.append("}").toString();
    }
}
