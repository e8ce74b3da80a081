/*
 * Holder-idiom singleton whose only state is the application context. Anything that reads
 * getContext, such as AppManager.getChannel, gets null until init has run, so init comes before
 * every other SDK call.
 */
package com.jd.smartcloudmobilesdk.init;

import android.content.Context;

import com.jd.smartcloudmobilesdk.authorize.AppValidator;
import com.jd.smartcloudmobilesdk.authorize.AppValidator$1;

/**
 * The SDK's start. The app calls init once with its Context and app key; every other part reads
 * the application context from here.
 */
public final class JDSmartSDK {

    private Context context;

    private JDSmartSDK() {
    }

    private static final class JDSmartSDKHolder {
        private static final JDSmartSDK instance = new JDSmartSDK();
    }

    public static JDSmartSDK getInstance() {
        return JDSmartSDKHolder.instance;
    }

    /**
     * Keeps the application context, hands the app key to AppManager and starts the app check,
     * whose reply sets AppManager's validated flag.
     */
    public void init(Context context, String appKey) {
        // getApplicationContext is the same object for every Context of the app, which the test
        // checks with assertSame, and it holds on to no Activity.
        this.context = context.getApplicationContext();
        AppManager.getInstance().setAppKey(appKey);
        // Comes after setAppKey because the check sends the app key and a signature built from it.
        AppValidator.validate(new AppValidator$1());
    }

    public Context getContext() {
        return context;
    }
}
