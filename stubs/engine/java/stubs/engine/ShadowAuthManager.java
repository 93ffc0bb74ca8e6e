/*
 * Holds one gateway session per shadowed AuthManager, in mUrl and mTwfid. nativeInitAuthInfo sets
 * the URL even when the gateway cannot be reached, and nativeStartAuth returns false until some
 * URL is set. open() adds the TWFID cookie to every later request. Each started step runs on its
 * own new thread and posts a form, and a TwfID in the reply replaces the stored session. The reply
 * is then passed to AuthManager by reflection. nativeCancel and nativeQuit bump the generation and
 * disconnect the open connection, so a step that is still running reports nothing.
 */
package stubs.engine;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.auth.AuthManager;
import com.garsadex.ssl.service.auth.AuthType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Stands in for the native auth engine behind AuthManager: it keeps the gateway URL and the
 * session (TWFID), posts each auth step to the gateway's /por/login.csp and reports the reply
 * through AuthManager's dispatch methods on a worker thread, as the engine does over JNI.
 * AuthType codes are mapped to the gateway's authType numbers (stubs/README.md) and back.
 */
@Implements(AuthManager.class)
public class ShadowAuthManager {
    private static final String TAG = "ShadowAuthManager";
    private static final int TIMEOUT = 10000;
    private static final AtomicLong sNextHandle = new AtomicLong(1);

    /** Pairs of AuthType code and the gateway's authType number. */
    private static final int[][] AUTH_TYPES = {
        {AuthType.AUTH_TYPE_LOCAL_PASS.intValue(), 1},
        {AuthType.AUTH_TYPE_CERT.intValue(), 0},
        {AuthType.AUTH_TYPE_SMS.intValue(), 2},
        {AuthType.AUTH_TYPE_TOKEN.intValue(), 7},
        {AuthType.AUTH_TYPE_TWFID.intValue(), 16},
        {AuthType.AUTH_TYPE_TICKET.intValue(), 2048},
    };

    @RealObject
    private AuthManager realObject;

    private volatile String mUrl;
    private volatile String mTwfid;
    private volatile HttpURLConnection mConnection;
    /** Bumped by cancel and quit; a step started in an older generation reports nothing. */
    private final AtomicInteger mGeneration = new AtomicInteger();

    @Implementation
    protected long nativeCreateGlobalListener() {
        return sNextHandle.getAndIncrement();
    }

    @Implementation
    protected void nativeDestroyGlobalListener(long ptr) {
    }

    /** Keeps the gateway URL and fetches the pre-auth session; false if the gateway can't be reached. */
    @Implementation
    protected boolean nativeInitAuthInfo(String url, String[] key, String[] value) {
        mUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        mTwfid = null;
        try {
            HttpURLConnection conn = open("/por/login_auth.csp");
            String reply = read(conn);
            String twfid = tag(reply, "TwfID");
            mTwfid = twfid != null ? twfid : cookie(conn);
            return mTwfid != null;
        } catch (IOException e) {
            Log.error(TAG, "gateway " + mUrl + " not reachable", e);
            return false;
        }
    }

