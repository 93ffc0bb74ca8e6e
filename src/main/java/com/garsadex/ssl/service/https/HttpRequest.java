/*
 * Wraps a native HTTP(S) request behind a Java handle. The static get and post factories turn the
 * URL and an optional parameter map into paired key and value arrays, obtain a native request
 * pointer, and construct the object around it together with a weak self reference. Chainable
 * setters forward configuration to that pointer, and the getters ask native code for the headers,
 * body, status code or a stream. Native code calls back into the private dispatch methods to pull
 * upload data, push response data, report progress and verify certificates, each routed to the
 * Java object last registered. Once close has run, every public method throws
 * IllegalStateException.
 */
package com.garsadex.ssl.service.https;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HttpRequest implements Closeable {
    private static final String TAG = "HttpRequest";

    /**
     * Because this is true, each instance builds a Throwable at construction, so finalize can log
     * where an unclosed request was created.
     */
    private static final boolean TRACE_CLOSE = true;

    // SDK 内部使用的连接超时，读写超时
    public static final int DEFAULT_CONNECT_TIME = 10; //单位s
    public static final int DEFAULT_READ_WRITE_TIME = 15; //单位s

    /**
     * Set only by close. Every public method checks it through ensureNotClosed, and close itself
     * throws when it is already true, so a second close raises IllegalStateException.
     */
    private boolean mClosed = false;
    // 用于跟踪对象的使用，用户未关闭资源时打印对象被创建的地方
    private Throwable mStackTrace = TRACE_CLOSE ? new Throwable() : null;

    /**
     * Cache filled by the first successful getInputStream call; later calls return the same
     * stream.
     */
    private HttpInputStream mInputStream;
    /**
     * Native bindings for the registered source, target and verifier. Each setter destroys the old
     * pointer only after a replacement has been obtained, so each field refers to one live binding
     * at a time.
     */
    private long mNativeDataSourcePtr;
    private long mNativeDataTargetPtr;
    private long mNativeCertVerifyPtr;
    /**
     * Java callbacks that the dispatch methods read when native code calls back; a null field
     * makes the matching dispatch method log and return -1 or do nothing.
     */
    private DataSource mDataSource;
    private DataTarget mDataTarget;
    private CertificateVerifier mVerifier;
    private DownloadProgressListener mDownloadProgressListener;

    // 用于设置回调对象，让SDK C/C++层可以调用Java层的回调
    private final long mNativeWeakSelfPtr;
    /**
     * Set once from the factory result and passed as the first argument of every native call;
     * close releases it with the NATIVE_HTTP_REQUEST code.
     */
    private final long mNativePtr;

    /**
     * 本地指针的类型
     */
    private static final int NATIVE_HTTP_REQUEST = 1;  // C/C++的HttpRequest对象
    /**
     * destroyObjectNative receives one of these codes with each pointer, so the setters and close
     * always pair a field with the code of its own kind.
     */
    private static final int NATIVE_DATA_SOURCE = 2;   // C/C++的HttpDataSource对象
    private static final int NATIVE_DATA_TARGET = 3;   // C/C++的HttpDataTarget对象
    private static final int NATIVE_WEAK_REF = 4;      // C/C++的弱引用对象
    private static final int NATIVE_CERT_VERIFY = 5;   // C/C++的证书验证对象


    /**
     * 获取HttpRequest对象
     * @param url 请求地址
     * @return HttpRequest对象
     */
    public static HttpRequest get(String url) {
        // Delegates with null params, which sends null key and value arrays to native code.
        return get(url, null);
    }

    /**
     * 获取HttpRequest对象
     * @param url 请求地址
     * @param params 请求参数
     * @return HttpRequest对象
     */
    public static HttpRequest get(final String url, Map<String, String> params) {
        // TextUtils.isEmpty rejects both null and "", so native code never receives an empty URL.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be empty");
        }

        long nativeRequestPtr = 0;

        // A null map and an empty map both take the else branch. Keys and values are filled in the
        // same loop pass, so keys[i] always pairs with values[i], in the map's iteration order.
        // For example, {a=1, b=null} gives keys [a, b] and values [1, ""].
        if (params != null && !params.isEmpty()) {
            final int size = params.size();
            String[] keys = new String[size];
            String[] values = new String[size];
            int i = 0;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                keys[i] = entry.getKey();
                values[i] = entry.getValue();
                // A null value becomes "", so the values array has no null elements; null keys are
                // passed on unchanged.
                if (values[i] == null) {
                    values[i] = "";
                }
                i++;
            }
            nativeRequestPtr = getNative(url, keys, values);
        } else {
            nativeRequestPtr = getNative(url, null, null);
        }

        // The constructor also creates the weak self reference that every later callback
        // registration hands to native code.
        return new HttpRequest(nativeRequestPtr);
    }

    /**
     * 获取HttpRequest对象
     * @param url 请求地址
     * @return HttpRequest对象
     */
    public static HttpRequest post(String url) {
        return post(url, null);
    }

    /**
     * 获取HttpRequest对象
     * @param url 请求地址
     * @param params 请求参数
     * @return HttpRequest对象
     */
    public static HttpRequest post(final String url, final Map<String, String> params) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be empty");
        }

        long nativeRequestPtr = 0;

        // Same conversion as in get: null values become "" and an empty map sends null arrays;
        // only the native factory differs.
        if (params != null && !params.isEmpty()) {
            final int size = params.size();
            String[] keys = new String[size];
            String[] values = new String[size];
            int i = 0;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                keys[i] = entry.getKey();
                values[i] = entry.getValue();
                if (values[i] == null) {
                    values[i] = "";
                }
                i++;
            }
            nativeRequestPtr = postNative(url, keys, values);
        } else {
            nativeRequestPtr = postNative(url, null, null);
        }

        return new HttpRequest(nativeRequestPtr);
    }

    /**
     * 设置post的请求体的内容
     * GET方法不支持设置post请求体
     * @param body 请求体的内容
     * @return HttpRequest对象
     */
    public HttpRequest setPostBody(String body) {
        ensureNotClosed();
        // A null body is sent as an empty body instead of failing, unlike setPostData, which
        // rejects null.
        body = body == null ? "" : body;
        setPostBodyNative(mNativePtr,body);
        return this;
    }

    /**
     * 设置post的请求上传的文件名和文件内容
     * GET方法不支持设置上传文件
     * @param fileInfo 上传信息
     * @return HttpRequest对象
     */
    public HttpRequest setPostFile(FileInfo fileInfo) {
        // The null check runs before the closed check, so a null argument raises
        // NullPointerException even on a closed request.
        checkNotNull(fileInfo, "fileInfo cannot be null");
        ensureNotClosed();
        // Row 0 of the result is passed as the file field names and row 1 as their values.
        String[][] fileInfoTmp = fileInfo.toArrays();
        setPostFileNative(mNativePtr,fileInfoTmp[0],fileInfoTmp[1]);
        return this;
    }

    /**
     * 设置http请求，以http-body的形式上传数据
     * GET方法不支持设置上传数据
     * @param data 数据
     * @return HttpRequest对象
     */
    public HttpRequest setPostData(byte[] data) {
        // Null is rejected rather than replaced with an empty array.
        checkNotNull(data, "data cannot be null");
        ensureNotClosed();

        setPostDataNative(mNativePtr,data);
        return this;
    }

    /**
     * 供JNI调用
     */
    private void dispatchDataTargetSetSize(final int size) {
        // With no target registered, the size notice is only logged and dropped.
        if (mDataTarget != null) {
            mDataTarget.setSize(size);
        } else {
            Log.error(TAG, "DataTarget not exist");
        }
    }

    /**
     * 供JNI调用
     */
    private void dispatchDataTargetReset() {
        if (mDataTarget != null) {
            mDataTarget.reset();
        } else {
            Log.error(TAG, "DataTarget not exist");
        }
    }

    /**
     * 供JNI调用
     */
    private int dispatchDataTargetOnWrite(ByteBuffer buf) throws SFException {
        // Passes through the target's count; -1 when no target is set, which the DataTarget
        // contract reads as a failure.
        if (mDataTarget != null) {
            return mDataTarget.onWrite(buf);
        } else {
            Log.error(TAG, "DataTarget not exist");
        }

        return -1;
    }

    /**
     * 设置数据接收器，通过该对象获取返回的数据包原始内容
     * @param dataTarget 数据接收器
     * @return HttpRequest对象
     */
    public HttpRequest setDataTarget(DataTarget dataTarget) {
        ensureNotClosed();

        // The remove flag is true exactly when dataTarget is null, so a null argument unregisters
        // the native target instead of creating one.
        final long nativeDataTargetPtr = setDataTargetNative(mNativePtr, mNativeWeakSelfPtr, dataTarget == null);
        // A non-null target with a zero native pointer means registration failed; the previous
        // Java target and native pointer then stay in place untouched.
        if (dataTarget != null && nativeDataTargetPtr == 0) {
            Log.error(TAG, "setDataTargetNative failed");
        } else {
            mDataTarget = dataTarget;
            // The old native binding is destroyed only after the new pointer exists. On removal,
            // the field takes whatever pointer native code returned for the null case.
            if (mNativeDataTargetPtr != 0) {
                destroyObjectNative(mNativeDataTargetPtr, NATIVE_DATA_TARGET);
            }
            mNativeDataTargetPtr = nativeDataTargetPtr;
        }

        return this;
    }

    /**
     * 获取Http的响应头，以字符串形式返回
     * @return Http的响应头
     * @throws SFException 获取失败抛出此异常
     */
    public String getHeaders() throws SFException {
        ensureNotClosed();

        return getHeadersNative(mNativePtr);
    }

    /**
     * 获取Http的响应头，以Map的形式返回
     * @return 响应头名称到值列表的映射，无响应头时为null
     * @throws SFException 获取失败抛出此异常
     */
    public Map<String, List<String>> getHeaderList() throws SFException {
        ensureNotClosed();

        // Each row holds the header name at index 0 and its values after it. For example,
        // {"Set-Cookie", "a=1", "b=2"} maps Set-Cookie to [a=1, b=2].
        final String[][] headerList = getHeaderListNative(mNativePtr);
        Map<String, List<String>> headerMap = null;

        // A null result from native code is returned as a null map, not an empty one.
        if (headerList == null) {
            headerMap = null;
        } else {
            headerMap = new HashMap<String, List<String>>(headerList.length);
            for (final String[] item : headerList) {
                final String name = item[0];
                // The subList is a fixed-size view backed by the row array; a row holding only a
                // name yields an empty list.
                final List<String> valueList = Arrays.asList(item).subList(1, item.length);
                // If two rows carry the same name, the later row replaces the earlier one in the
                // HashMap.
                headerMap.put(name, valueList);
            }
        }

        return headerMap;
    }

    /**
     * 返回Http的响应内容
     * @return Http的响应内容
     * @throws SFException 获取失败抛出此异常
     */
    public String getResponse() throws SFException {
        ensureNotClosed();

        return getResponseNative(mNativePtr);
    }

    /**
     * 返回Http的响应码
     * @return Http的响应码
     * @throws SFException 获取失败抛出此异常
     */
    public long getResponseCode() throws SFException {
        ensureNotClosed();

        return getResponseCodeNative(mNativePtr);
    }

    /**
     * 获取响应数据的输入流
     * @return Http的响应体的输入流
     * @throws SFException 获取失败抛出此异常
     */
    public InputStream getInputStream() throws SFException {
        ensureNotClosed();

        // Only the first successful call asks native code for a stream. A zero pointer throws
        // SFException and leaves the cache empty, so a later call tries again.
        if (mInputStream != null) {
            return mInputStream;
        } else {
            final long inputStreamPtr = getInputStreamNative(mNativePtr);
            if (inputStreamPtr == 0) {
                throw new SFException("getInputStreamNative failed");
            }
            mInputStream = new HttpInputStream(inputStreamPtr);
            return mInputStream;
        }
    }

    /**
     * 供JNI调用
     */
    private int dispatchDataSourceGetSize() {
        // -1 when no source is registered; the DataSource contract reads -1 as "no length
        // provided".
        if (mDataSource != null) {
            return mDataSource.getSize();
        } else {
            Log.error(TAG, "DataSource not exist");
        }

        return -1;
    }

    /**
     * 供JNI调用
     */
    private int dispatchDataSourceOnRead(ByteBuffer buf) throws SFException{
        // A missing source returns -1, which the DataSource contract treats as a read failure.
        if (mDataSource != null) {
            return mDataSource.onRead(buf);
        } else {
            Log.error(TAG, "DataSource not exist");
        }

        return -1;
    }

    /**
     * 通过DataSource接口从外部获取发送给对端（服务器）的数据。
     * @param dataSource 数据源对象
     * @return HttpRequest对象
     */
    public HttpRequest setDataSource(DataSource dataSource) {
        ensureNotClosed();

        // Same registration pattern as setDataTarget: remove when null, keep the old binding when
        // the native pointer comes back zero, otherwise replace it.
        final long nativeDataSourcePtr = setDataSourceNative(mNativePtr, mNativeWeakSelfPtr, dataSource == null);
        if (dataSource != null && nativeDataSourcePtr == 0) {
            Log.error(TAG, "setDataSourceNative failed");
        } else {
            mDataSource = dataSource;
            if (mNativeDataSourcePtr != 0) {
                destroyObjectNative(mNativeDataSourcePtr, NATIVE_DATA_SOURCE);
            }
            mNativeDataSourcePtr = nativeDataSourcePtr;
        }

        return this;
    }

    /**
     * 设置证书和秘钥
     * @param cert 证书
     * @param pwd 秘钥，为null时使用空串
     * @param type 证书类型，为null时使用CERT_TYPE_BUS
     * @return HttpRequest对象
     */
    public HttpRequest setCert(String cert, String pwd, CertType type){
        // Only cert is required; a null pwd becomes "" and a null type falls back to
        // CERT_TYPE_BUS.
        checkNotNull(cert, "cert cannot be null");

        ensureNotClosed();

        pwd = pwd == null ? "" : pwd;
        type = type == null ? CertType.CERT_TYPE_BUS: type;

        // The enum is passed to native code as its integer code.
        setCertNative(mNativePtr,cert,pwd,type.intValue());
        return this;
    }
    
    private HttpRequest(long nativeRequestPtr) {
        // The weak self handle is created before the request pointer is stored. Callback
        // registrations pass it so native code can reach this object's dispatch methods, and close
        // releases it as NATIVE_WEAK_REF.
        mNativeWeakSelfPtr = createWeakGlobalRefNative(this);
        mNativePtr = nativeRequestPtr;
    }

    /**
     * 获取Cookies值
     * @return Cookies值
     */
    public String getCookies() {
        ensureNotClosed();
    	return getCookiesNative(mNativePtr);
    }

    /**
     * 设置HTTP请求的Cookies值
     * @param cookies Cookies字符串，为null时使用空串
     * @return HttpRequest对象
     */
    public HttpRequest setCookies(String cookies) {
        ensureNotClosed();

        cookies = cookies == null ? "" : cookies;
        setCookiesNative(mNativePtr, cookies);
        return this;
    }

    /**
     * 设置HTTP请求的Cookies值
     * @param cookies 用Map描述的cookies对象。如果有多个则表达为key1=value1;key2=value2
     * @return HttpRequest对象
     */
    public HttpRequest setCookies(Map<String, String> cookies) {
        ensureNotClosed();

        // Each entry is appended as key=value followed by ';', then the trailing ';' is removed.
        // For example, {a=1, b=2} becomes "a=1;b=2;" and then "a=1;b=2".
        StringBuilder cookieBuilder = new StringBuilder("");
        if (cookies != null && !cookies.isEmpty()) {

            final Set<Map.Entry<String, String>> entrySet = cookies.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                cookieBuilder.append(entry.getKey()).append('=');
                cookieBuilder.append(entry.getValue());
                cookieBuilder.append(';');
            }
            // Runs only for a non-empty map, so a null or empty map sends "", the same string
            // setCookies(null) sends through the String overload.
            cookieBuilder.deleteCharAt(cookieBuilder.length() - 1);
        }
        setCookiesNative(mNativePtr, cookieBuilder.toString());
        return this;
    }
    
    /**
     * 这里用于设置是否keepalive。
     * 如果keep参数为true，则表示keep-alive功能打开，否则表示关闭。
     * @param keep 是否keep-alive
     * @return HttpRequest对象
     */
    public HttpRequest setKeepAlive(boolean keep) {
        ensureNotClosed();

        setKeepAliveNative(mNativePtr, keep);
        return this;
    }

    /**
     * 设置通讯通道使用的算法。
     * 0:禁用所有加密算法，即明文；
     * 1:使用所有国密加密算法；
     * 2:使用所有国际加密算法。
     * @param cipher 算法，为null时使用空串
     * @return HttpRequest对象
     */
    public HttpRequest setCipher(String cipher) {
        ensureNotClosed();

        cipher = cipher == null ? "" : cipher;
        setCipherNative(mNativePtr, cipher);
        return this;
    }

    /**
     * 设置通讯通道使用的算法的版本。
     * 0xc002:国际版
     * 0x101:国密版（初版）
     * 0x102:国密版（2.0版）
     * @param version 版本
     * @return HttpRequest对象
     */
    public HttpRequest setGMVersion(long version) {
        ensureNotClosed();

        setGMVersionNative(mNativePtr, version);
        return this;
    }

    /**
     * 设置通讯通道是否自动重定向。
     * @param follow 是否自动重定向
     * @return HttpRequest对象
     */
    public HttpRequest setFollowRedirects(boolean follow) {
        ensureNotClosed();

        setFollowRedirectsNative(mNativePtr, follow);
        return this;
    }

    /**
     * 设置连接超时时间，单位：秒，默认为 DEFAULT_CONNECT_TIME 秒 。
     * @param second 连接超时的秒数
     * @return HttpRequest对象
     */
    public HttpRequest setConnectTimeout(int second) {
        ensureNotClosed();

        // The value goes to native code as given, in seconds, with no range check on the Java
        // side; the same holds for setReadTimeout.
        setConnectTimeoutNative(mNativePtr, second);
        return this;
    }

    /**
     * 设置读超时时间，单位：秒，默认为 DEFAULT_READ_WRITE_TIME 秒。
     * @param second 读超时的秒数
     * @return HttpRequest对象
     */
    public HttpRequest setReadTimeout(int second) {
        ensureNotClosed();

        setReadTimeoutNative(mNativePtr, second);
        return this;
    }

    /**
     * 设置证书验证
     * @param verifier 证书验证回调接口
     * @return HttpRequest对象
     */
    public HttpRequest setCertificateVerifier(CertificateVerifier verifier) {
        ensureNotClosed();

        // Same registration pattern as setDataTarget: remove when verifier is null, keep the old
        // verifier if native registration returns zero.
        final long nativeCertVerifyPtr = setCertificateVerifierNative(mNativePtr, mNativeWeakSelfPtr, verifier == null);
        if (verifier != null && nativeCertVerifyPtr == 0) {
            Log.error(TAG, "setCertificateVerifierNative failed");
        } else {
            mVerifier = verifier;
            if (mNativeCertVerifyPtr != 0) {
                destroyObjectNative(mNativeCertVerifyPtr, NATIVE_CERT_VERIFY);
            }
            mNativeCertVerifyPtr = nativeCertVerifyPtr;
        }

        return this;
    }

    // 供JNI调用，会话为空时以空会话交给验证器
    private boolean dispatchCertificateVerifier(SSLSession session) {

        // The verifier always gets a non-null session. An empty SSLSession has null certificate
        // text and digest, so its getX509Certificate logs and returns null.
        if (session == null) {
            return mVerifier.verify(new SSLSession());
        } else {
            return mVerifier.verify(session);
        }
    }

    /**
     * 设置Http请求包Header中的字段。
     * @param key 字段键值
     * @param value 字段值，为null时使用空串
     * @return HttpRequest对象
     */
    public HttpRequest setRequestHeader(String key, String value) {
        // A null key raises NullPointerException with the message "name cannot be null"; a null
        // value is sent as "".
        checkNotNull(key, "name cannot be null");
        ensureNotClosed();

        value = value == null ? "" : value;
        setRequestHeaderNative(mNativePtr, key, value);
        return this;
    }


    /**
     * 设置下载进度回调接口
     * @param listener 下载进度回调接口
     * @return HttpRequest对象
     */
    public HttpRequest setDownloadProgressListener(DownloadProgressListener listener) {
        ensureNotClosed();

        // Unlike the other callback setters, the listener is stored before native registration, no
        // native pointer is returned, and no failure is checked; a null listener sends the remove
        // flag.
        mDownloadProgressListener = listener;
        setDownloadProgressListenerNative(mNativePtr, mNativeWeakSelfPtr, listener == null);
        return this;
    }

    /**
     * JNI回调函数
     * @param total 总大小
     * @param current 当前大小
     * @return 监听器的返回值，未设置监听器时为-1
     */
    private int dispatchProgressUpdated(long total, long current) {

        // The listener's return value goes straight back to native code; a non-zero value asks for
        // the download to be cancelled.
        if (mDownloadProgressListener != null) {
            return mDownloadProgressListener.onProgressUpdated(total, current);
        } else {
            Log.error(TAG, "mDownloadProgressListener not exist");
        }

        // -1 is non-zero, so a progress call with no listener reads as a cancel request under the
        // listener contract.
        return -1;
    }

    @Override
    public void close() throws SFException {
        // A second close throws instead of doing nothing, which is why finalize calls close only
        // while mClosed is false.
        if (mClosed) {
            throw new IllegalStateException("invoke method on a closed object");
        }

        // The flag is set before any native release, and the creation trace is dropped since no
        // warning can follow a close.
        mClosed = true;
        mStackTrace = null;

        // The fields are not zeroed after release; the mClosed flag is what keeps these pointers
        // from being destroyed twice. Each pointer goes out with its own kind code.
        destroyObjectNative(mNativeWeakSelfPtr, NATIVE_WEAK_REF);
        destroyObjectNative(mNativeDataSourcePtr, NATIVE_DATA_SOURCE);
        destroyObjectNative(mNativeDataTargetPtr, NATIVE_DATA_TARGET);
        destroyObjectNative(mNativePtr, NATIVE_HTTP_REQUEST);
        destroyObjectNative(mNativeCertVerifyPtr, NATIVE_CERT_VERIFY);
    }

    // 对象回收时若未关闭，打印创建位置并释放本地资源
    @Override
    protected void finalize() throws Throwable {
        if (!mClosed) {
            // mStackTrace is still set here because close is the only place that clears it.
            Log.warn(TAG, "HttpRequest instance not closed, create by ", mStackTrace);
            close();
        }

        super.finalize();
    }

    /**
     * 下载进度回调接口
     */
    public interface  DownloadProgressListener {
        /**
         * 进度回调接口
         *
         * @param total     下载总大小
         * @param current   当前下载大小
         * @return 返回非0取消下载
         */
        int onProgressUpdated(long total, long current);
    }

    /**
     *	<p>Http的response数据接收器
     */
    public interface  DataTarget {
        /**
         * 数据接收之前SDK会调用此接口来设置数据包大小。
         * @param size 数据包长度或者-1
         */
        void setSize(int size);

        /**
         * 返回Http的响应原始数据，由于数据是实时接收，所以SDK会重复调用此接口来接收数据包。
         * @param data 当前数据
         * @throws SFException 接收失败抛出此异常
         * @return 正数表示接收成功的大小，0表示数据已接收完，负数表示失败，SFException的错误码。
         */
        int onWrite(ByteBuffer data) throws SFException;

        /**
         * 对数据接收器的重置接口，在Http的响应返回之前SDK会重复调用此接口来重置数据。
         */
        void reset();
    }

    /**
     * http的request数据源，通过这个对象来获取发送给对端（服务器）的数据。
     * <p>
     */
    public interface DataSource {
        /**
         * 数据发送之前SDK会调用此接口来获取数据包大小，如果已知需要发送的数据大小，这里返回数据包长度，否则返回-1。
         *
         * @return 大于0表示数据包的大小，-1表示不提供长度信息。
         */
        int getSize();

        /**
         * 请求发送的数据源，由于数据是实时发送，所以SDK会重复调用此接口来发送数据包。
         *
         * @param data 存放需求发送数据的缓冲区
         * @return 正数表示接收的数据大小，0表示数据已全部接收，负数表示失败，SFException的错误码。
         * @throws SFException 接收失败抛出此异常
         */
        int onRead(ByteBuffer data) throws SFException;
    }

    /**
     * 确保不会处于主线程上，否则抛出NetworkOnMainThreadException。
     */
    private void ensureNotOnMainThread() {
        // Looper.myLooper returns null on a thread without a looper, so only the main thread
        // matches the main looper.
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

    // JNI 本地方法
    private static native long createWeakGlobalRefNative(Object obj);
    /**
     * The type argument is one of the NATIVE_* codes declared above and must describe the pointer
     * passed with it.
     */
    private static native void destroyObjectNative(long nativePtr, int type);

    // cookies
    private static native String getCookiesNative(long nativeRequestPtr);
    private static native void setCookiesNative(long nativeRequestPtr,String cookies);

    // 对象初始化
    private static native long getNative(String url, String[] keys, String[] values);
    private static native long postNative(String url, String[] keys, String[] values);

    // 请求
    private static native String getHeadersNative(long nativeRequestPtr) throws SFException;
    private static native String[][] getHeaderListNative(long nativeRequestPtr) throws SFException;
    private static native String getResponseNative(long nativeRequestPtr) throws SFException;
    private static native long getResponseCodeNative(long nativeRequestPtr) throws SFException;
    private static native long getInputStreamNative(long nativeRequestPtr) throws SFException;
    private static native void setPostBodyNative(long nativeRequestPtr,String body);
    private static native void setPostFileNative(long nativeRequestPtr,String[] fileInfoNames,String[] fileInfoValues);
    private static native void setPostDataNative(long nativeRequestPtr,byte[] data);
    /**
     * Both setters return the native binding pointer; the remove flag is true when the Java object
     * being registered is null.
     */
    private static native long setDataTargetNative(long nativeRequestPtr, long nativeWeakSelfPtr, boolean remove);
    private static native long setDataSourceNative(long nativeRequestPtr, long nativeWeakSelfPtr, boolean remove);

    // 配置
    private static native void setKeepAliveNative(long nativeRequestPtr, boolean keep);
    private static native void setCipherNative(long nativeRequestPtr, String cipher);
    private static native void setGMVersionNative(long nativeRequestPtr, long version);
    private static native void setFollowRedirectsNative(long nativeRequestPtr, boolean follow);
    private static native void setConnectTimeoutNative(long nativeRequestPtr, int connectTimeout);
    private static native void setReadTimeoutNative(long nativeRequestPtr, int readTimeout);
    private static native void setRequestHeaderNative(long nativeRequestPtr, String key, String value);
    private static native void setCertNative(long nativeRequestPtr, String cert,String pwd,int type);

    // 回调设置
    private static native long setCertificateVerifierNative(long nativeRequestPtr, long nativeWeakSelfPtr, boolean remove);
    /**
     * Returns nothing, so setDownloadProgressListener cannot detect a failed registration.
     */
    private static native void setDownloadProgressListenerNative(long nativeRequestPtr, long nativeWeakSelfPtr, boolean remove);
}
