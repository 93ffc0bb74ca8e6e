package com.garsadex.ssl.service.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the system's DNS servers.
 */
public class AndroidDnsServer {

    public AndroidDnsServer() {
    }

    /**
     * @return the DNS servers of the active network; empty (never null) when there is none or
     * context is null
     */
    public List<InetAddress> getDnsServer(Context context) {
        List<InetAddress> servers = new ArrayList<>();
        if (context == null) {
            return servers;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return servers;
        }
        // null when the device has no default network.
        Network network = cm.getActiveNetwork();
        LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
        if (properties != null) {
            // Copied into a new list, so the caller may change the result.
            servers.addAll(properties.getDnsServers());
        }
        return servers;
    }
}
