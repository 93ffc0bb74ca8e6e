/*
 * Lists login, session and tunnel status reasons. Each carries an integer code that value()
 * returns and valueOf(int) maps back to the constant.
 */
package com.garsadex.ssl.common;

public enum ReasonCode {
    STATUS_LOGIN_SUCCESS(1),
    STATUS_RELOGIN_SUCCESS(2),
    STATUS_USER_LOGOUT(3),
    STATUS_NETWORK_ERROR(4),
    STATUS_VPNINFO_ERROR(5),
    STATUS_SERVICE_SHUTDOWN(6),
    STATUS_SESSION_CHANGED(7),
    STATUS_TUNNEL_RECONNECTED(8),
    STATUS_OTHER(0);


    /**
     * Codes 1 to 8 follow declaration order, but STATUS_OTHER is declared last with code 0, so
     * ordinal() and value() differ.
     */
    private int value = 0;

    private ReasonCode(int value) {
        this.value = value;
    }

    /**
     * Overloads the generated valueOf(String). Any int outside 0 to 8, such as -1 or 9, falls to
     * default and returns STATUS_OTHER instead of throwing.
     */
    public static ReasonCode valueOf(int value) {
        switch (value) {
            case 1:
                return STATUS_LOGIN_SUCCESS;
            case 2:
                return STATUS_RELOGIN_SUCCESS;
            case 3:
                return STATUS_USER_LOGOUT;
            case 4:
                return STATUS_NETWORK_ERROR;
            case 5:
                return STATUS_VPNINFO_ERROR;
            case 6:
                return STATUS_SERVICE_SHUTDOWN;
            case 7:
                return STATUS_SESSION_CHANGED;
            case 8:
                return STATUS_TUNNEL_RECONNECTED;
            case 0:
                return STATUS_OTHER;
            default:
                return STATUS_OTHER;
        }
    }

    public int value() {
        return this.value;
    }
}
