package com.garsadex.ssl.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps device ids in the app's own SharedPreferences, the private store that
 * DeviceIdStorageManager pairs with SharedDeviceIdStorage. Every putId is committed at once and
 * SharedPreferences is thread-safe, so lockAndLoad and saveAndRelease have nothing to do.
 */
public class PrivateDeviceIdStorage implements IDeviceIdStorage {

    /**
     * This is the preferences file name. Changing it leaves the ids stored under the old name
     * unread.
     */
    private static final String PREFS_NAME = "com.garsadex.deviceid";
    private final SharedPreferences mPrefs;

    public PrivateDeviceIdStorage(Context context) {
        // MODE_PRIVATE keeps the file readable by this app alone.
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void lockAndLoad() {
    }

    @Override
    public void saveAndRelease() {
    }

    @Override
    public String getId(IdType idType) {
        // The enum constant's name is the key, so renaming a constant such as ANDROID_ID loses its
        // stored value.
        return mPrefs.getString(idType.name(), null);
    }

    /**
     * A null value removes the id.
     */
    @Override
    public void putId(IdType idType, String value) {
        // commit writes synchronously and blocks the calling thread until the write is done.
        mPrefs.edit().putString(idType.name(), value).commit();
    }

    /**
     * Only this app writes its private preferences, so there is no outside change to report and
     * the listener is never called.
     */
    @Override
    public void registerContentChangedListener(ContentChangedListener listener) {
    }
}
