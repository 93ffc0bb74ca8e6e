package stubs.engine;

import com.garsadex.ssl.service.https.HttpInputStream;
import com.garsadex.ssl.service.https.SFException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stands in for the native HTTP library behind HttpInputStream: the pointer is a handle of
 * ShadowHttpRequest's table holding the stream over a request's response body.
 */
@Implements(HttpInputStream.class)
public class ShadowHttpInputStream {

    @Implementation
    protected static int readNative(long nativePtr, byte[] buffer, int offset, int length) throws IOException {
        final InputStream in = ShadowHttpRequest.handle(nativePtr, InputStream.class);
        if (in == null) {
            throw new SFException("invalid stream handle");
        }
        return in.read(buffer, offset, length);
    }

    @Implementation
    protected static void closeNative(long nativePtr) {
        ShadowHttpRequest.HANDLES.remove(nativePtr);
    }
}
