/*
 * Exercises tunnel mode (VPNMode.L3VPN) end to end: a password login through VpnHost, which
 * answers the VPN permission request and starts EasyappSvpnService, followed by checks on the
 * tunnel configuration that ShadowVpnServiceBuilder records, engine status events dispatched
 * through VpnServiceManager, network changes, the time-query keep-alive and logout. Every status
 * change is recorded as "status/reasonCode" in a CopyOnWriteArrayList, so the test thread can read
 * it while callbacks add to it. tearDown logs out whenever a session is left and waits until the
 * controller's stored session is empty, so the next test starts offline.
 */
package com.garsadex.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.garsadex.ssl.common.ErrorCode;
import com.garsadex.ssl.common.ReasonCode;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.l3vpn.service.EasyappSvpnService;
import com.garsadex.ssl.l3vpn.service.IPRcManager;
import com.garsadex.ssl.l3vpn.service.L3vpnController;
import com.garsadex.ssl.l3vpn.service.TunConfig;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.service.line.LineResult;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;
import com.garsadex.ssl.service.https.EchoServer;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.engine.ShadowVpnServiceBuilder;
import stubs.engine.ShadowVpnServiceManager;

/** Tunnel mode (VPNMode.L3VPN) as an app sees it, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TunnelModeTest {
    private VpnHost host;
    private GarsadexAuthManager sdk;
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private final OnStatusChangedListener listener = (s, r) -> statuses.add(s + "/" + r.reasonCode);

    @Before
    public void setUp() throws Exception {
        host = new VpnHost();
        sdk = host.sdk;
        sdk.addStatusChangedListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        sdk.removeStatusChangedListener(listener);
        // getSession returns "" once logged out; any other value means a session is left that must
        // be ended before the host closes.
        if (!"".equals(sdk.getSession())) {
            logout();
        }
        host.close();
    }

    private void login() throws Exception {
        host.reset();
        sdk.startPasswordAuthLogin(host.app, host.activity, IConstants.VPNMode.L3VPN, host.url(), "alice", "alice-pass");
        assertTrue(host.awaitResult());
        assertEquals("success", host.result);
    }

    private void logout() throws Exception {
        sdk.vpnLogout();
        assertTrue(loggedOut());
    }

    /** Waits for the end of the logout task, which clears the controller's session. */
    private boolean loggedOut() throws Exception {
        // Written as "".equals(...) so that a null setting counts as not yet logged out instead of
        // throwing.
        return host.await(() -> "".equals(SettingManager.getInstance().get("twfid.twfid")));
    }

    private static boolean timeQueryRunning(String session) {
        // Looks for a live thread named after this session's time query; once that thread ends it
        // no longer appears among Thread.getAllStackTraces().
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("TimeQry [" + session + "]"));
    }

    /** The cookies the SDK sends to the gateway's host. */
    private static String cookies() throws Exception {
        // The echo server is stopped in finally, so a failed request does not leave it running.
        HttpServer echo = EchoServer.start();
        try {
            return new HttpConnect().requestStringWithURL(EchoServer.url(echo, "/"), null, "GET", null, 0);
        } finally {
            echo.stop(0);
        }
    }

    private static boolean covers(List<String> routes, String ip) {
        for (String route : routes) {
            int shift = 32 - Integer.parseInt(route.split("/")[1]);
            if (IPRcManager.ipToLong(route.split("/")[0]) >>> shift == IPRcManager.ipToLong(ip) >>> shift) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tunnelIsBuiltFromTheGatewayResources() throws Exception {
        // an app that is not installed is skipped, and the ones after it are still allowed
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        shadowOf(host.app.getPackageManager()).installPackage(mail);
        sdk.addAllowedL3VPNApps(Arrays.asList("com.example.missing", "com.example.mail"));
        login();
        // The virtual IP comes from the gateway's record for this session, and the tunnel must
        // carry exactly that address as a single /32.
        String virIp = host.gateway.virtualIpOf(sdk.getSession());
        ShadowVpnServiceBuilder.Config tun = ShadowVpnServiceBuilder.lastConfig();
        assertEquals(Arrays.asList(virIp + "/32"), tun.addresses);
        assertEquals(Arrays.asList("10.1.0.53/32", "10.1.0.54/32", "10.1.0.5/32", "10.2.0.1/32", "10.2.0.2/31",
                "10.2.0.4/30", "10.2.0.8/29", "10.2.0.16/30", "10.2.0.20/32"), tun.routes);
        assertEquals(Arrays.asList("10.1.0.53", "10.1.0.54"), tun.dnsServers);
        assertTrue(tun.allowedApps.contains("com.example.mail"));
        String info = ShadowVpnServiceManager.lastRuntimeInfo();
        // The runtime info handed to the engine is made of CRLF-separated lines; each check
        // includes the line breaks on both sides, so only a whole line can match.
        assertTrue(info, info.contains("\r\ndata:portal.intranet#10.1.0.80;-1_oa.intranet_10.1.0.9\r\n"));
        assertTrue(info, info.contains("\r\ndnsserver:10.1.0.53;10.1.0.54\r\n"));
        logout();

        // With isolation on, the routes must reach a public address and the internal range, yet
        // leave out the session's virtual IP and loopback.
        host.gateway.setIsolation(true);
        login();
        virIp = host.gateway.virtualIpOf(sdk.getSession());
        List<String> routes = ShadowVpnServiceBuilder.lastConfig().routes;
        assertTrue(covers(routes, "8.8.8.8") && covers(routes, "10.2.0.7"));
        assertFalse(covers(routes, virIp) || covers(routes, "127.0.0.1"));
    }

    @Test
    public void rangesAreSplitIntoSubnets() {
        TunConfig config = new TunConfig();
        config.virIp = "10.8.0.2";
        // an IPv6 DNS server gets no route and a reversed range is skipped; the entries after them still count
        config.dnsServer = Arrays.asList("0.0.0.0", "fe80::1", "10.1.0.53");
        config.routes = Arrays.asList(Pair.create("10.9.0.2", "10.9.0.1"), Pair.create("10.2.0.3", "10.2.0.8"),
                Pair.create("224.0.0.0", "255.255.255.255"));
        // openTunnel runs directly on a created service with no login, and its outcome is read
        // from the configuration the builder shadow recorded.
        new EasyappSvpnService.TunnelManager(Robolectric.buildService(EasyappSvpnService.class).create().get())
                .openTunnel(config);
        ShadowVpnServiceBuilder.Config tun = ShadowVpnServiceBuilder.lastConfig();
        assertEquals(Arrays.asList("fe80::1", "10.1.0.53"), tun.dnsServers);
        assertEquals(Arrays.asList("10.1.0.53/32", "10.2.0.3/32", "10.2.0.4/30", "10.2.0.8/32", "224.0.0.0/4",
                "240.0.0.0/4"), tun.routes);
    }

    @Test
    public void statusChangesReachTheApp() throws Exception {
        // the engine reports a failed start (31) while the VPN permission dialog is left unanswered
        sdk.startPasswordAuthLogin(host.app, host.activity, IConstants.VPNMode.L3VPN, host.url(), "alice", "alice-pass");
        // A hand-written wait instead of host.await, because playHost would answer the permission
        // request; getNextStartedActivityForResult removes the request it returns, so the
        // awaitResult below finds nothing to answer either.
        for (int i = 0; i < 1000 && shadowOf(host.activity).getNextStartedActivityForResult() == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The failure reaches the app through the login listener, so awaitResult now returns even
        // though the permission request was never answered.
        VpnServiceManager.getInstance().dispatchVpnStatusChangedEvent(3, 31);
        assertTrue(host.awaitResult());
        assertEquals(ErrorCode.SF_ERROR_START_L3VPN_FAILED, host.failedCode);
        logout();

        // Cleared so that only the statuses caused by the events below are counted.
        statuses.clear();
        login(); // the engine reports the tunnel connected
        VpnServiceManager vsm = VpnServiceManager.getInstance();
        String session = sdk.getSession();
        vsm.setShutDownStatus(false); // only a shutdown takes the engine offline
        assertEquals(0, ShadowVpnServiceManager.lastState()); // LOGIN_STATE_ONLINE
        vsm.dispatchVpnStatusChangedEvent(2, 0);
        vsm.dispatchVpnStatusChangedEvent(3, 8); // shutdown
        // Also waits for the session's time-query thread to end, so the shutdown is checked only
        // after it has stopped the keep-alive.
        assertTrue(host.await(() -> statuses.size() == 3 && !timeQueryRunning(session)));
        assertEquals(Arrays.asList("VPNONLINE/STATUS_TUNNEL_RECONNECTED", "VPNRECONNECTED/STATUS_TUNNEL_RECONNECTED",
                "VPNOFFLINE/STATUS_TUNNEL_RECONNECTED"), statuses);
        // The shutdown is kept as the global setting "shutdown_state", and the engine's login
        // state is set back as the following assertion checks.
        assertEquals(true, SettingManager.getInstance().getGlobalValue("shutdown_state"));
        assertEquals(1, ShadowVpnServiceManager.lastState()); // LOGIN_STATE_OFFLINE
        logout();

        login();
        String revoked = sdk.getSession();
        // quit() changes the controller's static instance, so the registered one is saved and
        // written back into that field in finally, where later logins find it again.
        L3vpnController registered = L3vpnController.getInstance();
        L3vpnController.quit(); // the registered controller still logs out
        try {
            // Revoking the VPN permission through the system callback must end the session at the
            // gateway as well, which the last assertion checks.
            host.vpnService.get().onRevoke();
            assertTrue(loggedOut());
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(L3vpnController.class, "instance", registered);
        }
        assertEquals("", sdk.getSession());
        assertEquals(IConstants.VPNStatus.VPNOFFLINE, host.lastStatus);
        assertFalse(host.gateway.isValid(revoked));
    }

    @Test
    public void networkChangeSelectsTheLineAgain() throws Exception {
        login();
        // Taken before the change, so the checks below look only for a new start command and
        // exactly one more network-changed call to the engine.
        int starts = host.vpnStarts;
        int changes = ShadowVpnServiceManager.networkChangedCount();
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        // Switching the active network from the Wi-Fi set up by VpnHost to mobile and broadcasting
        // CONNECTIVITY_ACTION makes the SDK select a line again and restart the VPN service; the
        // chosen line is then cached under TYPE_MOBILE.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.await(() -> host.vpnStarts > starts));
        assertEquals(changes + 1, ShadowVpnServiceManager.networkChangedCount());
        assertEquals(host.gateway.url(), NetworkMonitor.getInstance().getCacheSelectLine(ConnectivityManager.TYPE_MOBILE));
        assertEquals(IConstants.VPNStatus.VPNONLINE, sdk.queryStatus());
    }

    @Test
    public void onlyAChangedLineMovesTheForwarder() {
        GarsadexAuthForward forward = GarsadexAuthForward.getInstance();
        // Set to an address the line cannot produce, so any move of the forwarder is visible.
        forward.setGatewayUrl("http://127.0.0.1:1");
        SettingManager.getInstance().setGlobalValue("global_url", "https://vpn.example.com");
        LineResult line = new LineResult("https://vpn.example.com", 2, "10.9.8.7", new String[] {"https://vpn.example.com"});
        NetworkChangeManager.getInstance().onSelectLineSuccess(line, false);
        assertEquals("http://127.0.0.1:1", forward.getGatewayUrl());
        NetworkChangeManager.getInstance().onSelectLineSuccess(line, true);
        assertEquals("http://10.9.8.7:443", forward.getGatewayUrl());
        assertEquals("10.9.8.7", SettingManager.getInstance().getGlobalValue("key.string.L3VPN_HOST"));
    }

    @Test
    public void timeQueryKeepsTheSessionAlive() throws Exception {
        login();
        String old = sdk.getSession();
        // The gateway answers the next time query with a new session, and sendTimeQuery sends one
        // at once instead of leaving it to the keep-alive.
        host.gateway.timeQuery().answerNextQueryWithNewSession();
        L3vpnController.getInstance().sendTimeQuery();
        assertTrue(host.await(() -> !old.equals(sdk.getSession())));
        // The old session must be dead at the gateway, and the new one must be the TWFID cookie
        // the SDK now sends, so later requests use it.
        assertFalse(host.gateway.isValid(old));
        assertTrue(cookies().contains("TWFID=" + sdk.getSession()));

        // A shutdown answer takes the app offline with STATUS_SERVICE_SHUTDOWN; the session read
        // after it is the one the new login below must replace.
        host.gateway.timeQuery().answerNextQueryWithShutdown();
        L3vpnController.getInstance().sendTimeQuery();
        assertTrue(host.await(() -> statuses.contains("VPNOFFLINE/" + ReasonCode.STATUS_SERVICE_SHUTDOWN)));
        // code 35 after the shutdown: the same login runs again, unless auto login is off
        String shutDown = sdk.getSession();
        VpnServiceManager.getInstance().dispatchVpnStatusChangedEvent(3, 35);
        // the engine brings the tunnel up on the new session, and the app hears it online again
        assertTrue(host.await(() -> sdk.queryStatus() == IConstants.VPNStatus.VPNONLINE
                && !shutDown.equals(sdk.getSession()) && host.gateway.isValid(sdk.getSession())
                && statuses.get(statuses.size() - 1).equals("VPNONLINE/" + ReasonCode.STATUS_TUNNEL_RECONNECTED)));
        logout();

        // With auto login off, the same code 35 must not log in again; the finally puts
        // mAutoLoginOff back directly because the flag lives on the shared singleton that later
        // tests reuse.
        sdk.disableAutoLogin();
        try {
            login();
            host.gateway.timeQuery().answerNextQueryWithShutdown();
            L3vpnController.getInstance().sendTimeQuery();
            assertTrue(host.await(() -> !statuses.isEmpty() && statuses.get(statuses.size() - 1).startsWith("VPNOFFLINE")));
            String kept = sdk.getSession();
            VpnServiceManager.getInstance().dispatchVpnStatusChangedEvent(3, 35);
            // A fixed wait of 50 steps of 20 ms whose condition never holds, giving any new login
            // time to happen before the session is compared.
            host.await(50, () -> false);
            assertEquals(kept, sdk.getSession());
        } finally {
            org.robolectric.util.ReflectionHelpers.setField(sdk, "mAutoLoginOff", false);
        }
    }

    @Test
    public void logoutStopsTheTunnelAndForgetsTheSession() throws Exception {
        login();
        String session = sdk.getSession();
        logout();
        // logout() already waited for the stored session to clear; this wait also needs the
        // session's time-query thread to end.
        assertTrue(host.await(() -> !timeQueryRunning(session)));
        // Logout must stop the time-query service bound with this action in VpnHost, stop the
        // proxy, and drop the old session from the cookies sent to the gateway's host.
        assertEquals("com.garsadex.ssl.vpn.sdk.action.ACTION_TIMEQRY", shadowOf(host.app).getNextStoppedService().getAction());
        assertFalse(ShadowVpnServiceManager.isProxyRunning());
        assertEquals("", sdk.getSession());
        assertFalse(host.gateway.isValid(session));
        assertEquals(IConstants.VPNStatus.VPNOFFLINE, host.lastStatus);
        assertFalse(cookies().contains(session));
    }
}
