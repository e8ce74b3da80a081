/*
 * Wraps scene endpoints: each method posts the caller's input unchanged to one fixed URL through
 * NetManager.post and passes the callback straight on, so replies reach the caller without any
 * processing here. The calls cover listing, reading, creating, updating, deleting, running and
 * stopping scenes, reading run records, and fetching a device list, which uses a separate
 * /f/service path. The class holds no state, and its calls may be made in any order.
 */
package com.jd.smartcloudmobilesdk.scene;

import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;

import java.util.Map;

public class SceneManager {

    public static void getIFTTTDeviceList(Map<String, Object> params, ResponseCallback callback) {
        NetManager.post("https://openapi.example/f/service/getIftttDeviceList", params, callback);
    }

    public static void getSceneList(Map<String, Object> params, ResponseCallback callback) {
        NetManager.post("https://openapi.example/c/service/listScene", params, callback);
    }



    public static void getSceneDetail(Map<String, Object> params, ResponseCallback callback) {
        NetManager.post("https://openapi.example/c/service/getSceneDetail", params, callback);
    }

    public static void createScene(Map<String, Object> params, ResponseCallback callback) {
        NetManager.post("https://openapi.example/c/service/createScene", params, callback);
    }

    /**
     * Unlike its neighbours, this sends the bare scene id string as the payload rather than a
     * parameter map.
     */
    public static void deleteScene(String sceneId, ResponseCallback callback) {
        NetManager.post("https://openapi.example/c/service/delScene", sceneId, callback);
    }

    public static void updateScene(Map<String, Object> params, ResponseCallback callback) {
        NetManager.post("https://openapi.example/c/service/updateScene", params, callback);
    }

    public static void executeScene(Map<String, Object> params, ResponseCallback callback) {
        NetManager.post("https://openapi.example/c/service/executeScene", params, callback);
    }



    public static void stopScene(Map<String, Object> params, ResponseCallback callback) {
        NetManager.post("https://openapi.example/c/service/stopScene", params, callback);
    }



    public static void getSceneRecord(Map<String, Object> params, ResponseCallback callback) {
        NetManager.post("https://openapi.example/c/service/getSceneRecordList", params, callback);
    }

    public static void getSceneRecordDetail(Map<String, Object> params, ResponseCallback callback) {
        NetManager.post("https://openapi.example/c/service/getSceneRecordDetail", params, callback);
    }

}
