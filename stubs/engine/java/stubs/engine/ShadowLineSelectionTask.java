package stubs.engine;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.line.LineSelectionTask;
import com.garsadex.ssl.service.line.LineSelectionTask.ErrorCode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the native line selector behind LineSelectionTask: it takes the URL apart,
 * resolves the host, probes ip:port with a TCP connect and reports through the task's dispatch
 * methods, as the native library calls them over JNI.
 */
@Implements(LineSelectionTask.class)
public class ShadowLineSelectionTask {
    private static final String TAG = "ShadowLineSelectionTask";
    private static final int CONNECT_TIMEOUT = 3000;
    private static final AtomicLong sNextHandle = new AtomicLong(1);

    @RealObject
    private LineSelectionTask realObject;

    private volatile String mUrl;
    private volatile Socket mSocket;
    private volatile boolean mCanceled;

    @Implementation
    protected long createSelectorNative(String url) {
        mUrl = url;
        return sNextHandle.getAndIncrement();
    }

    /**
     * Blocks on the task thread. Returns true once the result (or failure) was dispatched; false
     * would make the task report OUT_OF_MEMORY.
     */
    @Implementation
    protected boolean performLineSelectionNative(long selectorPtr) {
        String inputUrl = mUrl;
        String url = inputUrl == null ? "" : inputUrl.trim();
        if (url.isEmpty()) {
            dispatchFailed(ErrorCode.URL_EMPTY);
            return true;
        }

        String scheme;
        String host;
        int port;
        try {
            URI uri = new URI(url);
            scheme = uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT);
            host = uri.getHost();
            port = uri.getPort();
            if (host == null || !("https".equals(scheme) || "http".equals(scheme))) {
                throw new URISyntaxException(url, "no http(s) scheme or host");
            }
        } catch (URISyntaxException e) {
            dispatchFailed(ErrorCode.ADDR_FORMAT_ERROR);
            return true;
        }
        if (port < 0) {
            port = "https".equals(scheme) ? 443 : 80;
        }

        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (IOException e) {
            dispatchFailed(ErrorCode.NAME_RESOLVING_FAILED);
            return true;
        }

        Socket socket = new Socket();
        mSocket = socket;
        try {
            if (mCanceled) {
                return true;
            }
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
        } catch (IOException e) {
            Log.info(TAG, "probe of " + address.getHostAddress() + ":" + port + " failed: " + e);
            dispatchFailed(ErrorCode.NOT_CONN);
            return true;
        } finally {
            mSocket = null;
            closeQuietly(socket);
        }

        if (mCanceled) {
            return true;
        }
        String ip = address.getHostAddress();
        if (address instanceof Inet6Address) {
            ip = "[" + ip + "]";
        }
        ReflectionHelpers.callInstanceMethod(realObject, "dispatchSelectLineSuccess",
                ClassParameter.from(String.class, inputUrl),
                ClassParameter.from(String.class, scheme + "://" + ip + ":" + port),
                ClassParameter.from(int.class, 2),
                ClassParameter.from(String[].class, new String[] {inputUrl}));
        return true;
    }

    @Implementation
    protected void cancelSelectorNative(long selectorPtr) {
        mCanceled = true;
        closeQuietly(mSocket);
    }

    @Implementation
    protected void destroySelectorNative(long selectorPtr) {
        closeQuietly(mSocket);
        mSocket = null;
        mUrl = null;
    }

    private void dispatchFailed(int error) {
        if (mCanceled) {
            return;
        }
        ReflectionHelpers.callInstanceMethod(realObject, "dispatchSelectLineFailed",
                ClassParameter.from(int.class, error));
    }

    private static void closeQuietly(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
