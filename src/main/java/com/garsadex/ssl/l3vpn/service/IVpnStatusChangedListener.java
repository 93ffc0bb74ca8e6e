package com.garsadex.ssl.l3vpn.service;

/**
 * Tunnel events from VpnServiceManager, called on the thread that dispatches them.
 */
public interface IVpnStatusChangedListener {
    /**
     * @param errcode the reason, e.g. 31 start failed, 4-7 IP errors, 8 shutdown, 9 virtual IP
     *                received, 35 relogin after shutdown (see L3vpnController)
     */
    void onVpnStatusChanged(VpnStatus status, int errcode);

    /**
     * Carries no status or error code, unlike onVpnStatusChanged.
     */
    void onPermissionRevoke();
}
