package com.garsadex.ssl;

import com.garsadex.ssl.l3vpn.service.VpnStatus;

/**
 * Callbacks from the login engine to GarsadexAuthManager, delivered on the main thread.
 */
public interface IVpnDelegate {

    /**
     * @param callbackType -5 relogin, -3 L3VPN failed, -2 init failed, -1 auth failed, 1 init ok,
     *                     2 auth step ok, 3 logout, 4 cancelled, 5 L3VPN started
     * @param callbackId   auth type, or 17 (all done) / 100 (tunnel ok) for type 2
     */
    void vpnCallback(int callbackType, int callbackId);

    /**
     * Called on the main thread with the raw picture bytes, and only after a successful fetch.
     */
    void vpnRndCodeCallback(byte[] randData);

    void vpnStatusCallback(VpnStatus status);

    /**
     * @param reasonCode a ReasonCode value
     */
    void statusChangedCallback(int reasonCode);
}
