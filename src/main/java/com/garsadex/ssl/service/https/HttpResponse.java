package com.garsadex.ssl.service.https;

import java.util.HashMap;
import java.util.Map;

/**
 * Java wrapper around a native response of one MultiHttpRequest step, handed to its
 * ResultCallback. The native response belongs to the MultiHttpRequest and is freed by its close().
 */
public final class HttpResponse {
    private final long mNativePtr;

    /**
     * Does not own the pointer. It is valid only until the owning MultiHttpRequest is closed.
     */
    public HttpResponse(long nativeResponsePtr) {
        mNativePtr = nativeResponsePtr;
    }

    /**
     * @return Http的响应码
     */
    public int getResponseCode() {
        return getResponseCodeNative(mNativePtr);
    }

    /**
     * @return Http的响应内容
     */
    public String getResponse() {
        return getResponseNative(mNativePtr);
    }

    /**
     * @return 响应头名称到值的映射；同名的多个值以", "连接
     */
    public Map<String, String> getHeaders() {
        // [0] names, [1] values, as parallel arrays.
        final String[][] headers = getHeadersNative(mNativePtr);
        final Map<String, String> headerMap = new HashMap<String, String>();
        // A null answer gives an empty map. A name repeated in the arrays keeps only its last
        // value, and keys are case-sensitive.
        if (headers != null) {
            for (int i = 0; i < headers[0].length; i++) {
                headerMap.put(headers[0][i], headers[1][i]);
            }
        }
        return headerMap;
    }

    // JNI 本地方法
    private static native int getResponseCodeNative(long nativeResponsePtr);
    private static native String getResponseNative(long nativeResponsePtr);
    private static native String[][] getHeadersNative(long nativeResponsePtr);
}
