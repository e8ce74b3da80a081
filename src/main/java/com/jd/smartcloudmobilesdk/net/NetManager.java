/*
 * Service-call helper in which both overloads send an empty query, so everything travels in the
 * JSON body.
 */
package com.jd.smartcloudmobilesdk.net;

import org.json.JSONObject;

import java.util.Map;

/**
 * Posts service calls as JSON bodies through HttpRequest.
 */
public final class NetManager {

    /**
     * The params map is sent as one JSON object; JSONArray and JSONObject values stay nested.
     */
    public static void post(String url, Map<String, Object> params, ResponseCallback callback) {
        post(url, new JSONObject(params).toString(), callback);
    }

    public static void post(String url, String body, ResponseCallback callback) {
        // The empty params string makes HttpRequest append nothing to the url.
        HttpRequest.post(url, body, "", callback);
    }
}
