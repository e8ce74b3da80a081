/*
 * Runs DeviceActivator end to end against the test server. Each test hands it scanned devices,
 * drives the main looper until the callback has heard from every device, then checks the results
 * and the request paths the server recorded. Results are keyed by MAC, so every device in one call
 * needs its own MAC. A token is registered before each test, so calls go out signed in unless a
 * test clears it.
 */
package com.jd.smartcloudmobilesdk.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jd.smartcloudmobilesdk.TestSdk;
import com.jd.smartcloudmobilesdk.authorize.AuthorizeManager;
import com.jd.smartcloudmobilesdk.confignet.wifi.Idt;
import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiScanDevice;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivatorTest {

    @Rule
    public final TestSdk.Cloud cloud = new TestSdk.Cloud();
    /** What the callback heard for each MAC: its BindResult, or the failure's text. */
    private final Map<String, Object> heard = new ConcurrentHashMap<>();
    private final BindCallback callback = new BindCallback() {
        @Override
        public void success(WiFiScanDevice device, BindResult result) {
            heard.put(device.getMac(), result);
        }

        @Override
        public void fail(WiFiScanDevice device, String response) {
            heard.put(device.getMac(), response);
        }
    };

    @Before
    public void setUp() {
        TestSdk.start();
        AuthorizeManager.getInstance().registerAccessToken("token-1");
    }

    private static WiFiScanDevice device(String mac, String uuid, String feedId) {
        // Every device shares one identity block, and original carries the mac and product uuid
        // that the commands need.
        return new WiFiScanDevice(mac, uuid, feedId, new Idt("{\"sig\":\"d1\",\"n\":1}"),
                "{\"mac\":\"" + mac + "\",\"productuuid\":\"" + uuid + "\"}");
    }

    private void activate(WiFiScanDevice... devices) throws InterruptedException {
        // Cleared first, so the size check counts only this batch's devices.
        heard.clear();
        DeviceActivator.getInstance().activate(Arrays.asList(devices), callback);
        // Returns once each device has one answer, whether success or failure.
        TestSdk.idleUntil(() -> heard.size() == devices.length);
    }

    private long activations() {
        // Counts activation calls by path prefix, ignoring whatever query follows.
        return cloud.server.received.stream().filter(r -> r.startsWith("/f/service/activateSig")).count();
    }

    @Test
    public void newDevicesAreActivatedWrittenAndBound() throws Exception {
        // An empty feed id and "0" both mean never bound, so both devices go through activation
        // and get distinct feed ids.
        activate(device("AA:00:00:00:00:01", "P1", ""), device("AA:00:00:00:00:02", "P1", "0"));

        BindResult first = (BindResult) heard.get("AA:00:00:00:00:01");
        BindResult second = (BindResult) heard.get("AA:00:00:00:00:02");
        assertEquals(0, first.getBindStatus());
        assertNotEquals(first.getFeedId(), second.getFeedId());
        // The MAC reaches the server without colons: "AA:00:00:00:00:01" is sent as
        // "AA0000000001".
        assertTrue(cloud.server.received.toString(), cloud.server.received.toString().contains("\"device_id\":\"AA0000000001\""));
        // The identity block is sent as the same JSON object, not as a quoted string.
        assertTrue(cloud.server.received.toString(), cloud.server.received.toString().contains("\"d_idt\":{\"sig\":\"d1\",\"n\":1}"));
    }

    @Test
    public void devicesWithFeedIdsAreCheckedFirst() throws Exception {
        activate(device("AA:00:00:00:00:03", "P1", ""));
        String feedId = ((BindResult) heard.get("AA:00:00:00:00:03")).getFeedId();
        // The activation count after the first bind, as the baseline for the next two calls.
        long before = activations();

        // A feed id the cloud knows skips activation: the count is unchanged and the same feed id
        // comes back.
        activate(device("AA:00:00:00:00:03", "P1", feedId));
        assertEquals(feedId, ((BindResult) heard.get("AA:00:00:00:00:03")).getFeedId());
        assertEquals(before, activations());

        // A feed id the cloud does not know costs exactly one new activation and yields a
        // different feed id.
        activate(device("AA:00:00:00:00:04", "P1", "424242"));
        BindResult again = (BindResult) heard.get("AA:00:00:00:00:04");
        assertEquals(before + 1, activations());
        assertNotEquals("424242", again.getFeedId());
    }

    @Test
    public void refusalsReachTheCallback() throws Exception {
        // An empty product uuid ends in a failure with status 2001.
        WiFiScanDevice noUuid = device("AA:00:00:00:00:05", "", "");
        // original is "{}" and has no mac, so the device fails with status 2 before any bind
        // request goes out.
        WiFiScanDevice noMacInDevice = new WiFiScanDevice("AA:00:00:00:00:06", "P1", "", null, "{}");
        activate(noUuid, noMacInDevice);

        JSONObject refused = new JSONObject((String) heard.get("AA:00:00:00:00:05"));
        assertEquals(2001, refused.getInt("status"));
        JSONObject unwritten = new JSONObject((String) heard.get("AA:00:00:00:00:06"));
        assertEquals(2, unwritten.getInt("status"));
        assertEquals("no device mac", unwritten.getJSONObject("error").getString("errorInfo"));
        assertFalse(cloud.server.received.toString(), cloud.server.received.toString().contains("/f/service/bind?"));

        // Signed out while the device is written: the bind's error reply reaches the callback.
        heard.clear();
        DeviceActivator.getInstance().activate(Arrays.asList(device("AA:00:00:00:00:07", "P1", "")), callback);
        // Waits, for up to 1000 rounds of 20 ms, until work appears on the main looper, so the
        // flow is under way before the sign-out.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        // With the token cleared, the bind carries no accesstoken header, and the server's error
        // reply reaches fail.
        AuthorizeManager.getInstance().registerAccessToken(null);
        TestSdk.idleUntil(() -> heard.size() == 1);
        assertEquals(1001, new JSONObject((String) heard.get("AA:00:00:00:00:07")).getInt("status"));

        // Signed out, a device with a feed id: the bind status query's error reply is a failure.
        activate(device("AA:00:00:00:00:08", "P1", "424242"));
        // The server answers 1001 for a call without credentials, the same status that
        // JDSmartSDKTest sees.
        assertEquals(1001, new JSONObject((String) heard.get("AA:00:00:00:00:08")).getInt("status"));
    }
}
