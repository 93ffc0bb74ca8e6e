/*
 * Exercises HttpRequest against EchoServer, which answers with the request line, three request
 * headers and the body, so each test can read back exactly what the client sent. Each test gets a
 * fresh server on a free port, stopped in tearDown. The tests cover query encoding, cookies merged
 * from request and response, plain and multipart posts, streaming through a data source and data
 * target with progress, the errors around close, and a caller-supplied certificate check over
 * HTTPS.
 */
package com.garsadex.ssl.service.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HttpRequest over the native stand-in against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = EchoServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void getSendsParamsHeaderAndCookies() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", "x y");
        HttpRequest request = HttpRequest.get(EchoServer.url(mServer, "/echo"), params)
                .setRequestHeader("X-Test", "v").setCookies(Collections.singletonMap("TWFID", "abc"));
        String answer = request.getResponse();
        // Insertion order of the LinkedHashMap fixes the query order, and the space in "x y" goes
        // out as a plus; the cookie map becomes one name=value Cookie header.
        assertTrue(answer, answer.startsWith("GET /echo?a=1&b=x+y\ncookie=TWFID=abc\nx-test=v\n"));
        assertEquals(200, request.getResponseCode());
        assertTrue(request.getHeaders(), request.getHeaders().contains("srv=1; Path=/"));
        // Request and response cookies are joined by a semicolon with no space, the request's
        // first, and the Path attribute from Set-Cookie is not kept.
        assertEquals("TWFID=abc;srv=1", request.getCookies());
        request.close();
    }

    @Test
    public void postSendsBodyOrFile() throws Exception {
        // setPostBody sends the string as the raw body, so the echo ends with the blank line and
        // then k=v.
        HttpRequest request = HttpRequest.post(EchoServer.url(mServer, "/body")).setPostBody("k=v");
        assertTrue(request.getResponse().endsWith("\n\nk=v"));
        request.close();

        File file = File.createTempFile("upload", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "file text".getBytes(StandardCharsets.UTF_8));
        // Adding a file turns the post into multipart form data: the parameter and the file each
        // become a part, the file part carrying its field name, the file's own name and the given
        // content type.
        request = HttpRequest.post(EchoServer.url(mServer, "/file"), Collections.singletonMap("k", "v"))
                .setPostFile(new FileInfo("up", file.getPath(), "text/plain"));
        String answer = request.getResponse();
        assertTrue(answer, answer.contains("type=multipart/form-data; boundary="));
        assertTrue(answer, answer.contains("name=\"k\"\r\n\r\nv\r\n"));
        assertTrue(answer, answer.contains("name=\"up\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: text/plain\r\n\r\nfile text\r\n"));
        request.close();
    }

    @Test
    public void dataSourceTargetAndProgressSeeTheTransfer() throws Exception {
        final byte[] upload = "abc".getBytes(StandardCharsets.UTF_8);
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        final long[] progress = new long[2];
        final int[] size = new int[1];
        HttpRequest request = HttpRequest.post(EchoServer.url(mServer, "/data")).setDataSource(new HttpRequest.DataSource() {
            // Lets onRead supply the three bytes on its first call and return 0 on every later
            // one.
            private boolean mSent;

            @Override
            public int getSize() {
                return upload.length;
            }

            @Override
            public int onRead(ByteBuffer data) {
                if (mSent) {
                    return 0;
                }
                mSent = true;
                data.put(upload);
                return upload.length;
            }
        }).setDataTarget(new HttpRequest.DataTarget() {
            @Override
            public void setSize(int total) {
                size[0] = total;
            }

            @Override
            public int onWrite(ByteBuffer data) {
                // The count is taken before draining, since get moves the buffer position to its
                // limit.
                int n = data.remaining();
                while (data.hasRemaining()) {
                    received.write(data.get());
                }
                return n;
            }

            @Override
            public void reset() {
                received.reset();
            }
        }).setDownloadProgressListener((total, current) -> {
            progress[0] = total;
            progress[1] = current;
            return 0;
        });
        // With a data target set, the response body goes to the target and getResponse is expected
        // to return an empty string.
        assertEquals("", request.getResponse());
        String answer = received.toString("UTF-8");
        assertTrue(answer, answer.startsWith("POST /data\n") && answer.endsWith("\n\nabc"));
        // The announced size and both progress values are expected to equal the bytes the target
        // received, so total and current agree at the end.
        assertEquals(received.size(), size[0]);
        assertEquals(received.size(), progress[0]);
        assertEquals(received.size(), progress[1]);
        request.close();
    }

    @Test
    public void errorPaths() throws Exception {
        // An empty URL fails at creation, while a URL with no scheme only fails once the request
        // runs, with SFException; after close, both getResponse and a second close throw
        // IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> HttpRequest.get(""));
        HttpRequest broken = HttpRequest.get("no scheme");
        assertThrows(SFException.class, broken::getResponse);
        broken.close();
        assertThrows(IllegalStateException.class, broken::getResponse);
        assertThrows(IllegalStateException.class, broken::close);
    }

    @Test
    public void refusingVerifierFailsHttps() throws Exception {
        // Loads a PKCS12 key store from the test resources to give the HTTPS server its
        // certificate.
        char[] password = "judy-p12".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/judy.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source make JSSE use its defaults; on this server side
        // they only matter for client certificates.
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", EchoServer::echo);
        server.start();
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/tls";
        try {
            final String[] subject = new String[1];
            // The verifier receives the server's session; returning true lets the request go on,
            // and the captured subject shows which certificate it saw.
            HttpRequest accepted = HttpRequest.get(url).setCertificateVerifier(session -> {
                subject[0] = session.getX509Certificate().getSubjectX500Principal().getName();
                return true;
            });
            assertEquals(200, accepted.getResponseCode());
            assertEquals("CN=judy", subject[0]);
            accepted.close();
            // A verifier returning false is expected to make the request fail with SFException.
            HttpRequest refused = HttpRequest.get(url).setCertificateVerifier(session -> false);
            assertThrows(SFException.class, refused::getResponse);
            refused.close();
        } finally {
            // This HTTPS server is not stopped by tearDown, so the finally block stops it even
            // when an assertion fails.
            server.stop(0);
        }
    }
}
