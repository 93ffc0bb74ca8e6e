package stubs.engine;

import com.garsadex.ssl.service.https.HttpRequest;
import com.garsadex.ssl.service.https.MultiHttpRequest;
import com.garsadex.ssl.service.https.SFException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the native HTTP library behind MultiHttpRequest: execute runs the URLs in order
 * (each as a ShadowHttpRequest request) and calls dispatchResultCallback after each one with 0
 * and the response, or the failure's error code and no response; a non-zero answer stops the
 * rest. The responses live until the MultiHttpRequest is closed.
 */
@Implements(MultiHttpRequest.class)
public class ShadowMultiHttpRequest {

    /** One native multi request. */
    static final class Multi {
        final String[] urls;
        final String[] methods;
        int connectTimeout = HttpRequest.DEFAULT_CONNECT_TIME;
        int readTimeout = HttpRequest.DEFAULT_READ_WRITE_TIME;
        long callback;
        // recorded only
        String cipher;
        long gmVersion;
        final List<Long> responses = new ArrayList<>();

        Multi(String[] urls, String[] methods) {
            this.urls = urls;
            this.methods = methods;
        }
    }

    // An unknown pointer makes setters no-ops.
    private static Multi multi(long nativePtr) {
        final Multi multi = ShadowHttpRequest.handle(nativePtr, Multi.class);
        return multi != null ? multi : new Multi(new String[0], new String[0]);
    }

    @Implementation
    protected static long createWeakGlobalRefNative(Object obj) {
        return ShadowHttpRequest.createWeakGlobalRefNative(obj);
    }

    @Implementation
    protected static void destroyObjectNative(long nativePtr, int type) {
        final Object object = ShadowHttpRequest.HANDLES.remove(nativePtr);
        if (object instanceof Multi) {
            for (long response : ((Multi) object).responses) {
                ShadowHttpRequest.HANDLES.remove(response);
            }
        }
    }

    @Implementation
    protected static long getNative(String[] urls) {
        return createRequestsNative(urls, all(urls.length, "GET"));
    }

    @Implementation
    protected static long postNative(String[] urls) {
        return createRequestsNative(urls, all(urls.length, "POST"));
    }

    private static String[] all(int size, String method) {
        final String[] methods = new String[size];
        Arrays.fill(methods, method);
        return methods;
    }

    @Implementation
    protected static long createRequestsNative(String[] urls, String[] methods) {
        return ShadowHttpRequest.newHandle(new Multi(urls.clone(), methods.clone()));
    }

    @Implementation
    protected static void setConnectTimeoutNative(long nativePtr, int connectTimeout) {
        multi(nativePtr).connectTimeout = connectTimeout;
    }

    @Implementation
    protected static void setReadTimeoutNative(long nativePtr, int readTimeout) {
        multi(nativePtr).readTimeout = readTimeout;
    }

    @Implementation
    protected static void setResultCallbackNative(long nativePtr, long nativeWeakSelfPtr, boolean remove) {
        multi(nativePtr).callback = remove ? 0 : nativeWeakSelfPtr;
    }

    @Implementation
    protected static void setCipherNative(long nativePtr, String cipher) {
        multi(nativePtr).cipher = cipher;
    }

    @Implementation
    protected static void setGMVersionNative(long nativePtr, long version) {
        multi(nativePtr).gmVersion = version;
    }

    /** @return how many requests got an answer */
    @Implementation
    protected static int executeNative(long nativePtr) throws IOException {
        final Multi multi = ShadowHttpRequest.handle(nativePtr, Multi.class);
        if (multi == null) {
            throw new SFException("invalid request handle");
        }
        int done = 0;
        for (int i = 0; i < multi.urls.length; i++) {
            final ShadowHttpRequest.Req req = new ShadowHttpRequest.Req(multi.methods[i], multi.urls[i], null, null);
            req.connectTimeout = multi.connectTimeout;
            req.readTimeout = multi.readTimeout;
            req.cipher = multi.cipher;
            req.gmVersion = multi.gmVersion;
            long response = 0;
            int errCode = 0;
            try {
                req.run();
                response = ShadowHttpRequest.newHandle(req);
                multi.responses.add(response);
                done++;
            } catch (SFException e) {
                errCode = e.getErrorCode();
            }
            final Object owner = ShadowHttpRequest.target(multi.callback);
            if (owner != null && (Integer) ShadowHttpRequest.call(owner, "dispatchResultCallback",
                    new Class<?>[] {String.class, int.class, long.class}, multi.urls[i], errCode, response) != 0) {
                break;
            }
        }
        return done;
    }
}
