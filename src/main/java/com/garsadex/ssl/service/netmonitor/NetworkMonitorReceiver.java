/*
 * Turns two system broadcasts into listener calls. Connectivity broadcasts reach each
 * NetworkListener with a never-null NetworkInfo and the no-connectivity flag. Wi-Fi state
 * broadcasts reach each WiFiStateListener with a placeholder hotspot state and the new Wi-Fi
 * state. The listener lists are CopyOnWriteArrayLists, so they may change from any thread while
 * onReceive iterates, which walks a snapshot without ConcurrentModificationException.
 */
package com.garsadex.ssl.service.netmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.garsadex.bugreport.logger.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives CONNECTIVITY_ACTION and WIFI_STATE_CHANGED_ACTION and passes them on to the listeners.
 * A listener registered twice is kept once.
 */
public class NetworkMonitorReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkMonitorReceiver";

    /** WIFI_STATE_CHANGED_ACTION carries no hotspot state; this is passed instead. */
    private static final int WIFI_AP_STATE_UNKNOWN = -1;

    private final CopyOnWriteArrayList<NetworkMonitor.NetworkListener> mNetworkListeners =
            new CopyOnWriteArrayList<NetworkMonitor.NetworkListener>();
    private final CopyOnWriteArrayList<NetworkMonitor.WiFiStateListener> mWiFiStateListeners =
            new CopyOnWriteArrayList<NetworkMonitor.WiFiStateListener>();

    public NetworkMonitorReceiver() {
    }

    public void registerNetworkMonitorListener(NetworkMonitor.NetworkListener listener) {
        mNetworkListeners.addIfAbsent(listener);
    }

    public void unRegisterNetworkMonitorListener(NetworkMonitor.NetworkListener listener) {
        // Removing a listener that was never registered does nothing. A listener removed during a
        // dispatch may still get the event in progress, because the loop iterates a snapshot.
        mNetworkListeners.remove(listener);
    }

    public void registerWiFiStateListener(NetworkMonitor.WiFiStateListener listener) {
        mWiFiStateListeners.addIfAbsent(listener);
    }

    public void unRegisterWiFiStateListener(NetworkMonitor.WiFiStateListener listener) {
        mWiFiStateListeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // The boolean is "no connectivity", as NetworkChangeManager reads it.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // The same NetworkInfo object is handed to every listener of this broadcast.
            NetworkInfo networkInfo = getNetworkInfo(context, intent);
            Log.info(TAG, "network changed: " + networkInfo + ", noConnectivity:" + noConnectivity);
            for (NetworkMonitor.NetworkListener listener : mNetworkListeners) {
                listener.onNetworkChanged(networkInfo, noConnectivity);
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // If the extra is missing, WIFI_STATE_UNKNOWN is passed, so listeners always get some
            // value.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            Log.info(TAG, "wifi state changed: " + wifiState);
            for (NetworkMonitor.WiFiStateListener listener : mWiFiStateListeners) {
                // The hotspot argument comes first and the Wi-Fi state second.
                listener.onWiFiChanged(WIFI_AP_STATE_UNKNOWN, wifiState);
            }
        }
    }

    /**
     * The active network, else the one the broadcast names, else a disconnected one; never null.
     */
    @SuppressWarnings("deprecation")
    private static NetworkInfo getNetworkInfo(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // The active network wins. The broadcast's own extra is used only when the system reports
        // no active network.
        if (info == null) {
            info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        }
        if (info == null) {
            // A DISCONNECTED placeholder of TYPE_DUMMY is built so that listeners never have to
            // handle null when neither source gives a network.
            info = new NetworkInfo(ConnectivityManager.TYPE_DUMMY, 0, "NONE", "");
            info.setDetailedState(NetworkInfo.DetailedState.DISCONNECTED, null, null);
        }
        return info;
    }
}
