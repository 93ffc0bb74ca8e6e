/*
 * Checks the per-network line cache that NetworkMonitor keeps after LineSelectManager succeeds in
 * selecting a line. A ServerSocket on a free local port gives the selection a reachable address.
 * The shadowed ConnectivityManager switches the active network type and its extra info, and
 * ShadowSystemClock moves time forward, to show when the cached line still applies and when
 * isNeedSelectLine asks for a new selection.
 */
package com.garsadex.ssl.service.netmonitor;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garsadex.ssl.service.line.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The line cache that a successful line selection leaves per network, and when it still holds. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NetworkMonitor monitor = NetworkMonitor.getInstance();

    private NetworkInfo useNetwork(int type) {
        // Marks a connected network of the given type with extra info "net-a" and makes it the
        // active one; later the extra info alone is changed to look like another network of the
        // same type.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo("net-a");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        return info;
    }

    /** @return whether the line selection reported the line as changed */
    private boolean select(String url) throws Exception {
        CompletableFuture<Boolean> changed = new CompletableFuture<>();
        LineSelectManager.getInstance().doLineSelectTask(url, LineSelectionTask.TaskType.OTHER, new SelectLineCallback() {
            public void onSelectLineSuccess(LineResult result, boolean lineChanged) { changed.complete(lineChanged); }
            public void onSelectLineFailed(int error) { changed.completeExceptionally(new Exception("" + error)); }
        }, null);
        // A failed selection completes the future exceptionally, so get throws with the error code
        // as message; no callback within ten seconds throws a timeout.
        return changed.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void lineCacheFollowsNetworkAndTime() throws Exception {
        try (ServerSocket gateway = new ServerSocket(0)) {
            int port = gateway.getLocalPort();
            String url = "https://localhost:" + port;
            NetworkInfo wifi = useNetwork(TYPE_WIFI);
            monitor.startMonitor(app);
            assertTrue(select(url));
            assertArrayEquals(new String[] {url, "https://127.0.0.1:" + port}, monitor.getCacheSelectLineWithAddress(TYPE_WIFI));
            assertFalse(monitor.isNeedSelectLine(url));
            // A different address still needs selection, while selecting the same URL again
            // reports the line as unchanged.
            assertTrue(monitor.isNeedSelectLine("https://127.0.0.2:" + port));
            assertFalse(select(url));

            // Different extra info on the same type makes the cache stop applying; after restoring
            // it, a 25-hour jump also does.
            shadowOf(wifi).setExtraInfo("net-b");
            assertTrue(monitor.isNeedSelectLine(url));
            shadowOf(wifi).setExtraInfo("net-a");
            ShadowSystemClock.advanceBy(Duration.ofHours(25));
            assertTrue(monitor.isNeedSelectLine(url));

            // Selecting on mobile reports a change and fills the mobile entry, while the wifi
            // entry keeps the earlier URL.
            useNetwork(TYPE_MOBILE);
            assertTrue(select(url));
            assertFalse(monitor.isNeedSelectLine(url));
            assertEquals(url, monitor.getCacheSelectLine(TYPE_WIFI));
        }
    }
}
