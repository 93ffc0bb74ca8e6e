package com.garsadex.ssl.service.netmonitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Queries about the active network.
 */
public class NetworkHelper {
    /** Returned by getNetworkType when there is no active network. */
    private static final int TYPE_NONE = -1;

    private NetworkHelper() {
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * @return the ConnectivityManager type of the active network (TYPE_WIFI, TYPE_MOBILE, ...), or
     * -1 when there is none
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // -1 cannot clash with ConnectivityManager's own types, which are non-negative.
        return info == null ? TYPE_NONE : info.getType();
    }

    /**
     * A fingerprint of the current network, "type;extraInfo" plus ";SSID" on Wi-Fi. The same network
     * always gives the same string, so it can be compared with the cached one.
     */
    public static String getNetworkCheckInfo(Context context, int networkType) {
        NetworkInfo info = getActiveNetworkInfo(context);
        StringBuilder sb = new StringBuilder();
        // With no active network the extra part is empty, e.g. "1;". A null getExtraInfo is
        // appended as "null".
        sb.append(networkType).append(';').append(info == null ? "" : info.getExtraInfo());
        // Uses the caller's networkType, not the active network's type, so the two can differ.
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            // The application context keeps WifiManager from holding on to an Activity.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm == null ? null : wm.getConnectionInfo();
            if (wifiInfo != null) {
                // getSSID usually returns the name in double quotes, which are kept as returned.
                sb.append(';').append(wifiInfo.getSSID());
            }
        }
        return sb.toString();
    }
}
