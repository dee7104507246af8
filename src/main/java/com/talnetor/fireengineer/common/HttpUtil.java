/*
 * Sends requests to one fixed server through a single OkHttp client with a 10-second connect
 * timeout. syncRequest turns a map into JSON, and getJson posts it and blocks for the reply text.
 * asyncRequest runs that on ThreadTaskManager, parses the reply with Gson into the class given,
 * and reports back on the main thread through RequestCallback.
 */
package com.talnetor.fireengineer.common;

import Decoder.BASE64Encoder;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpUtil {
    private OkHttpClient client;
    private ThreadTaskManager threadTaskManager;
    private Gson gson;

    private HttpUtil() {
        client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build();
        threadTaskManager = ThreadTaskManager.getInstance();
        gson  = new Gson();
    }

    /**
     * Double-checked locking on the volatile self builds one instance on first use.
     */
    public static HttpUtil getInstance() {
        if (self == null) {
            synchronized (HttpUtil.class) {
                if (self == null) {
                    self = new HttpUtil();
                }
            }
        }

        return self;
    }

    public String getJson(String json, String api) {
        BASE64Encoder encoder = new BASE64Encoder();
        // The body is the Base64 form of the JSON's UTF-8 bytes, sent under a JSON media type.
        String data = encoder.encode(json.getBytes(Charset.forName("utf-8")));

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        Request request = new Request.Builder()
                .url("http://www.server.example:8082/fireEngineer/" + api)
                .post(RequestBody.create(mediaType, data))
                .build();

        String respondJson = null;

        try {
            Call call = client.newCall(request);
            // execute() blocks the calling thread until a reply or a failure; any body is returned
            // whatever the status code, and any exception gives null.
            Response response = call.execute();

            ResponseBody body = response.body();
            if (body != null) {
                respondJson = body.string();
            }
        } catch (Exception e) {
            // 请求失败时返回null
        }

        return respondJson;
    }

    public <T> void asyncRequest(Map<String, String> map, String api, Class<T> clazz, RequestCallback<T> callback) {
        Runnable runnable = () -> {
            try {
                // An empty or null reply, or any exception including a Gson parse failure, ends in
                // timeout(); both callbacks go through runUIThread.
                String json = syncRequest(map, api);

                if (!TextUtils.isEmpty(json)) {
                    T data = gson.fromJson(json, clazz);
                    MyApplication.runUIThread(() -> callback.success(data));
                } else {
                    MyApplication.runUIThread(callback::timeout);
                }
            } catch (Exception e) {
                MyApplication.runUIThread(callback::timeout);
            }
        };

        threadTaskManager.execute(runnable);
    }

    public String syncRequest(Map<String, String> map, String api) {
        return getJson(gson.toJson(map), api);
    }

    private static volatile HttpUtil self;

    public interface RequestCallback<T> {
        void success(T data);
        void timeout();
    }
}
