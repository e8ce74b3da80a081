/*
 * Checks init and what reads from it: the kept context, DeviceInfo's values built from the
 * shadowed phone, the signed app check, and the credentials that service calls send. Each test
 * starts the SDK itself. The first test first clears a cached static field, so the values are
 * built afresh.
 */
package com.jd.smartcloudmobilesdk.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.jd.smartcloudmobilesdk.TestSdk;
import com.jd.smartcloudmobilesdk.authorize.AuthorizeManager;
import com.jd.smartcloudmobilesdk.scene.SceneManager;
import com.jd.smartcloudmobilesdk.utils.DeviceInfo;
import com.jd.smartcloudmobilesdk.utils.PrefStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class JDSmartSDKTest {

    @Rule
    public final TestSdk.Cloud cloud = new TestSdk.Cloud();

    @Test
    public void initKeepsContextAndDeviceInfoReadsTheAppAndDevice() throws Exception {
        // DeviceInfo keeps what it read in static fields; forget the uuid so this test builds it.
        Field uuid = DeviceInfo.class.getDeclaredField("deviceUuid");
        uuid.setAccessible(true);
        // A null instance suits a static field.
        uuid.set(null, null);
        Application app = TestSdk.start();
        // Without the phone-state permission the id is the MAC alone, and it is not stored.
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setReadPhoneStatePermission(false);
        assertEquals("AABBCCDDEEFF", DeviceInfo.getDeviceUuid());
        shadowOf(phone).setReadPhoneStatePermission(true);
        // Cleared again, so the next read builds the full id now that the IMEI may be read.
        uuid.set(null, null);

        assertSame(app, JDSmartSDK.getInstance().getContext());
        assertEquals(app.getPackageName(), DeviceInfo.getPackageName());
        assertEquals("2.5.0", AppManager.getInstance().getVersionName());
        // The IMEI digits, a dash and the MAC without colons: "860000000000001" + "-" +
        // "AABBCCDDEEFF".
        assertEquals("860000000000001-AABBCCDDEEFF", AppManager.getInstance().getDeviceUUID());
        // Stored in the default store, because the file is null, under the key device_uuid.
        assertEquals("860000000000001-AABBCCDDEEFF", PrefStore.getValue(app, null, "device_uuid", null));
        // A later read returns the same value.
        assertEquals("860000000000001-AABBCCDDEEFF", DeviceInfo.getDeviceUuid());
    }

    @Test
    public void appCheckIsSignedAndRefused() throws Exception {
        // Set to true first, so idleUntil can pass only once the check's reply sets it false; the
        // server refuses the app.
        AppManager.getInstance().setValidated(true);
        TestSdk.start();
        TestSdk.idleUntil(() -> !AppManager.getInstance().isValidated());

        // The app check is the first request the server records after start.
        String request = cloud.server.received.get(0);
        assertTrue(request, request.startsWith("/validate/validateApp?"));
        for (String param : new String[]{"client_id=" + TestSdk.APP_KEY, "timestamp=", "identity=", "signature="}) {
            assertTrue(request, request.contains(param));
        }
        // Keeps only the digits after "timestamp=". For example, "...&timestamp=123&identity=..."
        // gives "123".
        String timestamp = request.replaceAll(".*timestamp=(\\d+).*", "$1");
        // Recomputing with the sent timestamp reproduces the sent signature, so the signature
        // covers that timestamp.
        assertTrue(request, request.contains("signature=" + AppManager.getInstance().getAuthSignature(timestamp)));
        // Changing the timestamp by one character changes the signature.
        assertNotEquals(AppManager.getInstance().getAuthSignature(timestamp), AppManager.getInstance().getAuthSignature(timestamp + "1"));
    }

    @Test
    public void serviceCallsCarryRegisteredCredentials() throws Exception {
        TestSdk.start();
        AuthorizeManager.getInstance().registerAccessToken(null);
        // With the token and user credentials emptied, setHeader adds no credential header, and
        // the server refuses with 1001.
        AuthorizeManager.getInstance().authorize(null, null, null);
        TestSdk.Reply refused = new TestSdk.Reply();
        SceneManager.getSceneList(new HashMap<>(), refused);
        assertEquals(1001, refused.json().getInt("status"));
        // onStart ran even though the call ended in failure.
        assertTrue(refused.started);

        // Registering the token alone is enough for the same call to be accepted.
        AuthorizeManager.getInstance().registerAccessToken("token-1");
        TestSdk.Reply accepted = new TestSdk.Reply();
        SceneManager.getSceneList(new HashMap<>(), accepted);
        assertEquals(0, accepted.json().getInt("status"));
        assertTrue(accepted.succeeded);
    }
}
