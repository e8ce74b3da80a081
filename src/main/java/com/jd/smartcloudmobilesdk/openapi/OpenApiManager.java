/*
 * Sends a body to one fixed endpoint through HttpRequest.post. The overloads differ only in the
 * third argument: an empty string, a caller-given api string, or the params map encoded to a
 * string by ParamEncoder. Each reply goes to the caller's callback.
 */
package com.jd.smartcloudmobilesdk.openapi;

import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.net.HttpRequest;
import com.jd.smartcloudmobilesdk.utils.ParamEncoder;

import java.util.Map;

/**
 * 公有云接入模块
 */

public class OpenApiManager {

    public static void post(String body, ResponseCallback callback) {
        HttpRequest.post("https://openapi.example/endpoint", body, "", callback);
    }

    public static void post(String api, String body, ResponseCallback callback) {
        HttpRequest.post("https://openapi.example/endpoint", body, api, callback);
    }

    public static void post(String body, Map<String, Object> params, ResponseCallback callback) {
        String paramsStr = ParamEncoder.encode(params);
        HttpRequest.post("https://openapi.example/endpoint", body, paramsStr, callback);
    }
}
