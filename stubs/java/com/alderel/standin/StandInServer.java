/*
 * Stand-in for the services the SDK talks to (none can be reached here): one small server program
 * on loopback, HTTP on the given port and HTTPS on 443 for the OSS and log names that the code
 * fixes (the tests' JVM maps them to 127.0.0.1 with stubs/hosts and trusts the certificate made by
 * scripts/standin-tls.sh). The face service at the page's url signs for OSS (POST /oss/sign
 * {content, esToken} -> "OSS <id>:<base64 HMAC-SHA1 of content>" with this server's secret) and
 * records a stored object's name and verify message (POST /oss/fileName); both answer
 * {"code":0,"data":...}. The OSS service takes PUT https://BUCKET.oss-cn-hangzhou.aliyuncs.com/KEY
 * when its Authorization is that signature of the request (OSS's string to sign) and its
 * Content-MD5, when given, matches; the log service keeps POST /livingdetection/uploadLog's
 * {log, logId}.
 * It serves the IFAA service at POST /id_wallet/login/ifaa, whose body is
 * {"ifaaInfo": the IFAA SDK's message, "appId"} and whose answer is {"result": {"ifaaInfo": ...}}
 * (plus "accessToken" after an authentication). It keeps registrations per user and biometric
 * type: a registration must sign its challenge with the key it registers, an authentication must
 * sign a fresh challenge with the registered key, and then gets a token; an unregistered user is
 * refused. The message protocol is the IFAA stand-in's (com.valmeza.etas.biz.Authenticator).
 * Run it alone with: java ... com.alderel.standin.StandInServer PORT
 */
