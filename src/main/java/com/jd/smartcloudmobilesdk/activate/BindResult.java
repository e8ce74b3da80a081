/*
 * Gson fills feedId, bindStatus and deviceName from the keys named in the annotations. deviceMac
 * has no annotation, so Gson would look for a key of that same name, and the setters let code
 * build a result directly.
 */
package com.jd.smartcloudmobilesdk.activate;

import com.google.gson.annotations.SerializedName;

/**
 * A device's bind state, read from the bind reply's result or built from getBindStatus.
 */
public class BindResult {

    @SerializedName("feed_id")
    private String feedId;
    @SerializedName("bind_status")
    private int bindStatus;
    @SerializedName("device_name")
    private String deviceName;
    private String deviceMac;

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public int getBindStatus() {
        return bindStatus;
    }

    public void setBindStatus(int bindStatus) {
        this.bindStatus = bindStatus;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }
}
