package com.garsadex.ssl.easyapp;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.IVpnDelegate;
import com.garsadex.ssl.l3vpn.service.IPRcManager;
import com.garsadex.ssl.l3vpn.service.VpnStatus;
import com.garsadex.ssl.service.https.SFException;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session store that the login engine (GarsadexAuth) shares with the L3VPN side: the session id
 * (twfid), the result properties and ticket info of the last login, the local status and the
 * gateway address.
 */
public class GarsadexAuthForward {
    private static final String TAG = "GarsadexAuthForward";
    public static final int STATUS_ONLINE = 12;
    public static final int STATUS_OFFLINE = 13;

    private static final GarsadexAuthForward INSTANCE = new GarsadexAuthForward();

    /**
     * ConcurrentHashMap takes no null values, which is why putResult removes on null. It also lets
     * nVpnLogout remove keys while iterating.
     */
    private final Map<String, String> mResults = new ConcurrentHashMap<String, String>();
    /**
     * Never null, because nSetTwfid maps null to "". The isEmpty check in nVpnLogout relies on
     * this.
     */
    private volatile String mTwfid = "";
    private volatile int mL3vpnLocalStatus = STATUS_OFFLINE;
    private volatile String mGatewayUrl = "";
    private volatile IVpnDelegate mDelegate;

    private GarsadexAuthForward() {
    }

    public static GarsadexAuthForward getInstance() {
        return INSTANCE;
    }

    /** Keeps a result property or ticket value of the last login; null removes it. */
    public void putResult(String key, String value) {
        if (value == null) {
            mResults.remove(key);
        } else {
            mResults.put(key, value);
        }
    }

    public String getTicketInfo(String key) {
        return mResults.get(key);
    }

    public String nGetResultProperty(String key) {
        return mResults.get(key);
    }

    public String nGetTwfid() {
        return mTwfid;
    }

    public void nSetTwfid(String twfid) {
        mTwfid = twfid == null ? "" : twfid;
    }

    public int getL3vpnLocalStatus() {
        return mL3vpnLocalStatus;
    }

    public void setL3vpnLocalStatus(int status) {
        mL3vpnLocalStatus = status;
    }

    public String getGatewayUrl() {
        return mGatewayUrl;
    }

    public void setGatewayUrl(String gatewayUrl) {
        mGatewayUrl = gatewayUrl;
    }

    public void setDelegate(IVpnDelegate delegate) {
        mDelegate = delegate;
    }

    public void vpnStatusCallback(int vpnStatus) {
        // Read once into a local so that a concurrent setDelegate(null) cannot clear it between
        // the check and the call.
        IVpnDelegate delegate = mDelegate;
        if (delegate != null) {
            delegate.vpnStatusCallback(VpnStatus.ValueOf(vpnStatus));
        }
    }

    /** A new line was selected after a network change: later requests go to ip:port. */
    public void updateVpnInfo(long ip, int port) {
        try {
            URL url = new URL(mGatewayUrl);
            mGatewayUrl = url.getProtocol() + "://" + IPRcManager.makeIpStr(ip) + ":" + port;
            Log.info(TAG, "gateway moved to " + mGatewayUrl);
        } catch (Exception e) {
            Log.error(TAG, "update vpn info failed", e);
        }
    }

    /** Logs the session out at the gateway (blocking) and forgets it. */
    public void nVpnLogout(boolean keepResults) {
        // The session id is taken before it is cleared, so the logout request still carries it
        // while local state is already offline.
        String twfid = mTwfid;
        mL3vpnLocalStatus = STATUS_OFFLINE;
        mTwfid = "";
        if (!keepResults) {
            // Only keys starting with "result." are removed; ticket info stays.
            for (String key : mResults.keySet()) {
                if (key.startsWith("result.")) {
                    mResults.remove(key);
                }
            }
        }
        // Without a session or a gateway there is nothing to send. Local state is cleared either
        // way.
        if (twfid.isEmpty() || mGatewayUrl.isEmpty()) {
            return;
        }
        HttpConnect conn = new HttpConnect();
        conn.setCookie(mGatewayUrl, "TWFID", twfid);
        try {
            // This blocks. A failure is only logged, and local state stays cleared.
            String answer = conn.requestStringWithURL(mGatewayUrl + "/por/logout.csp", null, "GET", null, 0);
            Log.info(TAG, "logout answer: " + answer);
        } catch (SFException e) {
            Log.warn(TAG, "logout request failed", e);
        }
    }
}
