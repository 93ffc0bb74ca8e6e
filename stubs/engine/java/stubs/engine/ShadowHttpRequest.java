/*
 * Every setter only writes fields of the Req found under its pointer. The first getter then runs
 * the request once through live(). The status, headers, body or failure from that run are kept, so
 * setters called after the first getter do not change the answer, and each later getter rethrows a
 * copy of the same failure. HANDLES is shared with ShadowHttpInputStream, which reads the
 * ByteArrayInputStream handles made by getInputStreamNative. A data-source, data-target or
 * verifier binding stores the handle of a weak reference as a Long. exchange() resolves it when
 * the request runs and calls the Java object's dispatch methods through call().
 */
package stubs.engine;

import com.garsadex.ssl.service.https.HttpRequest;
import com.garsadex.ssl.service.https.SFException;
import com.garsadex.ssl.service.https.SSLSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stands in for the native HTTP library behind HttpRequest (and, through the handle table and
 * {@link Req} kept here, behind MultiHttpRequest, HttpResponse and HttpInputStream). A native
 * pointer is a key of {@link #HANDLES}; a request runs once over HttpURLConnection when its answer
 * is first asked for, and calls HttpRequest's dispatch methods as JNI does while it runs.
 * setCipher, setGMVersion and setCert are only recorded (the national-crypto TLS stack is not
 * rebuilt).
 */
@Implements(HttpRequest.class)
public class ShadowHttpRequest {
    /** The library's objects by native pointer: requests, streams, weak references, bindings. */
    static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong sNextHandle = new AtomicLong(1);

    static long newHandle(Object object) {
        final long handle = sNextHandle.getAndIncrement();
        HANDLES.put(handle, object);
        return handle;
    }

    static <T> T handle(long handle, Class<T> type) {
        final Object object = HANDLES.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    /** The Java object behind a weak-reference handle, or null once it is destroyed or gone. */
    static Object target(long weakRef) {
        final WeakReference<?> ref = handle(weakRef, WeakReference.class);
        return ref == null ? null : ref.get();
    }

    /** Calls a (private) dispatch method of the Java object, as JNI does; SFException passes. */
    static Object call(Object target, String name, Class<?>[] types, Object... args) throws SFException {
        try {
            final Method method = target.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // the dispatch methods declare no other checked exception
            final Throwable cause = e.getCause();
            if (cause instanceof SFException) {
                throw (SFException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw (RuntimeException) cause;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // An unknown pointer (0 from a failed getNative, or destroyed) makes setters no-ops.
    private static Req req(long ptr) {
        final Req req = handle(ptr, Req.class);
        return req != null ? req : new Req("GET", "", null, null);
    }

    private static Req live(long ptr) throws SFException {
        final Req req = handle(ptr, Req.class);
        if (req == null) {
            throw new SFException("invalid request handle");
        }
        req.run();
        return req;
    }

    // A binding ties a callback slot of a request to the Java object's weak reference.
    private static long bind(long ptr, long weakSelf, boolean remove) {
        return remove || handle(ptr, Req.class) == null ? 0 : newHandle(Long.valueOf(weakSelf));
    }

    @Implementation
    protected static long createWeakGlobalRefNative(Object obj) {
        return newHandle(new WeakReference<Object>(obj));
    }

    @Implementation
    protected static void destroyObjectNative(long nativePtr, int type) {
        HANDLES.remove(nativePtr);
    }

    @Implementation
    protected static String getCookiesNative(long ptr) {
        final Req req = handle(ptr, Req.class);
        return req == null ? null : req.cookieString();
    }

    @Implementation
    protected static void setCookiesNative(long ptr, String cookies) {
        final Req req = req(ptr);
        req.cookies.clear();
        for (String cookie : cookies.split(";")) {
            req.addCookie(cookie);
        }
    }

    @Implementation
    protected static long getNative(String url, String[] keys, String[] values) {
        return open("GET", url, keys, values);
    }

    @Implementation
    protected static long postNative(String url, String[] keys, String[] values) {
        return open("POST", url, keys, values);
    }

    // 0 for a URL that is not http(s), as the native library fails.
    private static long open(String method, String url, String[] keys, String[] values) {
        try {
            final String protocol = new URL(url).getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                return 0;
            }
        } catch (MalformedURLException e) {
            return 0;
        }
        return newHandle(new Req(method, url, keys, values));
    }

    @Implementation
    protected static String getHeadersNative(long ptr) throws SFException {
        final Req req = live(ptr);
        final StringBuilder text = new StringBuilder(String.valueOf(req.statusLine)).append("\r\n");
        for (String[] line : req.headerLines) {
            text.append(line[0]).append(": ").append(line[1]).append("\r\n");
        }
        return text.toString();
    }

    @Implementation
    protected static String[][] getHeaderListNative(long ptr) throws SFException {
        final Map<String, List<String>> grouped = live(ptr).grouped();
        if (grouped.isEmpty()) {
            return null;
        }
        final List<String[]> rows = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
            final List<String> row = new ArrayList<>(entry.getValue());
            row.add(0, entry.getKey());
            rows.add(row.toArray(new String[0]));
        }
        return rows.toArray(new String[0][]);
    }

    @Implementation
    protected static String getResponseNative(long ptr) throws SFException {
        return live(ptr).text();
    }

    @Implementation
    protected static long getResponseCodeNative(long ptr) throws SFException {
        return live(ptr).code;
    }

    @Implementation
    protected static long getInputStreamNative(long ptr) throws SFException {
        return newHandle(new ByteArrayInputStream(live(ptr).response));
    }

    @Implementation
    protected static void setPostBodyNative(long ptr, String body) {
        req(ptr).body = body;
    }

    @Implementation
    protected static void setPostFileNative(long ptr, String[] fileInfoNames, String[] fileInfoValues) {
        req(ptr).fileNames = fileInfoNames;
        req(ptr).fileValues = fileInfoValues;
    }

    @Implementation
    protected static void setPostDataNative(long ptr, byte[] data) {
        req(ptr).data = data;
    }

    @Implementation
    protected static long setDataTargetNative(long ptr, long weakSelf, boolean remove) {
        return req(ptr).target = bind(ptr, weakSelf, remove);
    }

    @Implementation
    protected static long setDataSourceNative(long ptr, long weakSelf, boolean remove) {
        return req(ptr).source = bind(ptr, weakSelf, remove);
    }

    @Implementation
    protected static long setCertificateVerifierNative(long ptr, long weakSelf, boolean remove) {
        return req(ptr).verifier = bind(ptr, weakSelf, remove);
    }

    @Implementation
    protected static void setDownloadProgressListenerNative(long ptr, long weakSelf, boolean remove) {
        req(ptr).progress = remove ? 0 : weakSelf;
    }

    @Implementation
    protected static void setKeepAliveNative(long ptr, boolean keep) {
        req(ptr).keepAlive = keep;
    }

    @Implementation
    protected static void setCipherNative(long ptr, String cipher) {
        req(ptr).cipher = cipher;
    }

    @Implementation
    protected static void setGMVersionNative(long ptr, long version) {
        req(ptr).gmVersion = version;
    }

    @Implementation
    protected static void setFollowRedirectsNative(long ptr, boolean follow) {
        req(ptr).followRedirects = follow;
    }

    @Implementation
    protected static void setConnectTimeoutNative(long ptr, int connectTimeout) {
        req(ptr).connectTimeout = connectTimeout;
    }

    @Implementation
    protected static void setReadTimeoutNative(long ptr, int readTimeout) {
        req(ptr).readTimeout = readTimeout;
    }

    @Implementation
    protected static void setRequestHeaderNative(long ptr, String key, String value) {
        req(ptr).headers.put(key, value);
    }

    @Implementation
    protected static void setCertNative(long ptr, String cert, String pwd, int type) {
        req(ptr).cert = new Object[] {cert, pwd, type};
    }

    /** One native request: what it was given and, once run, its answer or failure. */
    static final class Req {
        final String method, url;
        final String[] keys, values;
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> cookies = new LinkedHashMap<>();
        String body;
        byte[] data;
        String[] fileNames, fileValues;
        long source, target, verifier; // bindings
        long progress;                 // weak reference of the HttpRequest
        boolean keepAlive = true, followRedirects = true;
        int connectTimeout = HttpRequest.DEFAULT_CONNECT_TIME, readTimeout = HttpRequest.DEFAULT_READ_WRITE_TIME;
        // recorded only
        String cipher;
        long gmVersion;
        Object[] cert; // cert, pwd, type

        private boolean mRan;
        private SFException mFailure;
        int code;
        String statusLine;
        final List<String[]> headerLines = new ArrayList<>();
        byte[] response = new byte[0];

        Req(String method, String url, String[] keys, String[] values) {
            this.method = method.toUpperCase(Locale.ROOT);
            this.url = url;
            this.keys = keys;
            this.values = values;
        }

        /** Runs the request the first time; afterwards answers with the same result or failure. */
        synchronized void run() throws SFException {
            if (!mRan) {
                mRan = true;
                try {
                    exchange();
                } catch (SFException e) {
                    mFailure = e;
                } catch (IOException | GeneralSecurityException | RuntimeException e) {
                    mFailure = new SFException(e.toString());
                }
            }
            if (mFailure != null) {
                throw new SFException(mFailure.getErrorCode(), mFailure.getMessage());
            }
        }

        void addCookie(String pair) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }

        String cookieString() {
            final StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                text.append(text.length() == 0 ? "" : ";").append(cookie.getKey()).append('=').append(cookie.getValue());
            }
            return text.toString();
        }

        Map<String, List<String>> grouped() {
            final Map<String, List<String>> grouped = new LinkedHashMap<>();
            for (String[] line : headerLines) {
                grouped.computeIfAbsent(line[0], k -> new ArrayList<>()).add(line[1]);
            }
            return grouped;
        }

        String text() {
            return new String(response, StandardCharsets.UTF_8);
        }

        private void exchange() throws IOException, GeneralSecurityException {
            final boolean post = "POST".equals(method);
            final String form = form();
            // POST sends the params as its form body or as the fields of a file upload; otherwise
            // they go into the query.
            final boolean paramsInBody = post && source == 0 && data == null && (fileNames != null || body == null);
            String address = url;
            if (!paramsInBody && !form.isEmpty()) {
                address += (url.indexOf('?') < 0 ? "?" : "&") + form;
            }
            byte[] payload = null;
            String type = "application/octet-stream";
            if (post && source == 0) {
                if (data != null) {
                    payload = data;
                } else if (fileNames != null) {
                    final String boundary = "----stubs" + System.nanoTime();
                    payload = multipart(boundary);
                    type = "multipart/form-data; boundary=" + boundary;
                } else {
                    payload = (body != null ? body : form).getBytes(StandardCharsets.UTF_8);
                    type = "application/x-www-form-urlencoded";
                }
            }

            final HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            try {
                conn.setRequestMethod(method);
                conn.setConnectTimeout(connectTimeout * 1000);
                conn.setReadTimeout(readTimeout * 1000);
                conn.setInstanceFollowRedirects(followRedirects);
                conn.setUseCaches(false);
                if (!keepAlive) {
                    conn.setRequestProperty("Connection", "close");
                }
                if (!cookies.isEmpty()) {
                    conn.setRequestProperty("Cookie", cookieString());
                }
                if (post) {
                    conn.setRequestProperty("Content-Type", type);
                }
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
                final Object verifierOwner = owner(verifier);
                if (verifierOwner != null && conn instanceof HttpsURLConnection) {
                    verify((HttpsURLConnection) conn, verifierOwner);
                }
                if (post) {
                    conn.setDoOutput(true);
                    if (source != 0) {
                        upload(conn);
                    } else {
                        conn.setFixedLengthStreamingMode(payload.length);
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(payload);
                        }
                    }
                }

                code = conn.getResponseCode();
                statusLine = conn.getHeaderField(0);
                for (int i = 1; conn.getHeaderField(i) != null; i++) {
                    final String name = conn.getHeaderFieldKey(i);
                    if (name != null) {
                        headerLines.add(new String[] {name, conn.getHeaderField(i)});
                        if ("Set-Cookie".equalsIgnoreCase(name)) {
                            addCookie(conn.getHeaderField(i).split(";")[0]);
                        }
                    }
                }
                final InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (in != null) {
                    download(in, conn.getContentLengthLong());
                }
            } finally {
                if (!keepAlive) {
                    conn.disconnect();
                }
            }
        }

        private static Object owner(long binding) {
            final Long weakSelf = handle(binding, Long.class);
            return weakSelf == null ? null : target(weakSelf);
        }

        // DataSource: size first (fixed length when known, else chunked), then reads until 0.
        private void upload(HttpURLConnection conn) throws IOException {
            final Object owner = owner(source);
            final int size = owner == null ? 0 : (Integer) call(owner, "dispatchDataSourceGetSize", new Class<?>[0]);
            if (size > 0) {
                conn.setFixedLengthStreamingMode(size);
            } else {
                conn.setChunkedStreamingMode(0);
            }
            try (OutputStream out = conn.getOutputStream()) {
                final ByteBuffer buffer = ByteBuffer.allocate(8192);
                while (owner != null) {
                    buffer.clear();
                    final int n = (Integer) call(owner, "dispatchDataSourceOnRead", new Class<?>[] {ByteBuffer.class}, buffer);
                    if (n < 0) {
                        throw new SFException(n, "DataSource failed");
                    } else if (n == 0) {
                        break;
                    }
                    out.write(buffer.array(), 0, Math.min(n, buffer.capacity()));
                }
            }
        }

        // The body goes to the DataTarget when one is set, else it is kept; progress after each chunk.
        private void download(InputStream in, long total) throws IOException {
            final Object sink = owner(target);
            final Object listener = target(progress);
            final ByteArrayOutputStream kept = new ByteArrayOutputStream();
            try (InputStream stream = in) {
                if (sink != null) {
                    call(sink, "dispatchDataTargetReset", new Class<?>[0]);
                    call(sink, "dispatchDataTargetSetSize", new Class<?>[] {int.class}, (int) total);
                }
                final byte[] chunk = new byte[8192];
                long current = 0;
                for (int n; (n = stream.read(chunk)) > 0; ) {
                    current += n;
                    if (sink == null) {
                        kept.write(chunk, 0, n);
                    } else {
                        final int written = (Integer) call(sink, "dispatchDataTargetOnWrite",
                                new Class<?>[] {ByteBuffer.class}, ByteBuffer.wrap(chunk, 0, n));
                        if (written < 0) {
                            throw new SFException(written, "DataTarget failed");
                        } else if (written == 0) {
                            break; // the target has all it wants
                        }
                    }
                    if (listener != null && (Integer) call(listener, "dispatchProgressUpdated",
                            new Class<?>[] {long.class, long.class}, total, current) != 0) {
                        throw new SFException("download cancelled");
                    }
                }
            }
            response = kept.toByteArray();
        }

        // With a verifier the server certificate is handed to it instead of the default checks.
        private static void verify(HttpsURLConnection conn, Object owner) throws IOException, GeneralSecurityException {
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            conn.setSSLSocketFactory(context.getSocketFactory());
            conn.setHostnameVerifier((host, session) -> true);
            conn.connect();
            final byte[] der = conn.getServerCertificates()[0].getEncoded();
            final String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der)
                    + "\n-----END CERTIFICATE-----\n";
            final String digest = String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(der)));
            final Object accepted = call(owner, "dispatchCertificateVerifier",
                    new Class<?>[] {SSLSession.class}, new SSLSession(pem, digest));
            if (!Boolean.TRUE.equals(accepted)) {
                throw new SFException("server certificate refused by the verifier");
            }
        }

        private String form() {
            final StringBuilder form = new StringBuilder();
            for (int i = 0; keys != null && i < keys.length; i++) {
                form.append(i == 0 ? "" : "&").append(URLEncoder.encode(String.valueOf(keys[i]), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(values[i], StandardCharsets.UTF_8));
            }
            return form.toString();
        }

        private byte[] multipart(String boundary) throws IOException {
            final StringBuilder head = new StringBuilder();
            for (int i = 0; keys != null && i < keys.length; i++) {
                head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                        .append(keys[i]).append("\"\r\n\r\n").append(values[i]).append("\r\n");
            }
            final String path = fileValue("path");
            final String type = fileValue("type");
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(fileValue("name")).append("\"; filename=\"").append(new File(path).getName())
                    .append("\"\r\nContent-Type: ").append(type.isEmpty() ? "application/octet-stream" : type)
                    .append("\r\n\r\n");
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(Files.readAllBytes(Paths.get(path)));
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return out.toByteArray();
        }

        private String fileValue(String name) {
            for (int i = 0; i < fileNames.length; i++) {
                if (name.equals(fileNames[i])) {
                    return fileValues[i];
                }
            }
            return "";
        }
    }
}
