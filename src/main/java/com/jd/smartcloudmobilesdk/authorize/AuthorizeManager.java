/*
 * Entry point for authorization. One overload stores caller-supplied credentials in AppManager.
 * The other starts AuthorizeActivity and keeps the callback that AuthorizeActivity$1 calls with
 * the code.
 */
package com.jd.smartcloudmobilesdk.authorize;

import android.content.Context;
import android.content.Intent;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.init.JDSmartSDK;

public class AuthorizeManager {

    /**
     * Package-visible and read by AuthorizeActivity$1; each authorize call with a callback
     * replaces it.
     */
    AuthorizeCallback callback;

    private AuthorizeManager() {
    }

    private static final class AuthorizeManagerHolder {
        private static final AuthorizeManager instance = new AuthorizeManager();
    }

    public static AuthorizeManager getInstance() {
        return AuthorizeManagerHolder.instance;
    }

    public void authorize(String deviceOpenId, String token, String account) {
        AppManager.getInstance().setUserName(deviceOpenId);
        AppManager.getInstance().setUserPin(token);
        AppManager.getInstance().setUserTgt(account);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the SDK context may not be an activity. When the
     * context is null, nothing starts and the callback is never called.
     */
    public void authorize(String appKey, String redirectUrl, String state, AuthorizeCallback callback) {
        this.callback = callback;
        Context context = JDSmartSDK.getInstance().getContext();
        if (context != null) {
            Intent intent = new Intent(context, AuthorizeActivity.class);
            intent.putExtra("appKey", appKey);
            intent.putExtra("redirectUri", redirectUrl);
            intent.putExtra("state", state);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void registerAccessToken(String accessToken) {
        AppManager.getInstance().setAccessToken(accessToken);
    }
}