package com.alderel.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static final String OSS_HOST = "oss-cn-hangzhou.aliyuncs.com";

    private final HttpServer server;
    private final HttpsServer tls;
    private final Map<String, PublicKey> registrations = new ConcurrentHashMap<>();
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final String accessId = UUID.randomUUID().toString();
    private final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    /** OSS objects by "bucket/key". */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** What /oss/fileName was told, in order. */
    public final List<JSONObject> fileNames = new CopyOnWriteArrayList<>();
    /** Uploaded logs by logId. */
    public final Map<String, String> logs = new ConcurrentHashMap<>();

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/id_wallet/login/ifaa", this::ifaa);
        server.createContext("/oss/sign", this::sign);
        server.createContext("/oss/fileName", this::fileName);
        server.start();
        tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keyStore"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, "standin".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            tls.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        tls.createContext("/", this::oss);
        tls.createContext("/livingdetection/uploadLog", this::log);
        tls.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        tls.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in server on http://127.0.0.1:" + server.port());
    }

    private void ifaa(HttpExchange exchange) throws IOException {
        JSONObject result = new JSONObject();
        try {
            JSONObject body = body(exchange);
            JSONObject message = new JSONObject(body.getString("ifaaInfo"));
            String key = message.getString("userId") + "/" + message.getString("authType");
            String token = null;
            JSONObject answer = new JSONObject();
            switch (message.getString("op")) {
                case "regInit":
                    answer.put("op", "regChallenge").put("challenge", challenge(key));
                    break;
                case "register": {
                    PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(
                            new X509EncodedKeySpec(Base64.getDecoder().decode(message.getString("publicKey"))));
                    verify(key, publicKey, message);
                    registrations.put(key, publicKey);
                    answer.put("op", "registered");
                    break;
                }
                case "authInit":
                case "deregInit":
                    if (!registrations.containsKey(key)) {
                        answer = error("用户未注册");
                    } else if (message.getString("op").equals("deregInit")) {
                        registrations.remove(key);
                        answer.put("op", "deregistered");
                    } else {
                        answer.put("op", "authChallenge").put("challenge", challenge(key));
                    }
                    break;
                case "auth":
                    if (!registrations.containsKey(key)) {
                        answer = error("用户未注册");
                        break;
                    }
                    verify(key, registrations.get(key), message);
                    answer.put("ifaa", new JSONObject().put("token", UUID.randomUUID().toString()));
                    token = UUID.randomUUID().toString();
                    break;
                default:
                    answer = error("unknown step " + message.getString("op"));
            }
            result.put("ifaaInfo", answer.toString());
            if (token != null) {
                result.put("accessToken", token);
            }
        } catch (SecurityException e) {
            put(result, "ifaaInfo", error(e.getMessage()).toString());
        } catch (Exception e) {
            send(exchange, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
            return;
        }
        send(exchange, 200, put(new JSONObject(), "result", result).toString());
    }

    private void sign(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = body(exchange);
            if (body.optString("esToken").isEmpty()) {
                answer(exchange, 1, "esToken为空");
            } else {
                answer(exchange, 0, authorization(body.getString("content")));
            }
        } catch (JSONException | GeneralSecurityException e) {
            send(exchange, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    /** Records the name of a stored object with its verify message; an unknown name is refused. */
    private void fileName(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = body(exchange);
            String objectKey = body.optString("objectKey");
            boolean stored = !objectKey.isEmpty() && objects.keySet().stream().anyMatch(name -> name.endsWith("/" + objectKey));
            if (!stored || body.optString("verifyMsg").isEmpty() || body.optString("esToken").isEmpty()) {
                answer(exchange, 1, "无此文件或参数为空");
            } else {
                fileNames.add(body);
                answer(exchange, 0, objectKey);
            }
        } catch (JSONException e) {
            send(exchange, 400, "{\"error\":\"JSONException\"}");
        }
    }

    private void oss(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String host = String.valueOf(headers.getFirst("Host")).replaceFirst(":\\d+$", "");
        // Only PUT is accepted, and any other method gets 405 MethodNotAllowed. OSS also serves
        // GET, HEAD, DELETE and other methods on objects.
        if (!"PUT".equals(exchange.getRequestMethod()) || !host.endsWith("." + OSS_HOST)) {
            ossError(exchange, 405, "MethodNotAllowed");
            return;
        }
        String bucket = host.substring(0, host.length() - OSS_HOST.length() - 1);
        String key = exchange.getRequestURI().getPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
            String contentMd5 = value(headers, "Content-MD5");
            if (!contentMd5.isEmpty() && !contentMd5.equals(Base64.getEncoder().encodeToString(md5))) {
                ossError(exchange, 400, "InvalidDigest");
                return;
            }
            // The Date header goes into the string to sign but is never compared with the clock.
            // OSS refuses a request whose time is too far off with RequestTimeTooSkewed.
            StringBuilder toSign = new StringBuilder("PUT\n").append(contentMd5).append('\n')
                    .append(value(headers, "Content-Type")).append('\n').append(value(headers, "Date")).append('\n');
            Map<String, String> ossHeaders = new TreeMap<>();
            for (String name : headers.keySet()) {
                if (name.toLowerCase().startsWith("x-oss-")) {
                    ossHeaders.put(name.toLowerCase(), headers.getFirst(name).trim());
                }
            }
            ossHeaders.forEach((name, text) -> toSign.append(name).append(':').append(text).append('\n'));
            // The resource is the bucket and path only, and the query string is left out. OSS's
            // canonical resource also takes subresources such as ?acl, so a request signed with
            // one fails here with SignatureDoesNotMatch.
            toSign.append('/').append(bucket).append('/').append(key);
            if (!authorization(toSign.toString()).equals(headers.getFirst("Authorization"))) {
                ossError(exchange, 403, "SignatureDoesNotMatch");
                return;
            }
            objects.put(bucket + "/" + key, body);
            exchange.getResponseHeaders().set("ETag", "\"" + Hex.toHexString(md5).toUpperCase() + "\"");
            exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } catch (GeneralSecurityException e) {
            ossError(exchange, 500, "InternalError");
        }
    }

    private void log(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = body(exchange);
            logs.put(body.getString("logId"), body.getString("log"));
            answer(exchange, 0, body.getString("logId"));
        } catch (JSONException e) {
            send(exchange, 400, "{\"error\":\"JSONException\"}");
        }
    }

    private String authorization(String content) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        return "OSS " + accessId + ":" + Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    private static String value(Headers headers, String name) {
        String value = headers.getFirst(name);
        return value == null ? "" : value.trim();
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int code, String data) throws IOException {
        JSONObject answer = put(put(new JSONObject(), "code", code), code == 0 ? "data" : "msg", data);
        send(exchange, 200, answer.toString());
    }

    private static void ossError(HttpExchange exchange, int status, String code) throws IOException {
        send(exchange, status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + code + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>");
    }

    private String challenge(String key) {
        String challenge = UUID.randomUUID().toString();
        challenges.put(key, challenge);
        return challenge;
    }

    /** The message must sign the challenge last handed out for this user and type, once. */
    private void verify(String key, PublicKey publicKey, JSONObject message) throws Exception {
        String challenge = challenges.remove(key);
        if (challenge == null || !challenge.equals(message.getString("challenge"))) {
            throw new SecurityException("challenge mismatch");
        }
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(publicKey);
        signature.update(challenge.getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(Base64.getDecoder().decode(message.getString("signature")))) {
            throw new SecurityException("signature check failed");
        }
    }

    private static JSONObject error(String text) {
        return put(put(new JSONObject(), "op", "error"), "message", text);
    }

    private static JSONObject put(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
