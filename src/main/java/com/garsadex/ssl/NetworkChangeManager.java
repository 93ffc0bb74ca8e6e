/*
 * Reacts to connectivity changes by re-running line selection and applying a changed result. After
 * init registers the singleton with NetworkMonitor, each connected event notifies
 * VpnServiceManager and posts a NETWORK_CHANGE task for the stored global_url, with this object as
 * the callback. When the resulting line differs, onSelectLineSuccess saves it through
 * LineSelectionModel, pushes the new VPN IP and port to GarsadexAuthForward, and restarts the
 * L3VPN business if the VPN is online in mode 2.
 */
package com.garsadex.ssl;

import android.net.NetworkInfo;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.VpnCommon;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.l3vpn.service.L3vpnController;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.service.line.LineResult;
import com.garsadex.ssl.service.line.LineSelectionTask;
import com.garsadex.ssl.service.line.SelectLineCallback;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;
import com.garsadex.ssl.service.setting.SettingManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * 网络变化后重新发起选路相关逻辑
 */

public class NetworkChangeManager implements NetworkMonitor.NetworkListener, SelectLineCallback {

    private static final String TAG = "NetworkChangeManager";
    /**
     * Used when the VPN address carries no explicit port.
     */
    private static final int DEFAULT_PORT = 443;

    private static class SingletonHolder {
        private static final NetworkChangeManager INSTANCE = new NetworkChangeManager();
    }

    public static final NetworkChangeManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private NetworkChangeManager() {

    }

    /**
     * Called from LineSelectionModel.init; until then no network events reach this object.
     */
    public void init() {
        NetworkMonitor.getInstance().registerNetworkMonitor(this);
    }

    /**
     * Reads the input URL that saveSelectInfo stored under global_url, so nothing is posted until
     * a selection has been saved. The cast expects a String value.
     */
    public void postLineSelectTask(LineSelectionTask.TaskType type) {
        String inputUrl = (String) SettingManager.getInstance().getGlobalValue("global_url");
        if (TextUtils.isEmpty(inputUrl)) {
            Log.error(TAG, "input url is null, no need line selection");
            return;
        }
        LineSelectionModel.getInstance().postLineSelectTask(inputUrl, type, this, null);
    }

    @Override
    public void onNetworkChanged(NetworkInfo networkInfo, boolean noConnectivity) {
        if (NetworkInfo.State.DISCONNECTED == networkInfo.getState() && noConnectivity) {
            Log.info(TAG, "Network is not available");
        }
        if (networkInfo.isConnected()) {
            Log.info(TAG, "Network is Connected!");

            //通知底层网络发生变化
            VpnServiceManager.getInstance().networkChanged(true);
            // Posted after the VPN service is notified, with this manager receiving the selection
            // result.
            postLineSelectTask(LineSelectionTask.TaskType.NETWORK_CHANGE);
        }
    }

    @Override
    public void onSelectLineSuccess(LineResult lineResult, boolean lineChanged) {
        Log.info(TAG, "Select Line Success. Line Changed:" + lineChanged);
        // An unchanged line needs no save, forwarder update or reconnection.
        if (!lineChanged) {
            Log.info(TAG, "Line is not changed, return.");
            return;
        }
        String inputUrl = (String) SettingManager.getInstance().getGlobalValue("global_url");
        LineSelectionModel.getInstance().saveSelectInfo(inputUrl, lineResult);

        try {
            String urlStr = lineResult.vpnAddress;
            if (!(urlStr.startsWith("https://") || urlStr.startsWith("http://"))) {
                urlStr = String.format(Locale.getDefault(), "https://%s", urlStr);
            }

            URL vpnAddr = new URL(urlStr);
            String host = vpnAddr.getHost();

            long ip = VpnCommon.ipToLong(host);
            int port = (vpnAddr.getPort() < 0) ? DEFAULT_PORT : vpnAddr.getPort();

            GarsadexAuthForward.getInstance().updateVpnInfo(ip, port);
        } catch (MalformedURLException e) {
            Log.error(TAG, "Malformed URL Error, ", e);
            return;
        }

        // The business is restarted only when the mode equals 2 and the status is VPNONLINE, so a
        // network change never brings up an offline VPN.
        if (GarsadexAuthManager.getInstance().getVpnMode() == 2
                && GarsadexAuthManager.getInstance().queryStatus() == IConstants.VPNStatus.VPNONLINE) {
            L3vpnController.getInstance().startVPNBusiness();
        }
    }

    @Override
    public void onSelectLineFailed(int code) {
        Log.warn(TAG, "Select Line Failed. Code is " + code);
    }

}
