/*
 * Package-private value holder that a caller in the same package fills one setter at a time. It
 * has no defaults beyond Java's, so any field never set stays null, or 0 for lancon.
 */
package com.jd.smartcloudmobilesdk.activate;

/**
 * The data of the cmd 3 write: what the device needs to reach the cloud and its LAN peers.
 */
class ActivateData {

    /**
     * An int, unlike every other field here, so an unset value reads as 0 rather than null.
     */
    private int lancon;
    private String mac;
    private String feedid;
    private String accesskey;
    private String localkey;
    private String server;
    private String tcpaes;
    private String joylink_server;

    void setLancon(int lancon) {
        this.lancon = lancon;
    }

    void setMac(String mac) {
        this.mac = mac;
    }

    void setFeedid(String feedid) {
        this.feedid = feedid;
    }

    void setAccesskey(String accesskey) {
        this.accesskey = accesskey;
    }

    void setLocalkey(String localkey) {
        this.localkey = localkey;
    }

    void setServer(String server) {
        this.server = server;
    }

    void setTcpaes(String tcpaes) {
        this.tcpaes = tcpaes;
    }

    void setJoylink_server(String joylink_server) {
        this.joylink_server = joylink_server;
    }
}
