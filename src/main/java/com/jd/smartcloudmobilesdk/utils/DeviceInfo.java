/*
 * Gathers app and device identifiers for the SDK, caching each in a static field after the first
 * successful read. Package data comes from the SDK's Context via PackageManager, and the signature
 * and APK digests are rendered by toHexString. The device id is read from PrefStore when a valid
 * one is stored; otherwise it is built as IMEI-MAC and saved. Getting the MAC may block the caller
 * while a helper thread turns Wi-Fi on and polls, with the macListener monitor and macReady flag
 * handing the result back. Empty or -1 values count as unread, so a failed lookup is retried on
 * the next call.
 */
package com.jd.smartcloudmobilesdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.jd.smartcloudmobilesdk.init.JDSmartSDK;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

public final class DeviceInfo {

    private static String signatureSha1 = null;
    private static String packageName = null;
    /**
     * -1 marks the value as not read yet; it stays -1 if package info can't be had, so
     * getVersionCode retries on each call.
     */
    private static int versionCode = -1;
    private static String versionName = null;
    private static String apkMd5 = null;

    private static String deviceUuid = null;
    private static String macAddress = null;
    /**
     * Set once the MAC callback has fired and never cleared, so later builds skip the wait. It is
     * checked under the macListener monitor, so a callback that ran before wait() is not missed.
     */
    private static boolean macReady = false;

    public static int getVersionCode() {
        if (versionCode != -1) {
            return versionCode;
        }
        PackageInfo info = getPackageInfo(PackageManager.GET_CONFIGURATIONS);
        if (info != null) {
            versionCode = info.versionCode;
        }
        return versionCode;
    }

    public static String getVersionName() {
        if (!TextUtils.isEmpty(versionName)) {
            return versionName;
        }
        PackageInfo info = getPackageInfo(PackageManager.GET_CONFIGURATIONS);
        if (info != null) {
            versionName = info.versionName;
        }
        versionName =  (versionName == null) ? "" : versionName;
        return versionName;
    }

    public static String getPackageName() {
        if (!TextUtils.isEmpty(packageName)) {
            return packageName;
        }
        Context context = JDSmartSDK.getInstance().getContext();
        if (context != null) {
            packageName = context.getPackageName();
        }
        packageName = (packageName == null) ? "" : packageName;
        return packageName;
    }

