/*
 * The current wall-clock time as decimal text, so it follows changes to the device clock.
 */
package com.jd.smartcloudmobilesdk.utils;

public final class TimestampUtil {

    /**
     * The request timestamp: milliseconds since the epoch.
     */
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }
}
