/*
 * Names the network mode that L3vpnController puts into the service launch intent as an int;
 * valueOf(int) accepts only 0 and 1, so -1 (LAUNCH_TYPE_LAST) or any other value throws
 * IllegalArgumentException.
 */
package com.garsadex.ssl.l3vpn.service;

public enum LaunchMode {
    /** vpn模式 */
    NET_TYPE_VPN(0),

    /** SVPN隔离模式 */
    NET_TYPE_ISOLATION(1),

    LAUNCH_TYPE_LAST(-1);

    private int mValue;

    public int intValue() {
        return mValue;
    }

    public static LaunchMode valueOf(int value) {
        switch (value) {
            case 0:
                return NET_TYPE_VPN;
            case 1:
                return NET_TYPE_ISOLATION;
            default:
                throw new IllegalArgumentException("LaunchMode valueOf failed, invalid value = "
                    + value);
        }
    }

    private LaunchMode(int value) {
        mValue = value;
    }

}
