/*
 * Digests UTF-8 text to lowercase hex. The same helper serves the device's LAN key and
 * AppManager's SHA-1 identity and signature.
 */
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
            // The lowercase step fixes the case whatever toHexString returns. An unknown algorithm
            // name surfaces as IllegalStateException.
            return DeviceInfo.toHexString(MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))).toLowerCase(Locale.US);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
