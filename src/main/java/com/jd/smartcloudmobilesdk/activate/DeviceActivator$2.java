package com.jd.smartcloudmobilesdk.activate;

import com.jd.smart.jdlink.JDLink;
import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiScanDevice;

import org.json.JSONObject;

/**
 * Write step on its own thread. It sends the command up to five times, then binds on the main
 * thread on success or reports failure.
 */
final class DeviceActivator$2 implements Runnable {

    private final String command;
    private final WiFiScanDevice device;
    private final ActiveResult result;
    final DeviceActivator activator;

    DeviceActivator$2(DeviceActivator activator, String command, WiFiScanDevice device, ActiveResult result) {
        this.activator = activator;
        this.command = command;
        this.device = device;
        this.result = result;
    }

    @Override
    public final void run() {
        String code = "-1";
        String msg = "";
        try {
            // Stops at the first "0" code or after 5 tries. The counter lives on the shared
            // activator and is reset after the loop, or on an error.
            while (!"0".equals(code) && activator.writeAttempts < 5) {
                ++activator.writeAttempts;
                String reply = JDLink.getInstance().joylink2_cmd_exec(command);
                JSONObject object = new JSONObject(reply);
                code = object.optString("code");
                msg = object.optString("msg");
            }

            activator.writeAttempts = 0;
            if ("0".equals(code)) {
                activator.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        activator.bindDevice(device, result);
                    }
                });
            } else {
                // The code is parsed as an int. An empty or non-numeric code throws and is caught
                // below, where the failure is reported with code -1.
                activator.notifyActivateFailed(device, Integer.parseInt(code), msg);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            activator.writeAttempts = 0;
            activator.notifyActivateFailed(device, -1, msg);
        } finally {
            // Always releases the MAC, even after an exception, so the device can be activated
            // again.
            activator.activatingMacs.remove(device.getMac()) ;
        }
    }
}
