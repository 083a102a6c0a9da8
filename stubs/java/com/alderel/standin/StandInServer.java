/*
 * Stand-in for the services the SDK talks to (none can be reached here): one small HTTP server on
 * loopback. So far it serves the IFAA service at POST /id_wallet/login/ifaa, whose body is
 * {"ifaaInfo": the IFAA SDK's message, "appId"} and whose answer is {"result": {"ifaaInfo": ...}}
 * (plus "accessToken" after an authentication). It keeps registrations per user and biometric
 * type: a registration must sign its challenge with the key it registers, an authentication must
 * sign a fresh challenge with the registered key, and then gets a token; an unregistered user is
 * refused. The message protocol is the IFAA stand-in's (com.valmeza.etas.biz.Authenticator).
 * Run it alone with: java ... com.alderel.standin.StandInServer PORT
 */
package com.alderel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

    private final HttpServer server;
    private final Map<String, PublicKey> registrations = new ConcurrentHashMap<>();
    private final Map<String, String> challenges = new ConcurrentHashMap<>();

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/id_wallet/login/ifaa", this::ifaa);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in server on http://127.0.0.1:" + server.port());
    }

    private void ifaa(HttpExchange exchange) throws IOException {
        JSONObject result = new JSONObject();
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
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
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
