/*
 * Process-wide singleton built lazily by the holder idiom: the first getInstance loads the holder
 * class, and class loading creates exactly one instance. JDSmartSDK.init sets the app key, the app
 * check sets validated, and AuthorizeManager fills the user fields. HttpRequest reads the key and
 * credentials on every request to build its headers. init has to run first, because the channel
 * lookup needs the kept context and the signature digests appKey.
 */
package com.jd.smartcloudmobilesdk.init;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.jd.smartcloudmobilesdk.utils.DeviceInfo;
import com.jd.smartcloudmobilesdk.utils.KeyUtil;

/**
 * Singleton holding what the SDK knows of the app and its user: the app key, the result of the
 * app check and the credentials that AuthorizeManager registers.
 */
public final class AppManager {

    private String appKey;
    private boolean validated;
    private String userName;
    private String userPin;
    private String userTgt;
    private String accessToken;

    private AppManager() {
    }

    private static final class AppManagerHolder {
        private static final AppManager instance = new AppManager();
    }

    public static AppManager getInstance() {
        return AppManagerHolder.instance;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * Package-private, so only code in this package, such as init, can set the key.
     */
    void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public boolean isValidated() {
        return validated;
    }

    /**
     * Public so the app check, which sits in another package, can set it. It starts false, and the
     * tests see a refused app turn it back to false.
     */
    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPin() {
        return userPin;
    }

    public void setUserPin(String userPin) {
        this.userPin = userPin;
    }

    public String getUserTgt() {
        return userTgt;
    }

    public void setUserTgt(String userTgt) {
        this.userTgt = userTgt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getVersionName() {
        return DeviceInfo.getVersionName();
    }

    public String getDeviceUUID() {
        return DeviceInfo.getDeviceUuid();
    }

    /**
     * The app's "channel" meta-data from its manifest, or an empty string when it has none.
     */
    public String getChannel() {
        // Stays null unless the lookup succeeds, so every failure path ends in the empty string.
        String channel = null;
        try {
            // Before init, getContext returns null. The resulting NullPointerException is caught
            // here, and the method still returns "".
            Context context = JDSmartSDK.getInstance().getContext();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                channel = info.metaData.getString("channel");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel == null ? "" : channel;
    }

    /**
     * SHA-1 of the package name, signing certificate digest and version code, with the timestamp.
     */
    public String getAuthIdentity(String timestamp) {
        // The parts are joined as plain text with no separator, in this order: package name,
        // certificate SHA-1, version code, timestamp.
        return KeyUtil.digest("SHA1", DeviceInfo.getPackageName() + DeviceInfo.getSignatureSha1() + DeviceInfo.getVersionCode() + timestamp);
    }

    /**
     * SHA-1 of the app key, the identity and the timestamp, so both must share one timestamp.
     */
    public String getAuthSignature(String timestamp) {
        // The timestamp enters both digests, so changing it changes the signature. If init has not
        // run, appKey is null, and string concatenation puts the text "null" into the digest.
        return KeyUtil.digest("SHA1", appKey + getAuthIdentity(timestamp) + timestamp);
    }
}
