/*
 * Every read, including the single-byte one, goes through read(byte[], int, int), which checks the
 * closed flag and the bounds before passing the request to the native stream. The closed flag
 * makes close() idempotent, so a second call never reaches closeNative.
 */
package com.garsadex.ssl.service.https;

import java.io.IOException;
import java.io.InputStream;

/**
 * Java wrapper around a native stream of an HttpRequest's response body. close() frees the native
 * stream once; reading after close throws IOException.
 */
public final class HttpInputStream extends InputStream {
    private final long mNativePtr;
    private boolean mClosed = false;

    public HttpInputStream(long nativePtr) {
        mNativePtr = nativePtr;
    }

    @Override
    public int read() throws IOException {
        final byte[] one = new byte[1];
        // A result of 0 or -1 both become end of stream. The mask turns a byte such as 0xFF into
        // 255 rather than -1, so data is never mistaken for end of stream.
        return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (mClosed) {
            throw new IOException("stream closed");
        }
        if (offset < 0 || length < 0 || length > buffer.length - offset) {
            throw new IndexOutOfBoundsException();
        }
        // A zero-length request returns 0 without calling native code, as the InputStream contract
        // requires even at end of stream.
        if (length == 0) {
            return 0;
        }
        return readNative(mNativePtr, buffer, offset, length);
    }

    @Override
    public void close() {
        if (!mClosed) {
            mClosed = true;
            closeNative(mNativePtr);
        }
    }

    // JNI 本地方法：返回读到的字节数，流结束时为-1
    private static native int readNative(long nativePtr, byte[] buffer, int offset, int length) throws IOException;
    private static native void closeNative(long nativePtr);
}
