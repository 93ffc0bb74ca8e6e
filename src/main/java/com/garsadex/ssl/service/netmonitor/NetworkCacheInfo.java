package com.garsadex.ssl.service.netmonitor;

/**
 * The cached line selection per network type, as NetworkMonitor stores it (JSON "Host", "WiFi",
 * "Mobile").
 */
public class NetworkCacheInfo {
    /**
     * Non-null defaults keep a fresh object's fields empty rather than null. The setters do not
     * check, so null can still be set.
     */
    private String host = "";
    private InfoBlock wifiInfo = new InfoBlock();
    private InfoBlock mobileInfo = new InfoBlock();

    /**
     * Setters return this for chaining, e.g. new NetworkCacheInfo().setHost(h).setWifiInfo(w).
     */
    public NetworkCacheInfo setHost(String host) {
        this.host = host;
        return this;
    }

    public NetworkCacheInfo setWifiInfo(InfoBlock wifiInfo) {
        this.wifiInfo = wifiInfo;
        return this;
    }

    public NetworkCacheInfo setMobileInfo(InfoBlock mobileInfo) {
        this.mobileInfo = mobileInfo;
        return this;
    }

    public String getHost() {
        return host;
    }

    public InfoBlock getWifiInfo() {
        return wifiInfo;
    }

    public InfoBlock getMobileInfo() {
        return mobileInfo;
    }

    /**
     * One network type's entry: line "selectUrl;vpnAddress", network fingerprint, candidates "a;b"
     * and the time in ms. Fields default to "".
     */
    public static class InfoBlock {
        public String line = "";
        public String networkInfo = "";
        public String candidate = "";
        /**
         * Milliseconds, kept as a string like the other fields.
         */
        public String time = "";

        public InfoBlock() {
        }

        public InfoBlock(String line, String networkInfo, String candidate, String time) {
            this.line = line;
            this.networkInfo = networkInfo;
            this.candidate = candidate;
            this.time = time;
        }
    }
}
