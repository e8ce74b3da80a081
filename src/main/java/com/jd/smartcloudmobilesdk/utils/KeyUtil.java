package com.jd.smartcloudmobilesdk.utils;

import java.security.MessageDigest;
import java.util.Locale;

public final class KeyUtil {

    /**
     * The device's LAN key: the MD5 of the access key, as 32 lowercase hex characters (16 bytes).
     */
    public static String generateLocalKey(String accessKey) {
        return digest("MD5", accessKey);
    }

    /**
     * The text's digest under the given algorithm, as lowercase hex.
     */
    public static String digest(String algorithm, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
