/*
 * Runs several URLs through MultiHttpRequest against EchoServer, recording each outcome through a
 * result callback. The tests show that requests run in list order, that an unreachable URL is
 * reported with error -1 and no response, that execute returns how many requests got an answer,
 * and that a non-zero callback return stops the remaining requests.
 */
package com.garsadex.ssl.service.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MultiHttpRequest over the native stand-in against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiHttpRequestTest {
    private HttpServer mServer;
    private final List<String> mResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = EchoServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    // Records "errCode:first line of the answer" and stops after the URL ending in stopAt.
    private MultiHttpRequest.ResultCallback recorder(final String stopAt) {
        return (url, errCode, response) -> {
            // Each entry is the error code plus, when there is a response, its status and echoed
            // request line, e.g. "0:200 GET /1"; a failed request gives "-1:null".
            mResults.add(errCode + ":" + (response == null ? null
                    : response.getResponseCode() + " " + response.getResponse().split("\n")[0]));
            // Returning 1 for the URL ending in stopAt ends the run; "never" matches none of the
            // URLs used here.
            return url.endsWith(stopAt) ? 1 : 0;
        };
    }

    @Test
    public void runsInOrderAndCountsAnswers() throws Exception {
        // The middle URL points at port 1 on loopback, which the test expects to fail with no
        // response.
        List<String> urls = Arrays.asList(EchoServer.url(mServer, "/1"), "http://127.0.0.1:1/down",
                EchoServer.url(mServer, "/3"));
        MultiHttpRequest multi = MultiHttpRequest.createRequests(urls, Arrays.asList("GET", "GET", "POST"))
                .setResultCallback(recorder("never"));
        // Three callbacks run, yet execute returns 2: only the two answered requests are counted.
        assertEquals(2, multi.execute());
        assertEquals(3, mResults.size());
        assertEquals("0:200 GET /1", mResults.get(0));
        assertEquals("-1:null", mResults.get(1));
        assertEquals("0:200 POST /3", mResults.get(2));
        multi.close();
    }

    @Test
    public void nonZeroAnswerStopsTheRest() throws Exception {
        MultiHttpRequest multi = MultiHttpRequest.get(Arrays.asList(EchoServer.url(mServer, "/a"),
                EchoServer.url(mServer, "/b"), EchoServer.url(mServer, "/c"))).setResultCallback(recorder("/b"));
        // The callback for /b returns 1, so /c never runs and execute reports the two that did.
        assertEquals(2, multi.execute());
        assertEquals(Arrays.asList("0:200 GET /a", "0:200 GET /b"), mResults);
        multi.close();
    }

    @Test
    public void errorPaths() throws Exception {
        List<String> one = Arrays.asList(EchoServer.url(mServer, "/"));
        // The method list must be as long as the URL list, here 1 against 2.
        assertThrows(IllegalArgumentException.class,
                () -> MultiHttpRequest.createRequests(one, Arrays.asList("GET", "POST")));
        assertThrows(IllegalArgumentException.class, () -> MultiHttpRequest.post(new ArrayList<String>()));
        MultiHttpRequest multi = MultiHttpRequest.post(one);
        multi.close();
        assertThrows(IllegalStateException.class, multi::execute);
        assertThrows(IllegalStateException.class, multi::close);
    }
}
