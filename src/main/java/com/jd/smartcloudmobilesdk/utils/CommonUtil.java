/*
 * Reads a reply's status as text, so a numeric 0 and the string "0" both count as success.
 */
package com.jd.smartcloudmobilesdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommonUtil {

    /**
     * True when the reply's status is 0, the rule activateSig's reply is read by as well.
     */
    public static boolean isSuccess(String response) {
        try {
            return "0".equals(new JSONObject(response).optString("status"));
        } catch (JSONException e) {
            // A reply that is not a JSON object, such as "HTTP 500", counts as failure.
            return false;
        }
    }
}
