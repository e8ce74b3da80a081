/*
 * Activates Wi-Fi scanned devices with the cloud, writes the issued credentials to each device
 * over JDLink, then binds them to the user, reporting each outcome to one BindCallback on the main
 * thread. activate splits devices by feed id. Those without one go straight to activateDevice, and
 * the rest first go through queryBindStatus, which reactivates only the unbound ones. A successful
 * activation reply goes to writeActivateData, whose worker thread sends the command and, on
 * success, posts bindDevice back to the main thread; BindFeedIdCallback reports the final result.
 * The singleton's callback, handler, attempt counter and set of in-progress MACs are shared by all
 * these steps.
 */
package com.jd.smartcloudmobilesdk.activate;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiScanDevice;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;
import com.jd.smartcloudmobilesdk.utils.KeyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceActivator {

    /**
     * Bound to the main looper, so every BindCallback call and the bindDevice step run on the UI
     * thread, whatever thread the network or write reply arrives on.
     */
    Handler mainHandler;
    /**
     * Replaced on each activate call, so replies still pending from an earlier call are reported
     * to the newest callback.
     */
    private BindCallback callback;
    /**
     * Retry counter for the device write, shared through this singleton; the write runnable counts
     * it up to 5 and resets it to 0 when it finishes.
     */
    int writeAttempts;
    /**
     * MACs currently being activated. A MAC is added when the activation request starts and
     * removed on a failed reply or when the write thread ends, so a second activateDevice for that
     * MAC is ignored in between. A Vector is used because network callbacks and the write thread
     * both touch it.
     */
    Vector<String> activatingMacs;

    private DeviceActivator() {
        activatingMacs = new Vector<>();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A null or empty list returns before the callback is stored. Devices whose feed id is empty
     * or "0" have never been bound and are activated at once; the others are checked with one
     * bind-status query first. Example: feed ids "", "0" and "123" give two direct activations and
     * one query for "123".
     */
    public final void activate(List<WiFiScanDevice> wiFiScanDeviceList, BindCallback cb) {
        if(wiFiScanDeviceList == null || wiFiScanDeviceList.isEmpty()) return;
        this.callback = cb;
        // Works on a copy, so later changes to the caller's list do not affect the split.
        List<WiFiScanDevice> old = new ArrayList<>(wiFiScanDeviceList);
        List<WiFiScanDevice> oldAndhasFeedId = new ArrayList<>();//old && id
        List<WiFiScanDevice> oldAndNoFeedId = new ArrayList<>();//old && noid
        for(WiFiScanDevice indevice : old){
            if(TextUtils.isEmpty(indevice.getFeedid()) || "0".equals(indevice.getFeedid())){
                oldAndNoFeedId.add(indevice);
            }else {
                oldAndhasFeedId.add(indevice);
            }
        }
        if(!oldAndNoFeedId.isEmpty()){//直接激活old没绑定过的设备，不用判断是否绑定过了
            for(WiFiScanDevice indevice : oldAndNoFeedId){
                activateDevice(indevice);
            }
        }
        if(!oldAndhasFeedId.isEmpty()){
            queryBindStatus(oldAndhasFeedId);
        }
    }

    /**
     * Null devices and MACs already in progress are skipped, and an empty feed id is sent as "0".
     */
    final void activateDevice(WiFiScanDevice device){
        if(device == null) return;
        if(activatingMacs.contains(device.getMac())){//当前设备已经在激活过程中了
            return;
        }
        if(TextUtils.isEmpty(device.getFeedid())){
            device.setFeedid("0");
        }
        Map<String,Object> map = new HashMap<>();
        map.put("product_uuid",device.getProductuuid());
        String mac = device.getMac();
        // Strips ASCII and full-width punctuation, colons included, from the MAC before it is sent
        // as device_id, so "AA:BB:CC" becomes "AABBCC"; activatingMacs still uses the MAC as
        // stored on the device.
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(mac);
        mac = m.replaceAll("").trim();
        map.put("device_id",mac);
        map.put("feed_id",device.getFeedid());
        if(device.getD_idt() != null){
            map.put("d_idt",device.getD_idt().toJSONObject());
        }
        NetManager.post("https://cloud-api.example/f/service/activateSig", map, new ResponseCallback() {
            @Override
            public void onStart() {
                super.onStart();
                // The MAC is marked when the request starts, not when activateDevice is entered.
                activatingMacs.add(device.getMac());
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject valueJson = new JSONObject(response);
                    // Only status "0" counts as activation. The result object is then read into an
                    // ActiveResult and handed to the write step, and the MAC stays marked until
                    // the write thread releases it.
                    String code = valueJson.optString("status");
                    if("0".equals(code)){
                        ActiveResult activeResult = new Gson().fromJson(valueJson.optString("result"), ActiveResult.class);
                        new StringBuilder().append(" activeResult = ").append(activeResult.toString());
                        DeviceActivator.this.writeActivateData(device, activeResult);
                    }else {
                        // Any other status releases the MAC, so the device can be activated again,
                        // and the raw reply goes to fail.
                        activatingMacs.remove(device.getMac());
                        //当前设备绑定失败
                        if(mainHandler != null && callback != null){
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DeviceActivator.this.callback.fail(device,response);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    // On an unparsable reply the MAC is released and the callback is told.
                    e.printStackTrace();
                    onFailure(response);
                }
            }
            @Override
            public void onFailure(String response) {
                // Network errors end here too, with the same release and report as a rejected
                // reply.
                activatingMacs.remove(device.getMac());
                //当前设备绑定失败
                if(mainHandler != null && callback != null){
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DeviceActivator.this.callback.fail(device,response);
                        }
                    });
                }
            }
        });
    }

    /**
     *  对于所有要激活的设备，先查询绑定状态
     *
     * @param devices Local device list
     */

    private void queryBindStatus(final List<WiFiScanDevice> devices){

        // All feed ids go into one request. The product uuid sent is that of the first device with
        // a non-empty one, so devices of other products are queried under that uuid.
        if(devices.isEmpty()) return;
        JSONArray jsonArray = new JSONArray();
        String uuid = "";
        for(WiFiScanDevice indevice : devices){
            jsonArray.put(indevice.getFeedid());
            if(TextUtils.isEmpty(uuid)){
                uuid = indevice.getProductuuid();
            }
        }
        Map<String,Object> map = new HashMap<>();
        map.put("feed_id",jsonArray);
        map.put("product_uuid",uuid);
        NetManager.post("https://cloud-api.example/c/service/getBindStatus", map, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // If CommonUtil does not report success, the reply is handled as a failed query.
                if(CommonUtil.isSuccess(response)){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Each local device is matched to the first result entry with the same
                        // feed_id; a device with no matching entry gets no callback at all.
                        JSONArray results = jsonObject.optJSONArray("result");
                        for(int i = 0; i < devices.size(); i++) {
                            JSONObject matched = null;
                            WiFiScanDevice indeviceLocal = devices.get(i);
                            for(int j = 0; j < results.length(); j++){
                                JSONObject entry = results.optJSONObject(j);
                                if(indeviceLocal.getFeedid().equals(entry.optString("feed_id"))){
                                    matched = entry;
                                    break;
                                }
                            }
                            if(matched != null){
                                BindResult bindResult = new BindResult();
                                // A missing bind_status reads as -1.
                                bindResult.setBindStatus(matched.optInt("bind_status",-1));
                                String feedid = matched.optString("feed_id");
                                if(!TextUtils.isEmpty(feedid)){
                                    bindResult.setFeedId(feedid);
                                }
                                String device_name = matched.optString("device_name");
                                if(!TextUtils.isEmpty(device_name)){
                                    bindResult.setDeviceName(device_name);
                                }
                                bindResult.setDeviceMac(indeviceLocal.getMac());
                                // Status 0 (unbound) or -1 (unknown) sends the device through
                                // activation again. Any other status is reported as success with
                                // the server's bind data and the local MAC, without activating.
                                if(bindResult.getBindStatus() == 0 || bindResult.getBindStatus() == -1){//那就重新激活
                                    activateDevice(indeviceLocal);
                                }else {
                                    if(mainHandler != null && callback != null){
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                DeviceActivator.this.callback.success(indeviceLocal,bindResult);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception here is only printed, and devices not yet reached in the
                        // loop get no callback.
                        e.printStackTrace();
                    }
                } else {
                    onFailure(response);
                }
            }

            @Override
            public void onFailure(String response) {
                // A failed query fails every device in the batch, and none of them is activated.
                for(WiFiScanDevice indevice : devices){//这里只要有返回错误的就不用再次激活了
                    if(mainHandler != null && callback != null){
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                DeviceActivator.this.callback.fail(indevice,response);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Builds the credential payload for the device: lancon set to 1, the device MAC, the feed id,
     * the access key and a local key derived from it by KeyUtil, and the server addresses.
     * joylink_server is set only when present.
     */
    private void writeActivateData(WiFiScanDevice device, ActiveResult activeResult) {
        if(device == null || activeResult == null) return;
        ActivateData activateData = new ActivateData();
        activateData.setLancon(1);
        activateData.setMac(device.getMac());
        activateData.setFeedid(activeResult.getFeed_id());
        activateData.setAccesskey(activeResult.getAccess_key());
        activateData.setLocalkey(KeyUtil.generateLocalKey(activeResult.getAccess_key()));
        activateData.setServer(activeResult.getServer_ip());
        activateData.setTcpaes(activeResult.getAes_server_ip());
        if(activeResult.getJoylink_server() != null){
            activateData.setJoylink_server(activeResult.getJoylink_server());
        }
        JSONObject jsonObject = null;
        try {
            // ActivateData is serialized with Gson and parsed back so that c_idt can be added as a
            // nested JSON object; if this fails, the data part is formatted as "null".
            jsonObject = new JSONObject(new Gson().toJson(activateData));
            if(activeResult.getC_idt() != null){
                jsonObject.put("c_idt",activeResult.getC_idt().toJSONObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The command carries cmd 3, the device's original scan data and the data object, as in
        // {"cmd":3,"device":{...},"data":{...}}. It is sent on a new thread because the JDLink
        // call blocks and may be repeated up to 5 times.
        String format = String.format("{\"cmd\":3,\"device\":%s,\"data\":%s}",
                device.getOriginal(),jsonObject);
        new Thread(new DeviceActivator$2(this, format, device, activeResult)).start();
    }

    /**
     * Called on the main thread after the device accepted the credentials. It binds the
     * activation's feed id and access key with an empty device name, and BindFeedIdCallback
     * reports the result.
     */
    void bindDevice(WiFiScanDevice device, ActiveResult activeResult) {
        Map<String,Object> map = new HashMap<>();
        map.put("product_uuid",device.getProductuuid());
        map.put("device_name","");
        map.put("feed_id",activeResult.getFeed_id());
        map.put("access_key",activeResult.getAccess_key());
        NetManager.post("https://cloud-api.example/f/service/bind", map, new BindFeedIdCallback(device, activeResult));
    }

    /**
     * Formats the failure as a JSON string with status and errorCode both set to code; code 3 with
     * "busy" gives {"status": 3,"error": {"errorCode": 3,"errorInfo":"busy"}}. Nothing is reported
     * when no callback is set.
     */
    void notifyActivateFailed(final WiFiScanDevice device, final int code, final String errorInfo) {
        if(mainHandler != null && callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceActivator.this.callback.fail(device, String.format(Locale.getDefault(),
                            "{\"status\": %d,\"error\": {\"errorCode\": %d,\"errorInfo\":\"%s\"}}", code, code, errorInfo));
                }
            });
        }
    }

    /**
     * Reports the bind request's outcome for one device, carrying the device and activation result
     * passed in by bindDevice.
     */
    private class BindFeedIdCallback extends ResponseCallback {

        private final WiFiScanDevice device;
        private final ActiveResult activeResult;

        private BindFeedIdCallback(WiFiScanDevice device, ActiveResult activeResult) {
            this.device = device;
            this.activeResult = activeResult;
        }

        @Override
        public final void onSuccess(final String response) {
            try {
                JSONObject responseJson = new JSONObject(response);
                // optInt gives 0 when status is missing, so a reply without status passes this
                // part of the check.
                int status = responseJson.optInt("status");
                JSONObject feedResult = responseJson.optJSONObject("result");
                // A missing result object makes toString throw, and the catch below then reports
                // the raw reply as a failure.
                BindResult bindResult = new Gson().fromJson(feedResult.toString(), BindResult.class);
                bindResult.setDeviceMac(device.getMac());
                // Success needs both the top-level status and the bind status to be 0; anything
                // else goes to fail with the raw reply.
                if (bindResult.getBindStatus() == 0 && status == 0) {

                    if(mainHandler != null && callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                DeviceActivator.this.callback.success(device, bindResult);
                            }
                        });
                    }

                } else {

                    if(mainHandler != null && callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                DeviceActivator.this.callback.fail(device,response);
                            }
                        });
                    }
                }
            } catch (Exception e) {

                if(mainHandler != null && callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DeviceActivator.this.callback.fail(device,response);
                        }
                    });
                }

            }

        }

        @Override
        public final void onFailure(final String response) {
            if(mainHandler != null && callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceActivator.this.callback.fail(device,response);
                    }
                });
            }
        }
    }
    /**
     * The holder class is initialized on the first call, so the single instance is created lazily,
     * and class initialization makes that creation safe across threads.
     */
    public static DeviceActivator getInstance() {
        return DeviceActivatorHolder.instance;
    }

    final static class DeviceActivatorHolder{
        final static DeviceActivator instance = new DeviceActivator();
    }
}
