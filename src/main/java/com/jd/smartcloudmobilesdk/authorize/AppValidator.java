/*
 * Sends a signed app-validation request to the cloud and passes the reply to the given callback,
 * such as AppValidator$1.
 */
package com.jd.smartcloudmobilesdk.authorize;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.net.NetRequest;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.TimestampUtil;

import java.util.HashMap;
import java.util.Map;

public final class AppValidator {

    public static void validate(ResponseCallback callback) {

        Map<String, String> params = new HashMap<String, String>();
        // One timestamp is read and used for the timestamp field, the identity and the signature,
        // so all three are derived from the same moment.
        String timestamp = TimestampUtil.getTimestamp();
        params.put("timestamp", timestamp);
        params.put("client_id", AppManager.getInstance().getAppKey());
        params.put("identity", AppManager.getInstance().getAuthIdentity(timestamp));

        params.put("signature", AppManager.getInstance().getAuthSignature(timestamp));
        NetRequest.post(false, "https://cloud-api.example/validate/validateApp", null, params, callback);
    }
}
