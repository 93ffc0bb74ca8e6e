package com.garsadex.ssl.service.setting;

import java.util.HashMap;

/**
 * Process-wide settings: global values (line, host, flags) and session values ("twfid.*"). All
 * methods are thread-safe.
 */
public class SettingManager {
    /** Set when a session value is stored; cleared on logout. */
    public static boolean isAbleWork = false;

    /**
     * Global and session values are kept in separate maps; every access locks the instance.
     */
    private final HashMap<String, Object> mGlobalValues = new HashMap<String, Object>();
    private final HashMap<String, Object> mValues = new HashMap<String, Object>();

    private SettingManager() {
    }

    public static SettingManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final SettingManager INSTANCE = new SettingManager();
    }

    public synchronized void setGlobalValue(String key, Object value) {
        mGlobalValues.put(key, value);
    }

    public synchronized Object getGlobalValue(String key) {
        return mGlobalValues.get(key);
    }

    /**
     * @return the value, or defaultValue when the key was never set
     */
    public synchronized Object getGlobalValue(String key, Object defaultValue) {
        // containsKey keeps a key stored with null apart from an absent one: a stored null returns
        // null, not defaultValue.
        return mGlobalValues.containsKey(key) ? mGlobalValues.get(key) : defaultValue;
    }

    public synchronized void set(String key, Object value) {
        mValues.put(key, value);
        // Set on every store, a null value included.
        isAbleWork = true;
    }

    public synchronized Object get(String key) {
        return mValues.get(key);
    }
}
