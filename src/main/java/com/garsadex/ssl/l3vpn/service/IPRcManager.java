package com.garsadex.ssl.l3vpn.service;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the L3VPN resources and turns them into tunnel routes.
 */
public class IPRcManager {
    /** ipToLong's answer for a bad address (EasyappSvpnService's INVALID_HOST). */
    private static final long INVALID_HOST = -100;
    private static final long MAX_IP = 0xFFFFFFFFL;

    /**
     * Replaced whole and never changed in place. getVpnRoutes reads it once into a local.
     */
    private volatile List<ResType> mL3vpnResources;

    private IPRcManager() {
    }

    public static IPRcManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final IPRcManager INSTANCE = new IPRcManager();
    }

    public void setL3vpnResources(List<ResType> resources) {
        mL3vpnResources = resources;
    }

    /**
     * @return the resources of the last resource list, or null before any
     */
    public List<ResType> getL3vpnResources() {
        return mL3vpnResources;
    }

    /**
     * The IP ranges of the L3VPN resources (domains and bad ranges skipped), with the special IPs
     * (virtual IP, gateway) left out.
     *
     * @return (startIp, endIp) pairs, never null
     */
    public List<Pair<String, String>> getVpnRoutes(List<String> specRouteIps) {
        List<long[]> ranges = new ArrayList<long[]>();
        List<ResType> resources = mL3vpnResources;
        if (resources != null) {
            for (ResType res : resources) {
                long start = ipToLong(res.startIp);
                long end = ipToLong(res.endIp);
                // start >= 0 drops the -100 of non-IP entries such as domains. end >= start drops
                // reversed ranges, and ranges with a bad end.
                if (start >= 0 && end >= start) {
                    ranges.add(new long[] {start, end});
                }
            }
        }
        return excludeIps(ranges, specRouteIps);
    }

    /**
     * The whole IPv4 space with the special IPs (virtual IP, gateway) left out.
     *
     * @return (startIp, endIp) pairs, never null
     */
    public List<Pair<String, String>> getLineRoutes(List<String> specRouteIps) {
        List<long[]> ranges = new ArrayList<long[]>();
        ranges.add(new long[] {0, MAX_IP});
        return excludeIps(ranges, specRouteIps);
    }

    /** Splits every range around each valid IP of ips; non-IP entries are ignored. */
    private static List<Pair<String, String>> excludeIps(List<long[]> ranges, List<String> ips) {
        for (int i = 0; ips != null && i < ips.size(); i++) {
            long ip = ipToLong(ips.get(i));
            if (ip < 0) {
                continue;
            }
            List<long[]> split = new ArrayList<long[]>();
            for (long[] range : ranges) {
                if (ip < range[0] || ip > range[1]) {
                    split.add(range);
                    continue;
                }
                // These guards keep empty ranges out. An IP at a range edge only trims it, and a
                // one-address range equal to ip disappears.
                if (ip > range[0]) {
                    split.add(new long[] {range[0], ip - 1});
                }
                if (ip < range[1]) {
                    split.add(new long[] {ip + 1, range[1]});
                }
            }
            ranges = split;
        }

        List<Pair<String, String>> routes = new ArrayList<Pair<String, String>>();
        for (long[] range : ranges) {
            routes.add(new Pair<String, String>(makeIpStr(range[0]), makeIpStr(range[1])));
        }
        return routes;
    }

    /**
     * @return the unsigned value of a dotted-quad IPv4 address, or -100 if ip is not one
     */
    public static long ipToLong(String ip) {
        if (ip == null) {
            return INVALID_HOST;
        }
        // Limit -1 keeps trailing empty parts, so "1.2.3.4." gives five parts and is rejected.
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) {
            return INVALID_HOST;
        }
        long value = 0;
        for (String part : parts) {
            // At most three digits keeps octet small. Leading zeros are read as decimal, so "010"
            // is 10.
            if (part.isEmpty() || part.length() > 3) {
                return INVALID_HOST;
            }
            int octet = 0;
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                // Only ASCII digits are accepted. Signs and inner spaces are rejected; outer
                // whitespace was trimmed.
                if (c < '0' || c > '9') {
                    return INVALID_HOST;
                }
                octet = octet * 10 + (c - '0');
            }
            if (octet > 255) {
                return INVALID_HOST;
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    /**
     * @return the dotted quad of the low 32 bits of ip
     */
    public static String makeIpStr(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }
}
