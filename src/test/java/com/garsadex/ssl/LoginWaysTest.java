/*
 * Drives each login method and each follow-up step through the shared GarsadexAuthManager
 * singleton, with VpnHost acting as the app and as its login, status and picture-code listener.
 * Every attempt goes through attempt(), which clears the host's last answer, runs one SDK call and
 * idles the main looper until onLoginSuccess, onLoginFailed or onLoginProcess sets result to
 * "success", "failed" or "process". Follow-up steps depend on order: a "process" answer leaves the
 * SDK waiting for the matching do...Auth call, so the tests check processType and processMessage
 * before making that call. Each test builds a fresh host and closes it afterwards.
 */
package com.garsadex.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.garsadex.ssl.common.ErrorCode;
import com.garsadex.ssl.common.Values;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Every way of logging in and every secondary step, through GarsadexAuthManager as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class LoginWaysTest {
    /**
     * Lets a test hand an SDK call that throws checked exceptions to attempt() as a lambda.
     */
    interface Step {
        void run() throws Exception;
    }

    /**
     * Created per test in setUp; its constructor starts the gateway, fakes a connected Wi-Fi
     * network, binds the time-query service and registers the host as a listener.
     */
    private VpnHost host;
    private GarsadexAuthManager sdk;
    /**
     * Filesystem path of the judy.p12 resource; the certificate test also builds a path that does
     * not exist by appending ".missing" to it.
     */
    private String p12;

    @Before
    public void setUp() throws Exception {
        host = new VpnHost();
        sdk = host.sdk;
        // Going through a URI and File yields a plain filesystem path for the SDK to open;
        // File(URI) accepts only file: URIs, so the resource must sit in an unpacked directory.
        p12 = new File(getClass().getResource("/judy.p12").toURI()).getPath();
    }

    @After
    public void tearDown() throws Exception {
        // The SDK is a process-wide singleton, so a session left online here would carry into the
        // next test; close() logs out first if the status is still VPNONLINE.
        host.close();
    }

    /** Runs one attempt and waits for its answer. */
    private String attempt(Step step) throws Exception {
        // reset() must run before the step: a result left by the previous attempt would otherwise
        // satisfy awaitResult at once and the test would read a stale answer. It does not clear
        // processType or lastStatus.
        host.reset();
        step.run();
        // awaitResult gives up after 1000 looper steps of 20 ms; a false return fails here with
        // "no answer" instead of as a confusing null comparison later.
        assertTrue("no answer", host.awaitResult());
        return host.result;
    }

    private String password(String user, String password) throws Exception {
        // Each password or certificate attempt here uses EASYAPP mode and the gateway's own URL;
        // L3VPN mode is covered by TunnelModeTest.
        return attempt(() -> sdk.startPasswordAuthLogin(host.app, host.activity, IConstants.VPNMode.EASYAPP,
                host.url(), user, password));
    }

    private String certificate(String path, String password) throws Exception {
        return attempt(() -> sdk.startCertificateAuthLogin(host.app, host.activity, IConstants.VPNMode.EASYAPP,
                host.url(), path, password));
    }

    @Test
    public void certificateLogin() throws Exception {
        // A wrong password on an existing file is reported as SF_ERROR_CERTIFICATE_TYPE_ERROR, not
        // as a password error; the missing-file attempt uses the right password, so only the
        // absent file can cause its failure.
        assertEquals("failed", certificate(p12, "wrong"));
        assertEquals(ErrorCode.SF_ERROR_CERTIFICATE_TYPE_ERROR, host.failedCode);
        assertEquals("failed", certificate(p12 + ".missing", "judy-p12"));
        assertEquals(ErrorCode.SF_ERROR_CERTIFICATE_NOT_EXIST, host.failedCode);
        assertEquals("success", certificate(p12, "judy-p12"));
        assertEquals(IConstants.VPNStatus.VPNONLINE, sdk.queryStatus());
    }

    @Test
    public void sessionLogin() throws Exception {
        // A session login needs a live session, so a password login comes first and its session
        // string is reused.
        assertEquals("success", password("alice", "alice-pass"));
        String session = sdk.getSession();
        assertEquals("success", attempt(() -> sdk.startSessionAuthLogin(host.app, host.activity,
                IConstants.VPNMode.EASYAPP, host.url(), session)));
        // Logging in with an existing session keeps that same session rather than issuing a new
        // one.
        assertEquals(session, sdk.getSession());
        assertEquals("failed", attempt(() -> sdk.startSessionAuthLogin(host.app, host.activity,
                IConstants.VPNMode.EASYAPP, host.url(), "not-a-session")));
        assertEquals(ErrorCode.SF_ERROR_SESSION_INVALID, host.failedCode);
    }

    @Test
    public void codeLogin() throws Exception {
        // A wrong code is reported with the same SF_ERROR_PASSWOR_INVALID code as a wrong
        // password.
        assertEquals("failed", attempt(() -> sdk.startDingTalkCodeAuthLogin(host.app, host.activity,
                IConstants.VPNMode.EASYAPP, host.url(), "dt-wrong")));
        assertEquals(ErrorCode.SF_ERROR_PASSWOR_INVALID, host.failedCode);
        assertEquals("success", attempt(() -> sdk.startDingTalkCodeAuthLogin(host.app, host.activity,
                IConstants.VPNMode.EASYAPP, host.url(), "dt-ivy-0001")));
    }

    @Test
    public void ticketLoginAndRefusedTicket() throws Exception {
        // No ticket is available before a login; the password login saves one, which turns
        // availability true.
        assertFalse(sdk.ticketAuthAvailable(host.app));
        assertEquals("success", password("alice", "alice-pass"));
        assertTrue(sdk.ticketAuthAvailable(host.app));
        // The ticket step takes no URL or credentials: it reuses the ticket and address kept from
        // the earlier login.
        Step ticket = () -> sdk.startTicketAuthLogin(host.app, host.activity, IConstants.VPNMode.EASYAPP);
        assertEquals("success", attempt(ticket));

        // After the gateway revokes its tickets the same step fails with a message containing
        // AUTH_TICKET_FAILED, and the failure also drops the kept ticket, so availability turns
        // false again.
        host.gateway.revokeTickets();
        assertEquals("failed", attempt(ticket));
        assertTrue(host.failedMessage.contains(Values.strings.AUTH_TICKET_FAILED));
        assertFalse(sdk.ticketAuthAvailable(host.app));
    }

    @Test
    public void smsStep() throws Exception {
        // Account bob asks for an SMS step: the password login answers "process" with type 2 and
        // an SmsMessage carrying the masked phone number and a 60-second countdown.
        assertEquals("process", password("bob", "bob-pass"));
        assertEquals(2, host.processType);
        SmsMessage sms = (SmsMessage) host.processMessage;
        assertEquals("138****0001", sms.phoneNum);
        assertEquals(60, sms.countDown);
        // reacquireSmsCode returns its message directly instead of through the listener, so it
        // needs no attempt() wrapper.
        assertEquals("138****0001", sdk.reacquireSmsCode().phoneNum);
        // A wrong code leaves the SMS step open: the retry below succeeds without logging in
        // again.
        assertEquals("failed", attempt(() -> sdk.doSMSAuth("000000")));
        assertEquals(ErrorCode.SF_ERROR_SMS_PASSWORD_INVALID, host.failedCode);
        assertEquals("success", attempt(() -> sdk.doSMSAuth("246810")));
    }

    @Test
    public void challengeThenTokenSteps() throws Exception {
        // Account carol needs two steps in a row: type 6 with a ChallengeMessage, answered by
        // doRadiusAuth, whose own "process" answer with type 7 then leads to doTokenAuth.
        assertEquals("process", password("carol", "carol-pass"));
        assertEquals(6, host.processType);
        assertEquals("What is six times seven?", ((ChallengeMessage) host.processMessage).challengeMsg);
        assertEquals("process", attempt(() -> sdk.doRadiusAuth("42")));
        assertEquals(7, host.processType);
        assertEquals("success", attempt(() -> sdk.doTokenAuth("135790")));
    }

    @Test
    public void pictureCodeStep() throws Exception {
        // Account dave gets type 22; reacquireRandCode reports its picture through onShowRandCode
        // rather than the login listener, so the test waits on randCodeShown instead of a result.
        assertEquals("process", password("dave", "dave-pass"));
        assertEquals(22, host.processType);
        sdk.reacquireRandCode();
        assertTrue(host.await(() -> host.randCodeShown));
        assertEquals("failed", attempt(() -> sdk.doRandCodeAuth("0000")));
        assertEquals(ErrorCode.SF_ERROR_CHARACTERS_INCORRECT, host.failedCode);
        // The right characters are read from the gateway for the current session instead of from
        // the picture; the step is still open after the wrong attempt above.
        String code = host.gateway.randCodeOf(sdk.getSession());
        assertEquals("success", attempt(() -> sdk.doRandCodeAuth(code)));
    }

    @Test
    public void passwordOrCertificateAfterAnotherStep() throws Exception {
        // Steps also chain the other way round: a code login can ask for a password (type 1,
        // answered by doPasswordAuth), and a password login can ask for a certificate (type 0,
        // answered by doCertificateAuth).
        assertEquals("process", attempt(() -> sdk.startDingTalkCodeAuthLogin(host.app, host.activity,
                IConstants.VPNMode.EASYAPP, host.url(), "dt-kate-0002")));
        assertEquals(1, host.processType);
        assertEquals("success", attempt(() -> sdk.doPasswordAuth("kate", "kate-pass")));

        assertEquals("process", password("judy", "judy-pass"));
        assertEquals(0, host.processType);
        assertEquals("success", attempt(() -> sdk.doCertificateAuth(p12, "judy-p12")));
    }

    @Test
    public void renewPasswordSteps() throws Exception {
        // Account erin gets type 18 with a ChangePswMessage; a rejected new password fails with
        // FORCE_CHANGE_PASSWORD_ERROR, a newline and the policy text from that message, and the
        // step can then be retried.
        assertEquals("process", password("erin", "erin-pass"));
        assertEquals(18, host.processType);
        String policy = ((ChangePswMessage) host.processMessage).policyMsg;
        assertEquals("failed", attempt(() -> sdk.doRenewPasswordAuth("short")));
        assertEquals(Values.strings.FORCE_CHANGE_PASSWORD_ERROR + "\n" + policy, host.failedMessage);
        assertEquals("success", attempt(() -> sdk.doRenewPasswordAuth("erin-pass-2")));

        // Account frank gets type 20, answered by the two-argument doRenewPasswordAuth with old
        // and new password; equal passwords fail with SF_ERROR_NEW_PASSWORD_SAME_AS_OLD and the
        // step stays open.
        assertEquals("process", password("frank", "frank-pass"));
        assertEquals(20, host.processType);
        assertEquals("failed", attempt(() -> sdk.doRenewPasswordAuth("frank-pass", "frank-pass")));
        assertEquals(ErrorCode.SF_ERROR_NEW_PASSWORD_SAME_AS_OLD, host.failedCode);
        assertEquals("success", attempt(() -> sdk.doRenewPasswordAuth("frank-pass", "frank-pass-2")));
        // Once logged out, the old password must fail, which shows the gateway kept the renewed
        // one; the wait's return is not checked because the next login resets and waits on its
        // own.
        sdk.vpnLogout();
        host.await(() -> sdk.queryStatus() == IConstants.VPNStatus.VPNOFFLINE);
        assertEquals("failed", password("frank", "frank-pass"));
    }

    @Test
    public void changePassword() throws Exception {
        // changePassword answers synchronously through its returned result; before any login it is
        // refused with CHANGE_PASSWORD_ILLEGAL.
        assertEquals(Values.strings.CHANGE_PASSWORD_ILLEGAL, sdk.changePassword("a", "b").resultStr);
        assertEquals("success", password("alice", "alice-pass"));
        // A null old password and equal passwords are told apart by their texts; a wrong old
        // password and a too-short new one are only checked through isSuccess.
        assertEquals(Values.strings.CHANGE_PASSWORD_VALUE_EMPTY, sdk.changePassword(null, "b").resultStr);
        assertEquals(Values.strings.CHANGE_PASSWORD_NEW_PASSWORD_SAME_AS_OLD, sdk.changePassword("a", "a").resultStr);
        assertFalse(sdk.changePassword("wrong", "alice-pass-2").isSuccess);
        assertFalse(sdk.changePassword("alice-pass", "short").isSuccess);
        assertTrue(sdk.changePassword("alice-pass", "alice-pass-2").isSuccess);
    }

    @Test
    public void statusListenersToldOfLoginAndLogout() throws Exception {
        // A one-element array lets the lambda keep the last status it saw, since a captured local
        // must be effectively final.
        IConstants.VPNStatus[] seen = new IConstants.VPNStatus[1];
        OnStatusChangedListener listener = (status, reason) -> seen[0] = status;
        sdk.addStatusChangedListener(listener);
        assertEquals("success", password("alice", "alice-pass"));
        assertTrue(host.await(() -> seen[0] == IConstants.VPNStatus.VPNONLINE));
        // The listener is removed before logout so that seen[0] must stay VPNONLINE, while the
        // host's own listener, still registered, confirms that the offline status was really
        // dispatched.
        sdk.removeStatusChangedListener(listener);
        sdk.vpnLogout();
        assertTrue(host.await(() -> host.lastStatus == IConstants.VPNStatus.VPNOFFLINE));
        assertEquals(IConstants.VPNStatus.VPNONLINE, seen[0]);
    }

    @Test
    public void settings() throws Exception {
        // With no login, the same refused changePassword call must give a different text after
        // switching the language from English to Chinese.
        sdk.setDeviceLanguage(IConstants.DeviceLanguage.ENGLISH);
        String english = sdk.changePassword("a", "b").resultStr;
        sdk.setDeviceLanguage(IConstants.DeviceLanguage.CHINESE);
        assertNotEquals(english, sdk.changePassword("a", "b").resultStr);

        // With the level at ERROR, only the error call reaches Android's log, so exactly one entry
        // under tag "t" is seen; the level is set to DEBUG afterwards. Clearing ShadowLog first
        // keeps older entries under "t" out of the count.
        sdk.setLogLevel(IConstants.LogLevel.ERROR);
        org.robolectric.shadows.ShadowLog.clear();
        com.garsadex.bugreport.logger.Log.info("t", "hidden");
        com.garsadex.bugreport.logger.Log.error("t", "shown");
        assertEquals(1, org.robolectric.shadows.ShadowLog.getLogsForTag("t").size());
        sdk.setLogLevel(IConstants.LogLevel.DEBUG);

        // In bypass mode a login with no URL, an empty user and no password still reports success,
        // yet the status stays VPNOFFLINE.
        sdk.enableByPassMode();
        try {
            assertEquals("success", attempt(() -> sdk.startPasswordAuthLogin(host.app, host.activity,
                    IConstants.VPNMode.EASYAPP, null, "", null)));
            assertEquals(IConstants.VPNStatus.VPNOFFLINE, sdk.queryStatus());
        } finally {
            // bypass mode has no way back; the next tests need the common mode
            org.robolectric.util.ReflectionHelpers.setField(sdk, "mSdkMode", IConstants.SdkMode.COMMON);
        }
    }
}
