package com.garsadex.ssl.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Device facts.
 */
public class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * @return the Wi-Fi MAC address from the current connection info, or null if unavailable
     */
    public static String getWifiMac(Context context) {
        if (context == null) {
            return null;
        }
        // Uses the application context, so the WifiManager never holds on to an Activity.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        // On recent Android versions getMacAddress returns a fixed placeholder instead of the real
        // address.
        return info == null ? null : info.getMacAddress();
    }
}
