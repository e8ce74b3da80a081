/*
 * Shared test support. start brings the SDK up on Robolectric with shadowed phone facts, and
 * idleUntil drives the main looper while pool threads do the network work. Cloud starts and stops
 * the test server around each test, and Reply records one ResponseCallback's outcome for a test to
 * wait on. Tests call start in @Before, which JUnit runs after the Cloud rule's before, so the app
 * check sent by init reaches a live server.
 */
package com.jd.smartcloudmobilesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.jd.smartcloudmobilesdk.init.JDSmartSDK;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.CloudStandIn;

/** Starts the SDK as an app would, on a phone with a known IMEI, Wi-Fi MAC and version name. */
public final class TestSdk {

    public static final String APP_KEY = "test-app-key";

    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        // The version name that AppManager.getVersionName must return.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5.0";
        // The tests expect the device uuid to hold these digits without the dash:
        // "86-0000000000001" appears there as "860000000000001".
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("86-0000000000001");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // With the colons dropped, this MAC appears in the device uuid as "AABBCCDDEEFF".
        shadowOf(wifi).setMacAddress("AA:BB:CC:DD:EE:FF");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        JDSmartSDK.getInstance().init(app, APP_KEY);
        return app;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // A fixed deadline 20 seconds out, so a condition that never holds fails the test rather
        // than hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the work posted to the main thread, where results such as BindCallback's
            // arrive.
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the pool threads time to progress between idles.
            Thread.sleep(20);
        }
        // Checks once more after the loop, so a condition that became true at the deadline still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the cloud stand-in for the length of each test. */
    public static final class Cloud extends ExternalResource {
        public CloudStandIn server;

        @Override
        protected void before() throws Exception {
            // A fresh server for every test, so its received list holds only that test's requests.
            server = new CloudStandIn("stubs/standin.p12");
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** A callback that a test waits on. */
    public static final class Reply extends ResponseCallback {
        /**
         * Either outcome counts it down, so json waits for success and failure alike.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because a pool thread writes these fields and the test thread reads them.
         */
        public volatile boolean started;
        public volatile boolean succeeded;
        public volatile String text;

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        public void onSuccess(String response) {
            text = response;
            succeeded = true;
            done.countDown();
        }

        @Override
        public void onFailure(String response) {
            text = response;
            done.countDown();
        }

        public JSONObject json() throws Exception {
            // Fails the test when no reply comes within 20 seconds. A failure text that is not
            // JSON, such as "HTTP 500", makes the parse throw.
            assertTrue("no reply", done.await(20, TimeUnit.SECONDS));
            return new JSONObject(text);
        }
    }
}
