/*
 * Names the login state sent to the VPN service next to the launch mode; valueOf(int) maps 0 to
 * ONLINE and 1 to OFFLINE and throws for anything else, including -1.
 */
package com.garsadex.ssl.l3vpn.service;

public enum LoginState {
    LOGIN_STATE_ONLINE(0),
    LOGIN_STATE_OFFLINE(1),

    LOGIN_STATE_LAST(-1);

    private int mValue;

    public int intValue() {
        return mValue;
    }

    public static LoginState valueOf(int value) {
        switch (value) {
            case 0:
                return LOGIN_STATE_ONLINE;
            case 1:
                return LOGIN_STATE_OFFLINE;
            default:
                throw new IllegalArgumentException("LaunchMode valueOf failed, invalid value = "
                    + value);
        }
    }

    private LoginState(int value) {
        mValue = value;
    }

}
