package com.garsadex.ssl.common;

import static com.garsadex.ssl.common.IDeviceIdStorage.IdType.ANDROID_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * DeviceIdStorageManager over the app's private store and the shared file on external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdStorageManagerTest {

    /** The shared store's id, read under the manager's lock so that no sync holds the file lock. */
    private static String sharedId(DeviceIdStorageManager manager, IDeviceIdStorage shared) {
        // Holding the manager's monitor keeps a sync from starting while this read holds the
        // shared store's lock.
        synchronized (manager) {
            shared.lockAndLoad();
            try {
                return shared.getId(ANDROID_ID);
            } finally {
                // Releasing in finally frees the store's lock even when getId throws.
                shared.saveAndRelease();
            }
        }
    }

    @Test
    public void androidIdIsKeptInBothStoresAndRestored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shared store is kept on external storage, so storage is marked mounted before the
        // store is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ANDROID_ID is set before init, so the first sync fills both stores with "a1b2c3".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        PrivateDeviceIdStorage own = new PrivateDeviceIdStorage(app);
        SharedDeviceIdStorage shared = SharedDeviceIdStorage.create(app);
        DeviceIdStorageManager manager = DeviceIdStorageManager.getInstance();
        manager.init(app, own, shared);
        assertEquals("a1b2c3", manager.getId(ANDROID_ID));
        assertEquals("a1b2c3", own.getId(ANDROID_ID));
        assertEquals("a1b2c3", sharedId(manager, shared));

        // private store cleared: a re-sync takes the id from the shared store, not from ANDROID_ID
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ffff");
        // ANDROID_ID now reads "ffff", so the "a1b2c3" checked below can only come from the shared
        // store.
        own.putId(ANDROID_ID, null);
        manager.onContentChanged(own);
        assertEquals("a1b2c3", own.getId(ANDROID_ID));

        // shared file deleted: its observer has the manager write it back
        File map = new File(Environment.getExternalStorageDirectory(), ".garsadex/1958DD0946ABCD8ACB5E24D929F26CAB.db");
        // The delete succeeding shows the shared store wrote its file at exactly this path.
        assertTrue(map.delete());
        // The observer rewrites the file on another thread, so this polls every 100 ms for up to
        // 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!"a1b2c3".equals(sharedId(manager, shared)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("a1b2c3", sharedId(manager, shared));
    }
}
