/*
 * Walks through both modes as an app would and prints what it sees: an EASYAPP login and logout, a
 * tunnel-mode login with the addresses, routes and DNS servers handed to the VPN builder, its
 * logout, and a wrong password. It asserts little: the two successful logins, the offline status
 * after the tunnel logout, and that the wrong-password attempt gets some answer. The host is
 * closed in finally, so its gateway stops even when an assertion fails.
 */
package com.garsadex.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.engine.ShadowVpnServiceBuilder;

/**
 * Run with {@code mvn -B test -Dtest=VpnExample}: logs in to the gateway stand-in with a password in
 * EASYAPP mode and in tunnel mode, printing what an app sees, and tries a wrong password.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnExample {
    @Test
    public void loginAndLogoutInBothModes() throws Exception {
        VpnHost host = new VpnHost();
        GarsadexAuthManager sdk = host.sdk;
        try {
            System.out.println("gateway stand-in at " + host.gateway.url());

            sdk.startPasswordAuthLogin(host.app, host.activity, IConstants.VPNMode.EASYAPP, host.url(), "alice", "alice-pass");
            // The wait's return is ignored; if no answer came, result is still null and the
            // assertion after the print fails.
            host.awaitResult();
            System.out.println("EASYAPP login: " + host.result + ", status " + sdk.queryStatus() + ", session " + sdk.getSession());
            assertEquals("success", host.result);

            sdk.vpnLogout();
            // The waits after each logout are not asserted either; the printed status shows how
            // far logout got.
            host.await(() -> sdk.queryStatus() == IConstants.VPNStatus.VPNOFFLINE && host.lastStatus == IConstants.VPNStatus.VPNOFFLINE);
            System.out.println("EASYAPP logout: status " + sdk.queryStatus());

            // A new host starts with no result, so only the later attempts need reset() to avoid
            // reading the previous answer.
            host.reset();
            sdk.startPasswordAuthLogin(host.app, host.activity, IConstants.VPNMode.L3VPN, host.url(), "alice", "alice-pass");
            host.awaitResult();
            System.out.println("tunnel login: " + host.result + ", status " + sdk.queryStatus() + ", session " + sdk.getSession());
            ShadowVpnServiceBuilder.Config tun = ShadowVpnServiceBuilder.lastConfig();
            System.out.println("tunnel address " + tun.addresses + ", routes " + tun.routes + ", DNS servers " + tun.dnsServers);
            assertEquals("success", host.result);

            sdk.vpnLogout();
            host.await(() -> sdk.queryStatus() == IConstants.VPNStatus.VPNOFFLINE && host.lastStatus == IConstants.VPNStatus.VPNOFFLINE);
            System.out.println("tunnel logout: status " + sdk.queryStatus());
            assertEquals(IConstants.VPNStatus.VPNOFFLINE, sdk.queryStatus());

            host.reset();
            sdk.startPasswordAuthLogin(host.app, host.activity, IConstants.VPNMode.EASYAPP, host.url(), "alice", "wrong");
            assertTrue(host.awaitResult());
            // failedCode and failedMessage are the values onLoginFailed stored for this attempt.
            System.out.println("wrong password: " + host.result + ", " + host.failedCode + ": " + host.failedMessage);
        } finally {
            host.close();
        }
    }
}
