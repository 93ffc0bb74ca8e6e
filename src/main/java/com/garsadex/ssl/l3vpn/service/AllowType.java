package com.garsadex.ssl.l3vpn.service;

/**
 * A network whitelist entry as handed to the native side: an IP or domain (start == end), or an IP
 * range.
 */
public class AllowType {
    public final String startIp;
    public final String endIp;

    /**
     * Both ends get the same value, so a single address or domain is a one-element range.
     */
    public AllowType(String ipOrDomain) {
        this(ipOrDomain, ipOrDomain);
    }

    public AllowType(String startIp, String endIp) {
        this.startIp = startIp;
        this.endIp = endIp;
    }
}