    public static String getSignatureSha1() {
        if (!TextUtils.isEmpty(signatureSha1)) {
            return signatureSha1;
        }
        try {
            PackageInfo info = getPackageInfo(PackageManager.GET_SIGNATURES);
            if (info != null) {
                // Only the first signature is used: its bytes are parsed as an X.509 certificate,
                // and the SHA-1 of the re-encoded certificate becomes 40 uppercase hex characters.
                // Any failure, including an empty signatures array, leaves "" as the result.
                byte[] cert = info.signatures[0].toByteArray();
                ByteArrayInputStream input = new ByteArrayInputStream(cert);
                CertificateFactory factory = CertificateFactory.getInstance("X509");
                X509Certificate x509cert = (X509Certificate) factory.generateCertificate(input);
                byte[] digest = MessageDigest.getInstance("SHA1").digest(x509cert.getEncoded());
                signatureSha1 = toHexString(digest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        signatureSha1 = (signatureSha1 == null) ? "" : signatureSha1;
        return signatureSha1;
    }

    public static String getDeviceUuid() {
        if (!TextUtils.isEmpty(deviceUuid)) {
            return deviceUuid;
        }
        // The result is cached even when empty, but an empty value fails the isEmpty check above
        // and is rebuilt on the next call.
        deviceUuid = buildDeviceId();
        if (deviceUuid == null) {
            return "862258032599061-020000000000";
        }
        return deviceUuid;
    }

    public static String getApkMd5() {
        if (!TextUtils.isEmpty(apkMd5)) {
            return apkMd5;
        }
        Context context = JDSmartSDK.getInstance().getContext();
        if (context != null) {
            String sourceDir = context.getPackageResourcePath();
            apkMd5 = computeFileMd5(new File(sourceDir));
        }
        apkMd5 = (apkMd5 == null) ? "" : apkMd5;
        return apkMd5;
    }

    private static String computeFileMd5(File file) {
        if (!file.isFile()) return null;
        MessageDigest digest = null;
        FileInputStream in = null;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Reads in 1024-byte chunks so the file is never held whole, and only the len bytes
            // actually read go into the digest. Any exception returns null.
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return toHexString(digest.digest());
    }

    private static PackageInfo getPackageInfo(int flags) {
        PackageInfo info = null;
        try {
            Context context = JDSmartSDK.getInstance().getContext();
            if (context != null) {
                PackageManager manager = context.getPackageManager();
                info = manager.getPackageInfo(context.getPackageName(), flags);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    static String toHexString(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xff stops sign extension. Byte 0xA3 is -93: (b & 0xff) >> 4 gives 10,
            // which is 'A', and b & 0xf gives 3, so the pair is "A3". Unmasked, -93 >> 4 is -6, an
            // invalid index.
            ret.append("0123456789ABCDEF".charAt((b[i] & 0xff) >> 4));
            ret.append("0123456789ABCDEF".charAt(b[i] & 0xf));
        }
        return ret.toString().trim().toUpperCase(Locale.US);
    }

    private interface MacCallback {
        void onMacAddress(String mac);
    }

    private static String buildDeviceId() {

        if (TextUtils.isEmpty(deviceUuid)) {
            //尝试从数据仓库获取deviceUuid
            String devUuID = PrefStore.getValue(JDSmartSDK.getInstance().getContext(), null, "device_uuid", null);
            // A stored id is accepted only if it has a non-empty part after the first hyphen, so a
            // saved value lacking a MAC is ignored and rebuilt.
            if (isValidDeviceUuid(devUuID)) {
                deviceUuid = devUuID;
            }
        }

        String ret = deviceUuid;
        if (!TextUtils.isEmpty(ret)) {
            return ret;
        }

        TelephonyManager tm = (TelephonyManager)JDSmartSDK.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        try {
            // getDeviceId throws SecurityException without the phone-state permission; imei then
            // stays null and the id is built from the MAC alone.
            imei = tm.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(imei)) {
            imei = imei.trim().replaceAll("-", "");
        }

        String mac = macAddress;
        // A null cached MAC starts a fetch and may block this thread on macListener until
        // onMacAddress runs. When the helper thread has to poll, that can take about 30 seconds.
        if (mac == null) {
            fetchMacAddress(macListener);
            // wait callback
            synchronized (macListener) {
                try {
                    if (!macReady) macListener.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mac = (macAddress == null) ? "" : macAddress;
        }
        if (!TextUtils.isEmpty(mac)) {
            // Separators are stripped, so AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF and the only
            // hyphen left in the result is the IMEI-MAC joiner.
            mac = mac.trim().replaceAll("-|\\.|:", "");
        }
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(imei)) {
            builder.append(imei).append("-");
        }
        if (!TextUtils.isEmpty(mac)) {
            builder.append(mac);
        }
        ret = builder.toString();

        //保存deviceUuid
        if (isValidDeviceUuid(ret)) {
            // The id is saved only when both parts exist. "351234-AABBCCDDEEFF" splits into two
            // items and is stored. "351234-" splits into one item, because split drops trailing
            // empty strings, and a bare MAC has no hyphen, so neither of these is saved.
            PrefStore.putValue(JDSmartSDK.getInstance().getContext(), null, "device_uuid",ret);
        }

        return ret;
    }

    private static boolean isValidDeviceUuid(String deviceUUID) {
        if (TextUtils.isEmpty(deviceUUID)) return false;
        String[] items = deviceUUID.split("-");
        if (items.length <= 1) {
            return false;
        } else {
            return !TextUtils.isEmpty(items[1]);
        }
    }

    /**
     * Shared monitor between the blocked builder and the fetch: onMacAddress sets macReady and
     * macAddress under the same lock that buildDeviceId waits on, then wakes it.
     */
    private final static MacCallback macListener = new MacCallback() {
        @Override
        public final void onMacAddress(String mac) {
            synchronized (this) {
                DeviceInfo.macReady = true;
                DeviceInfo.macAddress = mac;
                this.notifyAll();
            }
        }
    };

    /**
     * Reports the MAC through callback. It runs on the calling thread when WifiManager is missing
     * or the MAC is available at once. Otherwise a new thread enables Wi-Fi, polls, then disables
     * it again if it was off.
     */
    private static synchronized void fetchMacAddress(final MacCallback callback) {
        try {
            Context context = JDSmartSDK.getInstance().getContext();
            Context appContext = context.getApplicationContext();
            final WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                if (callback != null) {
                    callback.onMacAddress(null);
                }
                return;
            }
            String mac = wifiManager.getConnectionInfo().getMacAddress();
            if (callback != null && mac != null) {
                callback.onMacAddress(mac);
            } else {
                // Nothing notifies this local lock, so each wait(500) simply times out and acts as
                // a half-second pause between polls.
                final Object lock = new Object();
                new Thread() {
                    @Override
                    public final void run() {
                        boolean wasEnabled = wifiManager.isWifiEnabled();
                        wifiManager.setWifiEnabled(true);
                        String mac = wifiManager.getConnectionInfo().getMacAddress();
                        // cnt++ < 60 allows at most 60 polls of 500 ms, roughly 30 seconds, before
                        // giving up with mac still null.
                        for (int cnt = 0; mac == null && cnt++ < 60; ) {
                            synchronized (lock) {
                                try {
                                    lock.wait(500);
                                    mac = wifiManager.getConnectionInfo().getMacAddress();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Wi-Fi is turned back off only if it was off on entry, so the prior state
                        // is restored.
                        if (!wasEnabled) wifiManager.setWifiEnabled(false);
                        if (callback != null) {
                            callback.onMacAddress(mac);
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reporting null here still releases a thread waiting in buildDeviceId.
            if (callback != null) {
                callback.onMacAddress(null);
            }
        }
    }
}
