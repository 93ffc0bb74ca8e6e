package com.garsadex.ssl.service.netmonitor;

/**
 * The current network: its ConnectivityManager type and its fingerprint from
 * NetworkHelper.getNetworkCheckInfo.
 */
public class NetworkBean {
    public int networkType;
    public String networkInfo;

    /**
     * No checks are made; either field may be null or empty as passed.
     */
    public NetworkBean(int networkType, String networkInfo) {
        this.networkType = networkType;
        this.networkInfo = networkInfo;
    }
}
