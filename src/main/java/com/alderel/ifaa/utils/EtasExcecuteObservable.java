package com.alderel.ifaa.utils;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rx.Observable;

/**
 * Posts an IFAA SDK message to the IFAA service, as JSON {"ifaaInfo": message, "appId": appId},
 * and emits the reply body. The request runs when the Observable is subscribed to.
 */
public class EtasExcecuteObservable {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    private final String url;

    public EtasExcecuteObservable(String url) {
        this.url = url;
    }

    public Observable<String> excecute(final String message, final String appId) {
        return Observable.fromCallable(() -> {
            JSONObject body = new JSONObject();
            body.put("ifaaInfo", message);
            body.put("appId", appId);
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(JSON, body.toString())).build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("IFAA service answered " + response.code());
                }
                return response.body().string();
            }
        });
    }
}
