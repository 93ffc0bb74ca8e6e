package com.garsadex.ssl.l3vpn.service;

/**
 * An L3VPN resource as handed to the native side: a name and an address range (start == end for a
 * single address).
 */
public class ResType {
    public final String name;
    public final String startIp;
    public final String endIp;

    /**
     * Values are stored as given. getVpnRoutes later skips non-IP or reversed ranges.
     */
    public ResType(String name, String startIp, String endIp) {
        this.name = name;
        this.startIp = startIp;
        this.endIp = endIp;
    }
}
