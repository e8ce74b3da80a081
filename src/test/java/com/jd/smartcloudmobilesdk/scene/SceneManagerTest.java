/*
 * Exercises SceneManager's scene and run calls, its IFTTT device list and the three
 * OpenApiManager.post forms under Robolectric, against the cloud supplied by the TestSdk.Cloud
 * rule. Before every test the SDK is started and an access token registered. Most calls then go
 * through the call helper, which wraps one key and value in a params map and reads the JSON reply
 * back from a TestSdk.Reply. Replies are judged by their status field, where 0 is success, and
 * their result field. Ids returned by one call feed the next, so the order of calls inside each
 * test matters.
 */
package com.jd.smartcloudmobilesdk.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jd.smartcloudmobilesdk.TestSdk;
import com.jd.smartcloudmobilesdk.activate.BindCallback;
import com.jd.smartcloudmobilesdk.activate.BindResult;
import com.jd.smartcloudmobilesdk.activate.DeviceActivator;
import com.jd.smartcloudmobilesdk.authorize.AuthorizeManager;
import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiScanDevice;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.openapi.OpenApiManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class SceneManagerTest {

    /**
     * JUnit 4 builds a new test instance for each test method, so each test also gets its own rule
     * object.
     */
    @Rule
    public final TestSdk.Cloud cloud = new TestSdk.Cloud();

    @Before
    public void setUp() {
        TestSdk.start();
        // Runs before every test, so every call below goes out with token-1 registered.
        AuthorizeManager.getInstance().registerAccessToken("token-1");
    }

    /**
     * Any SDK method taking a Map and a ResponseCallback fits this BiConsumer as a method
     * reference, and the Reply serves as its callback. json() is read as soon as accept returns,
     * so the helper relies on Reply.json() yielding the finished reply at that point.
     */
    private static JSONObject call(BiConsumer<Map<String, Object>, ResponseCallback> api, String key, Object value) throws Exception {
        Map<String, Object> params = new HashMap<>();
        // Only one key fits here, so calls needing more fields, such as updateScene, build their
        // own map.
        params.put(key, value);
        TestSdk.Reply reply = new TestSdk.Reply();
        api.accept(params, reply);
        return reply.json();
    }

    @Test
    public void scenesAreCreatedListedUpdatedAndDeleted() throws Exception {
        // Scene ids come from result.scene_id and are reused later, so the test never assumes
        // fixed values.
        String morning = call(SceneManager::createScene, "scene_name", "morning").getJSONObject("result").getString("scene_id");
        String night = call(SceneManager::createScene, "scene_name", "night").getJSONObject("result").getString("scene_id");
        // Expecting exactly two scenes assumes the cloud holds none when this test starts.
        assertEquals(2, call(SceneManager::getSceneList, "page", 1).getJSONArray("result").length());
        assertEquals("night", call(SceneManager::getSceneDetail, "scene_id", night).getJSONObject("result").getString("scene_name"));

        // updateScene needs scene_id to pick the scene and scene_name as the new value, which is
        // more than the one-key helper carries.
        Map<String, Object> update = new HashMap<>();
        update.put("scene_id", night);
        update.put("scene_name", "late night");
        TestSdk.Reply updated = new TestSdk.Reply();
        SceneManager.updateScene(update, updated);
        assertEquals(0, updated.json().getInt("status"));
        // Reading the detail again shows the new name was stored, not merely acknowledged with
        // status 0.
        assertEquals("late night", call(SceneManager::getSceneDetail, "scene_id", night).getJSONObject("result").getString("scene_name"));

        TestSdk.Reply deleted = new TestSdk.Reply();
        // deleteScene takes the id as a plain String rather than a params map, so it can't go
        // through the helper.
        SceneManager.deleteScene(morning, deleted);
        assertEquals(0, deleted.json().getInt("status"));
        // Only night should remain, and it must be first in the list.
        JSONArray left = call(SceneManager::getSceneList, "page", 1).getJSONArray("result");
        assertEquals(1, left.length());
        assertEquals(night, left.getJSONObject(0).getString("scene_id"));
    }

    @Test
    public void runsAreRecordedAndUnknownIdsFail() throws Exception {
        String scene = call(SceneManager::createScene, "scene_name", "away").getJSONObject("result").getString("scene_id");
        String record = call(SceneManager::executeScene, "scene_id", scene).getJSONObject("result").getString("record_id");
        // Stopping must name the same record that executing returned, tying the stop to the run
        // just started.
        assertEquals(record, call(SceneManager::stopScene, "scene_id", scene).getJSONObject("result").getString("record_id"));

        JSONArray records = call(SceneManager::getSceneRecord, "scene_id", scene).getJSONArray("result");
        assertEquals(record, records.getJSONObject(0).getString("record_id"));
        JSONObject detail = call(SceneManager::getSceneRecordDetail, "record_id", record).getJSONObject("result");
        assertEquals(scene, detail.getString("scene_id"));
        // The state reads stopped because stopScene ran before this read.
        assertEquals("stopped", detail.getString("state"));

        // Unknown ids only have to give a nonzero status; the exact error code is not checked.
        assertNotEquals(0, call(SceneManager::getSceneDetail, "scene_id", "nope").getInt("status"));
        assertNotEquals(0, call(SceneManager::executeScene, "scene_id", "nope").getInt("status"));
        assertNotEquals(0, call(SceneManager::getSceneRecordDetail, "record_id", "nope").getInt("status"));
    }

    @Test
    public void iftttDeviceListHoldsBoundDevices() throws Exception {
        // A one-slot array lets the anonymous callback hand back its result, since a captured
        // local must be effectively final.
        BindResult[] bound = new BindResult[1];
        WiFiScanDevice lamp = new WiFiScanDevice("BB:00:00:00:00:01", "P2", "", null, "{\"mac\":\"BB:00:00:00:00:01\"}");
        DeviceActivator.getInstance().activate(Collections.singletonList(lamp), new BindCallback() {
            @Override
            public void success(WiFiScanDevice device, BindResult result) {
                bound[0] = result;
            }

            // fail records nothing, so on a failed bind bound[0] stays null and the wait below
            // never sees its condition met.
            @Override
            public void fail(WiFiScanDevice device, String response) {
            }
        });
        // Activation answers through the callback, not a return value, so the test waits for
        // success to store a result before asking for the device list.
        TestSdk.idleUntil(() -> bound[0] != null);

        JSONArray devices = call(SceneManager::getIFTTTDeviceList, "page", 1).getJSONArray("result");
        // The feed id from the bind result must match the first listed device.
        assertEquals(bound[0].getFeedId(), devices.getJSONObject(0).getString("feed_id"));
    }

    @Test
    public void openApiFormsFillBodyAndParams() throws Exception {
        // The three post overloads: a body alone, a query string then a body, and a body with a
        // params map.
        TestSdk.Reply bodyOnly = new TestSdk.Reply();
        OpenApiManager.post("{\"a\":1}", bodyOnly);
        TestSdk.Reply apiAndBody = new TestSdk.Reply();
        OpenApiManager.post("method=device.list", "{\"b\":2}", apiAndBody);
        TestSdk.Reply withParams = new TestSdk.Reply();
        Map<String, Object> params = new HashMap<>();
        params.put("page", 3);
        OpenApiManager.post("{\"c\":3}", params, withParams);

        JSONObject first = bodyOnly.json().getJSONObject("result");
        assertEquals("{\"a\":1}", first.getString("body"));
        // With no query string sent, params must be absent or JSON null, which isNull accepts
        // either way.
        assertTrue(first.isNull("params"));
        JSONObject second = apiAndBody.json().getJSONObject("result");
        assertEquals("{\"b\":2}", second.getString("body"));
        assertEquals("method=device.list", second.getString("params"));
        JSONObject third = withParams.json().getJSONObject("result");
        assertEquals("{\"c\":3}", third.getString("body"));
        // The map holding page 3 must arrive as the query string page=3.
        assertEquals("page=3", third.getString("params"));
    }
}
