/*
 * Sends HttpConnect requests to a local EchoServer, whose answers the assertions read back as
 * request line, cookie and body. setUp calls initializeCookies, so each test starts without
 * cookies. The tests show that cookies set or received through one instance go out with later
 * requests from other instances until the next reset.
 */
package com.garsadex.ssl.service.utils.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.garsadex.ssl.service.https.EchoServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * HttpConnect's cookie store and requests against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectTest {
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = EchoServer.start();
        HttpConnect.initializeCookies();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void requestsCarryAndKeepTheHostCookies() throws Exception {
        HttpConnect conn = new HttpConnect();
        conn.setCookie("127.0.0.1", "TWFID", "s1");
        String answer = conn.requestStringWithURL(EchoServer.url(mServer, "/por/x.csp"),
                Collections.singletonMap("k", "v"), "POST", "2", 0xc002);
        // The echo starts with method and path, then the cookie sent, and ends with a blank line
        // and the form body k=v.
        assertTrue(answer, answer.startsWith("POST /por/x.csp\ncookie=TWFID=s1\n") && answer.endsWith("\n\nk=v"));
        answer = new HttpConnect().requestStringWithURL(EchoServer.url(mServer, "/y"), null, "GET", null, 0);
        // A new instance still sends TWFID=s1, and also srv=1, which the test never set, so the
        // store is shared and keeps cookies from answers too.
        assertTrue(answer, answer.contains("TWFID=s1") && answer.contains("srv=1"));
        HttpConnect.initializeCookies();
        answer = new HttpConnect().requestStringWithURL(EchoServer.url(mServer, "/z"), null, "GET", null, 0);
        assertTrue(answer, answer.contains("cookie=null"));
    }

    @Test
    public void requestBytesReturnsTheBody() throws Exception {
        byte[] body = new HttpConnect().requestBytesWithURL(EchoServer.url(mServer, "/pic"));
        assertArrayEquals("GET /pic\ncookie=null\nx-test=null\ntype=null\n\n".getBytes(StandardCharsets.UTF_8), body);
    }
}
