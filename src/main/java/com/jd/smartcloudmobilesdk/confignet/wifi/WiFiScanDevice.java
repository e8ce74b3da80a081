/*
 * A value object that is fixed once built except for its feed id. setFeedid lets that one field
 * change after the device gets bound, while the MAC, product uuid, identity block and original
 * JSON stay as they were scanned.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

/**
 * A device found on the LAN, as the SDK's caller scanned it: its MAC, product uuid, feed id ("0"
 * or empty when never bound), identity block and its own JSON, which goes raw into commands.
 */
public class WiFiScanDevice {

    private final String mac;
    private final String productuuid;
    /**
     * Not final: the one field that may change after construction.
     */
    private String feedid;
    /**
     * May be null, and the tests build a device without one.
     */
    private final Idt d_idt;
    /**
     * Kept as the text given. A device whose JSON has no mac, such as "{}", fails with status 2
     * and "no device mac" in the tests.
     */
    private final String original;

    public WiFiScanDevice(String mac, String productuuid, String feedid, Idt d_idt, String original) {
        this.mac = mac;
        this.productuuid = productuuid;
        this.feedid = feedid;
        this.d_idt = d_idt;
        this.original = original;
    }

    public String getMac() {
        return mac;
    }

    public String getProductuuid() {
        return productuuid;
    }

    public String getFeedid() {
        return feedid;
    }

    public void setFeedid(String feedid) {
        this.feedid = feedid;
    }

    public Idt getD_idt() {
        return d_idt;
    }

    public String getOriginal() {
        return original;
    }

    @Override
    public String toString() {
        // Leaves out d_idt and prints original whole.
        return "WiFiScanDevice{mac=" + mac + ", productuuid=" + productuuid + ", feedid=" + feedid + ", original=" + original + "}";
    }
}
