/*
 * Builds a chain of HTTP requests that native code runs in list order, either all GET, all POST,
 * or with a method chosen per URL. The factories validate the lists, copy them into arrays, and
 * wrap the returned native pointer together with a weak self reference. Setters forward timeouts,
 * cipher and version to that pointer. execute blocks while native code runs the chain and, after
 * each request, calls dispatchResultCallback, which wraps any response and asks the registered
 * ResultCallback whether to continue. close or finalize releases both native pointers, and every
 * configuring method throws once the object is closed.
 */
package com.garsadex.ssl.service.https;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.garsadex.bugreport.logger.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 *  用于复合请求配置与发送
 */
public final class MultiHttpRequest implements Closeable {

    private static final String TAG = "MultiHttpRequest";

    /**
     * Because this is true, each instance records its creation stack, which finalize logs if the
     * object was never closed.
     */
    private static final boolean TRACE_CLOSE = true;

    /**
     * Read on every completed request in the chain; when it is null, dispatchResultCallback
     * returns -1.
     */
    private ResultCallback mResultCallback;

    private boolean mClosed = false;
    // 用于跟踪对象的使用，用户未关闭资源时打印对象被创建的地方
    private Throwable mStackTrace = TRACE_CLOSE ? new Throwable() : null;

    /**
     * Both pointers are fixed at construction and released only in close, each with its own kind
     * code.
     */
    private final long mNativePtr;
    private final long mNativeWeakSelfPtr;

    /**
     * These codes belong to this class's own destroyObjectNative: the weak reference is 2 here but
     * 4 in HttpRequest.
     */
    private static final int NATIVE_WEAK_REF = 2;           // C/C++的弱引用对象
    private static final int NATIVE_MULTI_HTTP_REQUEST = 1; // C/C++MultiHttpRequest对象

    /**
     * 获取MultiHttpRequest对象，使用GET方法
     * @param urls 流程1到流程N（按顺序）
     * @return MultiHttpRequest对象
     */
    public static MultiHttpRequest get(List<String> urls) {
        // Rejects a null list, an empty list and any null element, so ["a", null] throws. An empty
        // string URL still passes.
        if (urls == null || urls.isEmpty() || urls.contains(null)) {
            throw new IllegalArgumentException("urls cannot be empty or null or contains null");
        }

        // toArray fills the pre-sized array in list order, so index 0 is the first request in the
        // chain.
        String[] urlArray = new String[urls.size()];
        long nativeRequestPtr = getNative(urls.toArray(urlArray));

        return new MultiHttpRequest(nativeRequestPtr);
    }

    /**
     *  获取MultiHttpRequest对象，使用POST方法
     * @param urls 流程1到流程N（按顺序）
     * @return MultiHttpRequest对象
     */
    public static MultiHttpRequest post(List<String> urls) {
        if (urls == null || urls.isEmpty() || urls.contains(null)) {
            throw new IllegalArgumentException("urls cannot be null or empty or contains null");
        }

        String[] urlArray = new String[urls.size()];
        long nativeRequestPtr = postNative(urls.toArray(urlArray));

        return new MultiHttpRequest(nativeRequestPtr);
    }

    /**
     * 创建MultiHttpRequest对象，每个请求可分别指定HTTP方法
     * @param urls 流程1到流程N（按顺序）
     * @param methods 流程1到流程N（按顺序）的HTTP方法
     * @return MultiHttpRequest对象
     */
    public static MultiHttpRequest createRequests(List<String> urls, List<String> methods) {
        // Both lists must be non-null, non-empty and free of null elements before their sizes are
        // compared.
        if (urls == null || methods == null ||  urls.isEmpty() || methods.isEmpty()
                || urls.contains(null) || methods.contains(null)) {
            throw new IllegalArgumentException("urls and methods cannot be null or empty or contains null");
        }

        // Equal sizes let urlArray[i] pair with methodArray[i]; for example, 3 URLs with 2 methods
        // throws here.
        if (urls.size() != methods.size()) {
            throw new IllegalArgumentException("urls.size() MUST be same as methods.size()");
        }

        String[] urlArray = new String[urls.size()];
        String[] methodArray = new String[methods.size()];
        long nativeRequestPtr = createRequestsNative(urls.toArray(urlArray), methods.toArray(methodArray));

        return new MultiHttpRequest(nativeRequestPtr);
    }

    private MultiHttpRequest(long nativePtr) {
        // The weak self handle is what setResultCallback passes to native code so it can call
        // dispatchResultCallback.
        mNativeWeakSelfPtr = createWeakGlobalRefNative(this);
        mNativePtr = nativePtr;
    }

    /**
     * 设置连接超时时间，单位：秒。
     * @param second 超时秒数
     * @return 当前MultiHttpRequest对象
     */
    public MultiHttpRequest setConnectTimeout(int second) {
        ensureNotClosed();

        // Seconds, passed on with no range check; the same holds for setReadTimeout.
        setConnectTimeoutNative(mNativePtr,second);
        return this;
    }

    /**
     * 设置读超时时间，单位：秒。
     * @param second 超时秒数
     * @return 当前MultiHttpRequest对象
     */
    public MultiHttpRequest setReadTimeout(int second) {
        ensureNotClosed();

        setReadTimeoutNative(mNativePtr,second);
        return this;
    }

