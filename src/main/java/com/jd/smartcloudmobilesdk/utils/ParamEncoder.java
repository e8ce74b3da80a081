/*
 * Builds a query string in the map's own iteration order, so a HashMap gives no fixed pair order.
 */
package com.jd.smartcloudmobilesdk.utils;

import java.net.URLEncoder;
import java.util.Map;

public final class ParamEncoder {

    /**
     * The params as "key=value" pairs joined by "&", each part URL-encoded in UTF-8. A null or
     * empty map gives an empty string.
     */
    public static String encode(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                // Puts "&" before every pair but the first.
                if (sb.length() > 0) sb.append("&");
                try {
                    // Keys and values are both encoded, and String.valueOf turns a null value into
                    // "null". URLEncoder writes a space as "+", so "s 1" becomes "s+1".
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return sb.toString();
    }
}
