/*
 * Every request runs on one shared cached thread pool, so callers never block, and all callback
 * methods, onStart included, run on a pool thread. The worker builds the url and opens a
 * connection with fixed timeouts and a JSON content type. It adds up to five headers, read from
 * AppManager at that moment, then writes the body and reads the whole reply as UTF-8. Only status
 * 200 goes to onSuccess. Any other status, and any exception thrown inside the try, goes to
 * onFailure.
 */
package com.jd.smartcloudmobilesdk.net;

import android.text.TextUtils;

import com.jd.smartcloudmobilesdk.init.AppManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Does the HTTP work for the SDK. Each request runs on a pool thread and carries the app key and
 * the credentials registered with AuthorizeManager as headers.
 */
public final class HttpRequest {

    /**
     * A cached pool creates threads as needed and reuses idle ones, so concurrent requests have no
     * fixed limit.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * POSTs body to url; params, when not empty, is appended to the url as its query.
     */
    public static void post(final String url, final String body, final String params, final ResponseCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Called before the url is built, so even a malformed url reaches onStart before
                // onFailure.
                callback.onStart();
                String fullUrl = url;
                if (!TextUtils.isEmpty(params)) {
                    // Uses "&" when the url already has a query. For example, "a?x=1" with params
                    // "y=2" gives "a?x=1&y=2", and "a" with "y=2" gives "a?y=2".
                    fullUrl += (url.contains("?") ? "&" : "?") + params;
                }
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl).openConnection();
                    connection.setRequestMethod("POST");
                    // Connecting and each read are capped at 15 seconds, so a silent server ends
                    // in onFailure with the timeout's message.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    AppManager app = AppManager.getInstance();
                    // Credentials are read at send time rather than when the call was queued, so
                    // signing out before this point sends the request without them.
                    setHeader(connection, "appkey", app.getAppKey());
                    setHeader(connection, "accesstoken", app.getAccessToken());
                    setHeader(connection, "username", app.getUserName());
                    setHeader(connection, "pin", app.getUserPin());
                    setHeader(connection, "tgt", app.getUserTgt());
                    OutputStream out = connection.getOutputStream();
                    // A null body is sent as an empty body rather than failing.
                    out.write((body == null ? "" : body).getBytes("UTF-8"));
                    out.close();
                    int code = connection.getResponseCode();
                    // For codes of 400 and up, HttpURLConnection's getInputStream throws, so the
                    // error stream is read to keep the server's reply text.
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    String response = read(in);
                    connection.disconnect();
                    if (code == 200) {
                        callback.onSuccess(response);
                    } else {
                        // An empty reply is replaced by the code. For example, a 503 with no body
                        // gives "HTTP 503", and a 204 gives "HTTP 204", because only 200 counts as
                        // success.
                        callback.onFailure(TextUtils.isEmpty(response) ? "HTTP " + code : response);
                    }
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null", so
                    // onFailure never gets null from here.
                    callback.onFailure(String.valueOf(e.getMessage()));
                }
            }
        });
    }

    private static void setHeader(HttpURLConnection connection, String name, String value) {
        // Null or empty values add no header at all, so a signed-out user sends no credential
        // headers.
        if (!TextUtils.isEmpty(value)) {
            connection.setRequestProperty(name, value);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        // getErrorStream can return null when the error carries no body, and that case reads as
        // empty text.
        if (in == null) return "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, len);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
