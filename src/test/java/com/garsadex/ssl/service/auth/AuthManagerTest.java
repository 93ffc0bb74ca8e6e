/*
 * Drives AuthManager through its listener interface against a gateway started on a local URL for
 * each test. Each test calls initAuthInfo with that URL, starts steps, and reads the outcome from
 * a queue the listener fills. A success is recorded as whether the gateway accepts the returned
 * session id, a next-step event as the following auth type, and a failure as the error code.
 * AuthManager is a singleton, so tearDown calls quit and closes the gateway after every test.
 */
package com.garsadex.ssl.service.auth;

import static com.garsadex.ssl.service.auth.AuthType.AUTH_TYPE_LOCAL_PASS;
import static com.garsadex.ssl.service.auth.AuthType.AUTH_TYPE_SMS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garsadex.ssl.common.ErrorCode;
import com.garsadex.ssl.service.https.HttpRequest;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import stubs.engine.GatewayStandIn;

/**
 * AuthManager as an app calls it, against the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    private final AuthManager mAuth = AuthManager.getInstance();
    /**
     * Callbacks may arrive on another thread; the blocking queue lets step wait for them.
     */
    private final BlockingQueue<Object[]> mEvents = new LinkedBlockingQueue<>();
    private GatewayStandIn mGateway;

    @Before
    public void setUp() throws Exception {
        mGateway = new GatewayStandIn().start();
        mAuth.registerAuthListener(new AuthManager.AuthResultListener() {
            @Override
            public void onAuthSuccess(AuthType currAuth, AuthManager.AuthResult result) {
                // Storing the gateway's verdict on the session id means a success without a valid
                // session shows up as false.
                mEvents.add(new Object[] {currAuth, mGateway.isValid(result.twfid)});
            }

            @Override
            public void onShouldNextAuth(AuthType currAuth, AuthType nextAuth) {
                mEvents.add(new Object[] {currAuth, nextAuth});
            }

            @Override
            public void onAuthFailed(AuthType currAuth, int error, String notes) {
                mEvents.add(new Object[] {currAuth, error});
            }
        });
    }

    @After
    public void tearDown() {
        mAuth.quit();
        mGateway.close();
    }

    /** Starts one step and returns what the listener was told. */
    private Object[] step(AuthType type, String... fields) throws InterruptedException {
        // Fields alternate key and value, so ("name", "x", "password", "y") gives {name=x,
        // password=y} in that order.
        Map<String, String> info = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            info.put(fields[i], fields[i + 1]);
        }
        mAuth.startAuth(type, info);
        // poll returns null if no callback arrives within ten seconds, which makes the caller's
        // assertArrayEquals fail.
        return mEvents.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void passwordLoginSucceedsWithAnOnlineSession() throws Exception {
        // listeners that unregister themselves on success do not keep the event from the others
        for (String name : new String[] {"first", "second"}) {
            // Both extra listeners remove themselves inside onAuthSuccess; the test expects the
            // other still to be called.
            mAuth.registerAuthListener(new AuthManager.AuthResultListener() {
                @Override
                public void onAuthSuccess(AuthType currAuth, AuthManager.AuthResult result) {
                    mAuth.unregisterAuthListener(this);
                    mEvents.add(new Object[] {name});
                }

                @Override
                public void onShouldNextAuth(AuthType currAuth, AuthType nextAuth) {
                }

                @Override
                public void onAuthFailed(AuthType currAuth, int error, String notes) {
                }
            });
        }
        mAuth.initAuthInfo(mGateway.url());
        assertArrayEquals(new Object[] {AUTH_TYPE_LOCAL_PASS, true},
                step(AUTH_TYPE_LOCAL_PASS, "name", "alice", "password", "alice-pass"));
        // Events are expected in registration order: the listener from setUp first, then "first",
        // then "second".
        assertArrayEquals(new Object[] {"first"}, mEvents.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(new Object[] {"second"}, mEvents.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void nextStepAndFailureReachTheListener() throws Exception {
        mAuth.initAuthInfo(mGateway.url());
        // This account's password step is expected to ask for an SMS step next instead of
        // succeeding; the SMS step with its code then finishes with a valid session.
        assertArrayEquals(new Object[] {AUTH_TYPE_LOCAL_PASS, AUTH_TYPE_SMS},
                step(AUTH_TYPE_LOCAL_PASS, "name", "bob", "password", "bob-pass"));
        assertArrayEquals(new Object[] {AUTH_TYPE_SMS, true}, step(AUTH_TYPE_SMS, "smscode", "246810"));

        // A second initAuthInfo, with an extra map, starts a new login; a wrong password then
        // fails with the password-invalid error value.
        mAuth.initAuthInfo(mGateway.url(), Collections.singletonMap("k", "v"));
        assertArrayEquals(new Object[] {AUTH_TYPE_LOCAL_PASS, ErrorCode.SF_ERROR_PASSWOR_INVALID.value},
                step(AUTH_TYPE_LOCAL_PASS, "name", "alice", "password", "wrong"));
    }

    @Test
    public void badArgumentsAndStartBeforeInitAreRefused() {
        // Both an empty address and one with no scheme are expected to throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> mAuth.initAuthInfo(""));
        assertThrows(IllegalArgumentException.class, () -> mAuth.initAuthInfo("vpn.example.com"));
        // Zero fields give an empty info map, which is also expected to be refused.
        assertThrows(IllegalArgumentException.class, () -> step(AUTH_TYPE_LOCAL_PASS));
        // the engine refuses a step before initAuthInfo
        assertThrows(IllegalArgumentException.class, () -> step(AUTH_TYPE_LOCAL_PASS, "name", "alice"));
    }

    @Test
    public void encryptWithRsaUsesTheKeyOfTheLoginAuthConfig() throws Exception {
        SystemConfiguration conf = SystemConfiguration.getInstance();
        // With an auth config that carries no key, encryptWithRSA is expected to return its input
        // unchanged.
        assertTrue(conf.parse(2, "<Auth/>"));
        assertEquals("secret", mAuth.encryptWithRSA("secret"));

        // Nothing in AuthManager's flow parses the login-auth config: the app does, as the login flow does.
        HttpRequest request = HttpRequest.get(mGateway.url() + "/por/login_auth.csp");
        assertTrue(conf.parse(2, request.getResponse()));
        request.close();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, mGateway.rsaKeys().getPrivate());
        // The result is a hex string; decrypting it with the gateway's private key under PKCS#1
        // padding must give back the UTF-8 plaintext.
        byte[] plain = cipher.doFinal(HexFormat.of().parseHex(mAuth.encryptWithRSA("secret")));
        assertEquals("secret", new String(plain, StandardCharsets.UTF_8));
    }
}
