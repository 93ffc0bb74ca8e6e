package com.garsadex.ssl.service.utils.network;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.https.HttpRequest;
import com.garsadex.ssl.service.https.SFException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Requests to the gateway over HttpRequest. Cookies are kept per host for the whole process:
 * those set with setCookie and those the gateway answers with Set-Cookie (e.g. TWFID) are sent
 * with every later request to that host.
 */
public class HttpConnect {
    private static final String TAG = "HttpConnect";

    // host -> cookie name -> value
    private static final Map<String, Map<String, String>> sCookies = new HashMap<String, Map<String, String>>();

    /**
     * Per instance, so each HttpConnect keeps its own timeout.
     */
    private int mTimeout = HttpRequest.DEFAULT_READ_WRITE_TIME;

    public HttpConnect() {
    }

    /**
     * @param host a bare host or a URL such as "https://10.0.0.1:443"; cookies are kept by its host
     */
    public void setCookie(String host, String name, String value) {
        synchronized (sCookies) {
            cookiesOf(hostOf(host)).put(name, value);
        }
    }

    /**
     * Forgets the cookies of all hosts.
     */
    public static void initializeCookies() {
        synchronized (sCookies) {
            sCookies.clear();
        }
    }

    /**
     * @param second connect and read timeout of the next requests, in seconds
     */
    public void setTimeout(int second) {
        mTimeout = second;
    }

    /**
     * @param url         request URL; "https://" is put in front when it has no scheme
     * @param params      query (GET) or form (POST) parameters, may be null
     * @param method      "GET" or "POST"
     * @param cipherSuite link cipher, null or empty for the default
     * @param gmVersion   cipher version, 0 for the default
     * @return the response body
     * @throws SFException when the request fails
     */
    public String requestStringWithURL(String url, Map<String, String> params, String method,
            String cipherSuite, long gmVersion) throws SFException {
        return request(url, params, method, cipherSuite, gmVersion, HttpRequest::getResponse);
    }

    /**
     * GET of binary content, e.g. the random code picture.
     * @return the response body
     * @throws SFException when the request fails
     */
    public byte[] requestBytesWithURL(String url) throws SFException {
        return request(url, null, "GET", null, 0, r -> readAll(r.getInputStream()));
    }

    private interface BodyReader<T> {
        T read(HttpRequest request) throws SFException;
    }

    private <T> T request(String url, Map<String, String> params, String method,
            String cipherSuite, long gmVersion, BodyReader<T> reader) throws SFException {
        if (url.indexOf("://") < 0) {
            url = "https://" + url;
        }
        final String host = hostOf(url);
        // Any method other than "POST" is sent as GET.
        final HttpRequest request = "POST".equalsIgnoreCase(method)
                ? HttpRequest.post(url, params) : HttpRequest.get(url, params);
        try {
            synchronized (sCookies) {
                // null when this host has no cookies yet.
                request.setCookies(sCookies.get(host));
            }
            if (!TextUtils.isEmpty(cipherSuite)) {
                request.setCipher(cipherSuite);
            }
            if (gmVersion != 0) {
                request.setGMVersion(gmVersion);
            }
            // The same value bounds both connecting and reading.
            request.setConnectTimeout(mTimeout).setReadTimeout(mTimeout);

            // The body is read before the cookies are kept, so a request that throws here stores
            // no cookies.
            final T body = reader.read(request);
            Log.info(TAG, method + " " + host + " answered " + request.getResponseCode());
            keepCookies(host, request.getCookies());
            return body;
        } finally {
            // Closed on every path, also when the reader throws.
            request.close();
        }
    }

    // The request's cookies after the answer, "k1=v1;k2=v2", include those set by the server.
    private static void keepCookies(String host, String cookies) {
        if (TextUtils.isEmpty(cookies)) {
            return;
        }
        synchronized (sCookies) {
            final Map<String, String> kept = cookiesOf(host);
            // "k1=v1; k2=v2" stores k1 -> v1 and k2 -> v2. Pieces with no '=' or a leading '=' are
            // skipped, a later value replaces an earlier one, and only initializeCookies removes
            // any.
            for (String cookie : cookies.split(";")) {
                final int eq = cookie.indexOf('=');
                if (eq > 0) {
                    // Split at the first '=', so a value may itself contain '='.
                    kept.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
                }
            }
        }
    }

    // Called with sCookies locked.
    private static Map<String, String> cookiesOf(String host) {
        Map<String, String> cookies = sCookies.get(host);
        if (cookies == null) {
            cookies = new HashMap<String, String>();
            sCookies.put(host, cookies);
        }
        return cookies;
    }

    private static byte[] readAll(InputStream in) throws SFException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        try (InputStream stream = in) {
            // read(byte[]) with a non-empty buffer returns 0 never, so the loop ends at -1, the
            // end of the stream.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // An SFException is rethrown as is; any other IOException becomes one, with "null" as
            // message when it has none.
            throw e instanceof SFException ? (SFException) e : new SFException(String.valueOf(e.getMessage()));
        }
        return out.toByteArray();
    }

    private static String hostOf(String hostOrUrl) {
        final String value = hostOrUrl == null ? "" : hostOrUrl.trim();
        try {
            final String host = URI.create(value.indexOf("://") < 0 ? "https://" + value : value).getHost();
            return host == null ? value.toLowerCase(Locale.ROOT) : host.toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return value.toLowerCase(Locale.ROOT);
        }
    }
}
