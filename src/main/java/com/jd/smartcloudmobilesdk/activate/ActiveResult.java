/*
 * Carries what activateSig answered for one device. It has no setters and no constructor, so its
 * fields can only be filled by reflection, such as a Gson read of the reply. c_idt is an Idt,
 * which keeps its block as the JSON text it arrived in.
 */
package com.jd.smartcloudmobilesdk.activate;

import com.jd.smartcloudmobilesdk.confignet.wifi.Idt;

/**
 * activateSig's result: the device's feed id, its keys and the servers it is to use.
 */
class ActiveResult {

    private String feed_id;
    private String access_key;
    private String server_ip;
    private String aes_server_ip;
    private String joylink_server;
    private Idt c_idt;

    String getFeed_id() {
        return feed_id;
    }

    String getAccess_key() {
        return access_key;
    }

    String getServer_ip() {
        return server_ip;
    }

    String getAes_server_ip() {
        return aes_server_ip;
    }

    String getJoylink_server() {
        return joylink_server;
    }

    Idt getC_idt() {
        return c_idt;
    }

    @Override
    public String toString() {
        // Lists only the ids and servers. access_key and c_idt are left out, so printing a result
        // never shows the key or the identity block.
        return "ActiveResult{feed_id=" + feed_id + ", server_ip=" + server_ip + ", aes_server_ip=" + aes_server_ip
                + ", joylink_server=" + joylink_server + "}";
    }
}
