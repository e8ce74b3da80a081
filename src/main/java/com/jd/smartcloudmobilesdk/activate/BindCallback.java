/*
 * Two outcomes per device: success carries the parsed bind state, fail the reply text.
 */
package com.jd.smartcloudmobilesdk.activate;

import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiScanDevice;

/**
 * Hears, on the main thread, how each device handed to DeviceActivator ended.
 */
public interface BindCallback {

    void success(WiFiScanDevice device, BindResult result);

    /**
     * The tests parse response as JSON with a numeric status, such as 2001 or 1001.
     */
    void fail(WiFiScanDevice device, String response);
}
