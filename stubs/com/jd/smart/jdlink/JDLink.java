/*
 * Stand-in for the device maker's native LAN library (a device, not rebuilt here). It plays the
 * device that receives the SDK's commands: it reads each command and answers from it. Built beside
 * the SDK for its tests and tries, and left out of the SDK's jar.
 */
package com.jd.smart.jdlink;

import org.json.JSONObject;

public final class JDLink {

    private static final JDLink instance = new JDLink();

    public static JDLink getInstance() {
        return instance;
    }

    /**
     * Accepts a cmd 3 write whose device has a MAC and whose data carries that MAC, a feed id and
     * both keys: {"code":"0","msg":"success"}. Anything else gets another code and a message.
     */
    public String joylink2_cmd_exec(String command) {
        try {
            JSONObject json = new JSONObject(command);
            if (json.optInt("cmd") != 3) {
                return answer(1, "unknown cmd");
            }
            JSONObject device = json.optJSONObject("device");
            JSONObject data = json.optJSONObject("data");
            if (device == null || device.optString("mac").isEmpty()) {
                return answer(2, "no device mac");
            }
            if (data == null || !device.optString("mac").equals(data.optString("mac"))) {
                return answer(3, "data is not for this device");
            }
            for (String key : new String[]{"feedid", "accesskey", "localkey"}) {
                if (data.optString(key).isEmpty()) {
                    return answer(4, "no " + key);
                }
            }
            return answer(0, "success");
        } catch (Exception e) {
            return answer(5, "bad command");
        }
    }

    private static String answer(int code, String msg) {
        return "{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\"}";
    }
}
