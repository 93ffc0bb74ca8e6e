/*
 * Holds the settings for one VPN tunnel as public fields with defaults, checked by isValid and
 * dumped as text by toString.
 */
package com.garsadex.ssl.l3vpn.service;

import android.util.Pair;

import java.util.List;

public class TunConfig
{
    private static final String TAG = "TunnelConfig";
    /**
     * Default MTU given to every new instance; callers may overwrite the mtu field.
     */
    private static final int MTU = 1400;
    private static final String VPN_SESSION = "Garsadex SSLVpn";

    // virtual ip;
    public String virIp = null;
    // MTU;
    public int mtu = MTU;
    // 本次vpn连接标识
    public String description = VPN_SESSION;
    // dnserver
    public List<String> dnsServer = null;
    // routes
    public List<Pair<String, String>> routes = null;
    // launch vpn mode.
    public LaunchMode launchMode = LaunchMode.LAUNCH_TYPE_LAST;
    // app whiteList
    public List<String> whiteList = null;
    // app blackList
    public List<String> blackList = null;

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("virtual ip = " + virIp).append("\n").append("mtu = " + mtu)
                .append("\n").append("session = " + description).append("\n");
        sb.append("Dns Server:").append("\n");
        // The null test sits in the loop condition, so a null list prints only its header; every
        // value, including the last, is followed by a comma.
        for (int i = 0; dnsServer != null && i < dnsServer.size(); i++)
        {
            sb.append(dnsServer.get(i)).append(",");
        }
        sb.append("\n");

        sb.append("Routes:").append("\n");
        for (int i = 0; routes != null && i < routes.size(); i++)
        {
            Pair<String, String> route = routes.get(i);
            sb.append("ip:").append(route.first).append(":")
                    .append(route.second).append(",");
        }
        sb.append("\n");

        // Isolation mode prints only the allowed apps and VPN mode only the disallowed ones; the
        // default LAUNCH_TYPE_LAST prints neither.
        if (launchMode == LaunchMode.NET_TYPE_ISOLATION)
        {
            sb.append("allowedAppliocation:").append("\n");
            for (int i = 0; whiteList != null && i < whiteList.size(); i++)
            {
                sb.append(whiteList.get(i)).append(",");
            }
        }
        if (launchMode == LaunchMode.NET_TYPE_VPN)
        {
            sb.append("disallowedAppliocation:").append("\n");
            for (int i = 0; blackList != null && i < blackList.size(); i++)
            {
                sb.append(blackList.get(i)).append(",");
            }
        }

        return sb.toString();
    }

    public boolean isValid()
    {
        // Only these three fields are required; an empty routes list passes, and dnsServer, mtu
        // and the app lists are not checked.
        if (virIp == null || routes == null || description == null)
        {
            return false;
        }
        return true;
    }

}
