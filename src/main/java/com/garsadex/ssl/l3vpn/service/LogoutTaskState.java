package com.garsadex.ssl.l3vpn.service;

import com.garsadex.ssl.common.AsyncTask.AsyncTaskState;

/**
 * State of the L3VPN logout task.
 */
public class LogoutTaskState {
    /**
     * Both fields are public, mutable and null until set.
     */
    public AsyncTaskState taskState;
    public LogoutType logoutType;

    public enum LogoutType {
        USER_LOGOUT,
        VPN_REVOKE_LOGOUT
    }
}
