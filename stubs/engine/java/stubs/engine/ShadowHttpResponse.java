package stubs.engine;

import com.garsadex.ssl.service.https.HttpResponse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Map;

/**
 * Stands in for the native HTTP library behind HttpResponse: the pointer is a handle of
 * ShadowHttpRequest's table holding a request that ShadowMultiHttpRequest has run.
 */
@Implements(HttpResponse.class)
public class ShadowHttpResponse {

    private static ShadowHttpRequest.Req answer(long nativeResponsePtr) {
        final ShadowHttpRequest.Req req = ShadowHttpRequest.handle(nativeResponsePtr, ShadowHttpRequest.Req.class);
        if (req == null) {
            throw new IllegalStateException("invalid response handle");
        }
        return req;
    }

    @Implementation
    protected static int getResponseCodeNative(long nativeResponsePtr) {
        return answer(nativeResponsePtr).code;
    }

    @Implementation
    protected static String getResponseNative(long nativeResponsePtr) {
        return answer(nativeResponsePtr).text();
    }

    // [0] names, [1] values; repeated headers are joined with ", ".
    @Implementation
    protected static String[][] getHeadersNative(long nativeResponsePtr) {
        final Map<String, List<String>> grouped = answer(nativeResponsePtr).grouped();
        final String[][] headers = new String[2][grouped.size()];
        int i = 0;
        for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
            headers[0][i] = entry.getKey();
            headers[1][i++] = String.join(", ", entry.getValue());
        }
        return headers;
    }
}