    /**
     *  设置通讯通道使用的算法
     * @param cipher
     *      <ul>
     *              <li>0:禁用所有加密算法，即客户端和服务端通道明文传输</li>
     *              <li>1:使用所有国密算法</li>
     *              <li>2:使用所有国际算法</li>
     *      </ul>
     *      <p>设置cipher参数为null时使用空串</p>
     * @return 当前MultiHttpRequest对象
     */
    public MultiHttpRequest setCipher(String cipher) {
        ensureNotClosed();

        // A null cipher is sent as "", matching HttpRequest.setCipher.
        cipher = cipher == null ? "" : cipher;
        setCipherNative(mNativePtr, cipher);
        return this;
    }

    /**
     * 设置通讯通道使用的算法的版本
     * @param version <ul>
     *                    <li>0xc002:国际版</li>
     *                    <li>0x0101:国密版(初版)</li>
     *                    <li>0x0102:国密版(2.0版)</li>
     *                </ul>
     * @return 当前MultiHttpRequest对象
     */
    public MultiHttpRequest setGMVersion(long version) {
        ensureNotClosed();

        setGMVersionNative(mNativePtr,version);
        return this;
    }

    /**
     * 回调接口，用于SDK调用java层的ResultCallback
     */
    private int dispatchResultCallback(String url,int errCode,long responsePtr) {
        // Without a callback this returns -1, which under the ResultCallback convention is
        // non-zero and so stops the remaining requests.
        if (mResultCallback == null) {
            Log.error(TAG,"mResultCallback not exist");

            return -1;
        } else {
            // ResponsePtr为0表示无响应
            final HttpResponse httpResponse = responsePtr == 0 ? null : new HttpResponse(responsePtr);
            // A new HttpResponse is built around the native pointer for every completed request
            // that has a response.
            return mResultCallback.onResultCallback(url, errCode, httpResponse);
        }
    }

    /**
     * 设置单次请求结果回调
     * @param callback 结果回调接口,为null时移除回调
     * @return 当前MultiHttpRequest对象
     */
    public MultiHttpRequest setResultCallback(final ResultCallback callback) {
        ensureNotClosed();

        // The field is updated before native registration; a null callback sends the remove flag.
        mResultCallback = callback;
        setResultCallbackNative(mNativePtr, mNativeWeakSelfPtr, callback == null);
        return this;
    }

    /**
     * 发送http请求。
     * <p>此方法为同步调用，在请求结束前会阻塞调用线程。
     *
     * @return 当前网络请求中完成请求的次数
     * @throws java.io.IOException 如果发生网络异常，则抛出此异常
     */
    public int execute() throws IOException {
        ensureNotClosed();

        // Blocks until the chain ends or a callback returns non-zero; an IOException from native
        // code propagates to the caller.
        return executeNative(mNativePtr);
    }

    @Override
    public void close() throws IOException {
        // A second close throws IllegalStateException, so finalize calls close only while the
        // object is still open.
        if (mClosed) {
            throw new IllegalStateException("invoke method on a closed object");
        }

        mClosed = true;
        mStackTrace = null;

        // Neither pointer field is zeroed afterwards; mClosed alone stops a repeated release.
        destroyObjectNative(mNativeWeakSelfPtr, NATIVE_WEAK_REF);
        destroyObjectNative(mNativePtr, NATIVE_MULTI_HTTP_REQUEST);
    }

    // 对象回收时若未关闭，打印创建位置并释放本地资源
    @Override
    protected void finalize() throws Throwable {
        if (!mClosed) {
            // mStackTrace is non-null here because only close clears it.
            Log.warn(TAG, "MultiHttpRequest instance not closed, create by ", mStackTrace);
            close();
        }
        super.finalize();
    }

    /**
     * 确保不会处于主线程上，否则抛出NetworkOnMainThreadException。
     */
    private void ensureNotOnMainThread() {
        // Threads without a looper get null from myLooper and pass the check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }
    }

    /**
     * 对象不允许被关闭之后执行操作。
     */
    private void ensureNotClosed() {
        if (mClosed) {
            throw new IllegalStateException("invoke method on a closed object");
        }
    }

    /**
     * 检查对象是否为空
     * @param object 检查的对象
     * @param errorMessage 检查失败抛出异常时附带的信息
     * @return 检查的对象
     * @throws NullPointerException 如果对象为空，则抛出此异常
     */
    private static <T> T checkNotNull(T object, String errorMessage) {
        if (object == null) {
            throw new NullPointerException(errorMessage);
        }

        return object;
    }

    // native declarations
    private static native long createWeakGlobalRefNative(Object obj);

    private static native void destroyObjectNative(long nativePtr, int type);

    private static native long getNative(String[] urls);

    private static native long postNative(String[] urls);

    private static native long createRequestsNative(String[] urls,String[] methods);

    private static native void setConnectTimeoutNative(long nativePtr, int connectTimeout);

    private static native void setReadTimeoutNative(long nativePtr, int readTimeout);

    private static native void setResultCallbackNative(long nativePtr,long nativeWeakSelfPtr, boolean remove);

    private static native void setCipherNative(long nativePtr,String cipher);

    private static native void setGMVersionNative(long nativePtr,long version);

    private static native int executeNative(long nativePtr) throws IOException;

    /**
     * 单次请求结果回调
     */
    public interface ResultCallback {
        /**
         * 单次请求后执行的回调
         * @param url 请求的地址
         * @param errCode  错误码
         * @param response 请求的response，无响应时为null
         * @return 非0终止请求列表中的下次请求
         */
        int onResultCallback(String url, int errCode, HttpResponse response);
    }

}
