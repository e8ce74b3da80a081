/*
 * One entry point that chooses where the params go. Either way the request goes through
 * HttpRequest.post, which always declares a JSON content type.
 */
package com.jd.smartcloudmobilesdk.net;

import com.jd.smartcloudmobilesdk.utils.ParamEncoder;

import org.json.JSONObject;

import java.util.Map;

/**
 * Posts form-style calls through HttpRequest.
 */
public final class NetRequest {

    /**
     * With json set the params are sent as a JSON body; otherwise they go in the url's query and
     * body, which may be null, is sent as given.
     */
    public static void post(boolean json, String url, String body, Map<String, String> params, ResponseCallback callback) {
        if (json) {
            // In JSON mode the body argument is ignored and no query is added.
            HttpRequest.post(url, new JSONObject(params).toString(), "", callback);
        } else {
            // ParamEncoder returns "" for a null or empty map, and HttpRequest then appends no
            // "?".
            HttpRequest.post(url, body, ParamEncoder.encode(params), callback);
        }
    }
}
