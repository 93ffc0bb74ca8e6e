package com.garsadex.ssl.common;

/**
 * A store of device ids. Call lockAndLoad first, then getId/putId, then saveAndRelease.
 */
public interface IDeviceIdStorage {

    enum IdType {
        ANDROID_ID
    }

    interface ContentChangedListener {
        /**
         * Called when the store's content was changed from outside, possibly on another thread.
         */
        void onContentChanged(IDeviceIdStorage storage);
    }

    /**
     * Starts the access that getId and putId rely on. Pair every call with saveAndRelease.
     */
    void lockAndLoad();

    void saveAndRelease();

    /**
     * @return the id, or null if absent
     */
    String getId(IdType idType);

    void putId(IdType idType, String value);

    /**
     * The listener may be called on another thread, so it must not assume the caller's thread.
     */
    void registerContentChangedListener(ContentChangedListener listener);
}
