/*
 * Runs a password login for user alice in EASYAPP mode and checks how success, logout and each
 * mapped failure reach the app through VpnHost's listener fields. login() resets the host's last
 * answer before each call, so one test can make several attempts in a row; it asserts only that
 * some answer came, leaving each test to check which one.
 */
package com.garsadex.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsadex.ssl.common.ErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.URL;

/** A password login as an app runs it, and the failures it maps (tunnel mode: TunnelModeTest). */
@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {
    private VpnHost host;
    private GarsadexAuthManager sdk;

    @Before
    public void setUp() throws Exception {
        host = new VpnHost();
        sdk = host.sdk;
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Fails the test if no answer arrives within the host's wait of 1000 looper steps.
     */
    private void login(URL address, String password) throws Exception {
        host.reset();
        sdk.startPasswordAuthLogin(host.app, host.activity, IConstants.VPNMode.EASYAPP, address, "alice", password);
        assertTrue(host.awaitResult());
    }

    @Test
    public void loginAndLogout() throws Exception {
        login(host.url(), "alice-pass");
        assertEquals("success", host.result);
        assertEquals(IConstants.VPNStatus.VPNONLINE, sdk.queryStatus());
        String session = sdk.getSession();
        // The gateway itself confirms the session: valid after login, and invalid once logout has
        // finished, so logout must reach the gateway and not only clear local state.
        assertTrue(host.gateway.isValid(session));

        sdk.vpnLogout();
        assertTrue(host.await(() -> host.lastStatus == IConstants.VPNStatus.VPNOFFLINE));
        assertEquals(IConstants.VPNStatus.VPNOFFLINE, sdk.queryStatus());
        assertFalse(host.gateway.isValid(session));
    }

    @Test
    public void wrongPasswordEndsInTheGatewaysError() throws Exception {
        login(host.url(), "wrong");
        assertEquals("failed", host.result);
        assertEquals(ErrorCode.SF_ERROR_PASSWOR_INVALID, host.failedCode);
        assertEquals("wrong user name or password", host.failedMessage);
        assertEquals(IConstants.VPNStatus.VPNOFFLINE, sdk.queryStatus());
    }

    @Test
    public void lineSelectionFailures() throws Exception {
        // The .invalid top-level domain never resolves, so line selection fails with the DNS error
        // code.
        login(new URL("http://no-such-host.invalid:8080"), "alice-pass");
        assertEquals(ErrorCode.SF_ERROR_DOMAN_RESOLVE_FAILED, host.failedCode);

        // Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
        // the connection is refused and mapped to SF_ERROR_CONNECT_VPN_FAILED.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        login(new URL("http://127.0.0.1:" + closed), "alice-pass");
        assertEquals(ErrorCode.SF_ERROR_CONNECT_VPN_FAILED, host.failedCode);

        // A space in the host name cannot form a valid address and is mapped to
        // SF_ERROR_ADDRESS_FORMAT.
        login(new URL("http://bad host:8080"), "alice-pass");
        assertEquals(ErrorCode.SF_ERROR_ADDRESS_FORMAT, host.failedCode);
    }
}