    /** Returns false for an AuthType the gateway has no step for, or before initAuthInfo. */
    @Implementation
    protected boolean nativeStartAuth(final int service, final String[] key, final String[] value) {
        final int gatewayType = toGateway(service);
        if (gatewayType < 0 || mUrl == null) {
            return false;
        }
        final int generation = mGeneration.get();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runStep(generation, service, gatewayType, key, value);
            }
        }, "auth-step");
        worker.start();
        return true;
    }

    @Implementation
    protected void nativeCancel() {
        mGeneration.incrementAndGet();
        HttpURLConnection conn = mConnection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    @Implementation
    protected void nativeQuit() {
        nativeCancel();
        mUrl = null;
        mTwfid = null;
    }

    @Implementation
    protected String nativeGetTwfid() {
        return mTwfid;
    }

    /** RSA/PKCS#1 of text under the hex modulus and exponent, as hex; eflag is not used here. */
    @Implementation
    protected String nativeRSAEncryptWithKeyAndExponet(String text, String eflag, String key, int exponent) {
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(key, 16), BigInteger.valueOf(exponent)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : encrypted) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.error(TAG, "RSA encryption failed", e);
            return text;
        }
    }

    private void runStep(int generation, int service, int gatewayType, String[] key, String[] value) {
        String reply;
        try {
            StringBuilder form = new StringBuilder("authType=").append(gatewayType);
            for (int i = 0; key != null && i < key.length; i++) {
                form.append('&').append(URLEncoder.encode(formField(key[i]), "UTF-8"))
                        .append('=').append(URLEncoder.encode(value[i] == null ? "" : value[i], "UTF-8"));
            }
            HttpURLConnection conn = open("/por/login.csp");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            reply = read(conn);
        } catch (IOException e) {
            dispatch(generation, "dispatchAuthFailed", service, -1, e.toString());
            return;
        }

        String twfid = tag(reply, "TwfID");
        if (twfid != null && !twfid.isEmpty()) {
            mTwfid = twfid;
        }
        int errorCode = number(tag(reply, "ErrorCode"), -1);
        int nextAuth = number(tag(reply, "NextAuth"), -1);
        String message = tag(reply, "Message");
        if (errorCode != 0) {
            dispatch(generation, "dispatchAuthFailed", service, errorCode, message);
        } else if (nextAuth == -1) {
            AuthManager.AuthResult result = new AuthManager.AuthResult(service, 0, message, mTwfid,
                    String.valueOf(System.currentTimeMillis() / 1000), number(tag(reply, "TicketEnable"), 0), 0,
                    number(tag(reply, "PasswordPolicy"), 0), null, null);
            dispatch(generation, "dispatchAuthSuccess", service, result, null);
        } else if (toAuthType(nextAuth) >= 0) {
            dispatch(generation, "dispatchShouldNextAuth", service, toAuthType(nextAuth), null);
        } else {
            // Radius challenge, code and renewal steps have no AuthType code.
            dispatch(generation, "dispatchAuthFailed", service, -1, "next auth " + nextAuth + " has no AuthType");
        }
    }

    /** Calls one of AuthManager's protected dispatch methods unless the step was canceled. */
    private void dispatch(int generation, String method, int currAuth, Object arg, String notes) {
        if (generation != mGeneration.get()) {
            return;
        }
        if ("dispatchAuthSuccess".equals(method)) {
            ReflectionHelpers.callInstanceMethod(realObject, method, ClassParameter.from(int.class, currAuth),
                    ClassParameter.from(AuthManager.AuthResult.class, arg));
        } else if ("dispatchShouldNextAuth".equals(method)) {
            ReflectionHelpers.callInstanceMethod(realObject, method, ClassParameter.from(int.class, currAuth),
                    ClassParameter.from(int.class, arg));
        } else {
            ReflectionHelpers.callInstanceMethod(realObject, method, ClassParameter.from(int.class, currAuth),
                    ClassParameter.from(int.class, arg), ClassParameter.from(String.class, notes));
        }
    }

    private HttpURLConnection open(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl + path).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        if (mTwfid != null) {
            conn.setRequestProperty("Cookie", "TWFID=" + mTwfid);
        }
        mConnection = conn;
        return conn;
    }

    private String read(HttpURLConnection conn) throws IOException {
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + conn.getURL());
            }
            InputStream in = conn.getInputStream();
            try {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            mConnection = null;
        }
    }

    private static String cookie(HttpURLConnection conn) {
        List<String> headers = conn.getHeaderFields().get("Set-Cookie");
        for (int i = 0; headers != null && i < headers.size(); i++) {
            for (HttpCookie c : HttpCookie.parse(headers.get(i))) {
                if ("TWFID".equals(c.getName())) {
                    return c.getValue();
                }
            }
        }
        return null;
    }

    /** The unescaped text of the first element named name, or null. */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) {
            return null;
        }
        return m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static int number(String text, int defaultValue) {
        try {
            return text == null ? defaultValue : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** AuthManager's key names for session and ticket become the gateway's form fields. */
    private static String formField(String key) {
        if (AuthManager.AUTH_TWFID_KEY.equals(key)) {
            return "twfid";
        }
        if (AuthManager.AUTH_TICKET_KEY.equals(key)) {
            return "ticket";
        }
        return key;
    }

    private static int toGateway(int authType) {
        for (int[] pair : AUTH_TYPES) {
            if (pair[0] == authType) {
                return pair[1];
            }
        }
        return -1;
    }

    private static int toAuthType(int gatewayType) {
        for (int[] pair : AUTH_TYPES) {
            if (pair[1] == gatewayType) {
                return pair[0];
            }
        }
        return -1;
    }
}
