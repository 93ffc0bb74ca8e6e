/*
 * Keeps one device identifier per IdType in a cache and consistent between a private and a shared
 * IDeviceIdStorage, behind a lazily created singleton. init stores the context and both storages
 * once, runs sync, and then registers the manager as a content listener on both storages. After
 * that, any change either storage reports re-runs sync. sync locks and loads both storages and
 * resolves every IdType with syncOneKey, which takes the private value first, then the shared
 * value, then a freshly read Android ID, and copies that value to the other storage. getId only
 * reads the cache that sync fills.
 */
package com.garsadex.ssl.common;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于管理设备唯一标识的DeviceIdStorageManager，单例。两个存储实例，一个公用，一个私有。
 */

public class DeviceIdStorageManager implements IDeviceIdStorage.ContentChangedListener {
    private static final String TAG = "DeviceIdStorageManager";
    private Context mContext;
    private IDeviceIdStorage mPrivateStorage;
    private IDeviceIdStorage mSharedStorage;
    /**
     * Written only by sync. Before init it is empty, so getId returns null for every type.
     */
    private final Map<IDeviceIdStorage.IdType, String> mCachedIds = new HashMap<>();

    // init on demand
    private static class InstanceHolder {
        /**
         * Built by the JVM the first time getInstance touches InstanceHolder, so creating the
         * singleton needs no explicit locking.
         */
        static final DeviceIdStorageManager INSTANCE = new DeviceIdStorageManager();
    }

    private DeviceIdStorageManager() {
    }

    /**
     * 获取单例对象
     * @return 单例对象
     */
    public static DeviceIdStorageManager getInstance() {
        return DeviceIdStorageManager.InstanceHolder.INSTANCE;
    }

    /**
     * 必须在使用前，完成实例化
     * @param context 上下文
     * @param privateStorage 私有存储实例
     * @param sharedStorage 公用存储实例
     */
    public synchronized void init(Context context, IDeviceIdStorage privateStorage, IDeviceIdStorage sharedStorage) {
        // mContext doubles as the initialised flag, so a second call does nothing even when it
        // passes other arguments. A call with a null argument throws before any field is set, so a
        // later valid call can still initialise the manager.
        if (mContext == null) {
            if (context == null || privateStorage == null || sharedStorage == null) {
                throw new IllegalArgumentException("context, privateStorage and sharedStorage cannot be null");
            }
            mContext = context;
            mPrivateStorage = privateStorage;
            mSharedStorage = sharedStorage;
            sync();
            // Listeners are registered only after the first sync has finished.
            mPrivateStorage.registerContentChangedListener(this);
            mSharedStorage.registerContentChangedListener(this);
        }
    }

    /**
     * 是否完成实例化
     * @return  是/否
     */
    public synchronized boolean isInited() {
        return mContext != null;
    }

    @Override
    public synchronized void onContentChanged(IDeviceIdStorage storage) {
        // Events that arrive before init are ignored. The storage argument is not used, and every
        // change re-syncs all types.
        if (isInited()) {
            Log.info(TAG, "onContentChanged, re-sync");
            sync();
        }
    }

    /**
     * 读取缓存（可能还没被存储）中的某个唯一标识
     * @param type 类型
     * @return id
     */
    public synchronized String getId(IDeviceIdStorage.IdType type) {
        return mCachedIds.get(type);
    }

    /**
     * Needs both storages set by init, and runs under the instance lock because it is called only
     * from init and onContentChanged.
     */
    private void sync() {
        try {
            mPrivateStorage.lockAndLoad();
            mSharedStorage.lockAndLoad();
            for(IDeviceIdStorage.IdType type : IDeviceIdStorage.IdType.values()) {
                // A null result is stored as well, so getId then returns null for that type.
                mCachedIds.put(type, syncOneKey(type));
            }
        } finally {
            // 先释放公用存储，再释放私有存储
            mSharedStorage.saveAndRelease();
            mPrivateStorage.saveAndRelease();
        }
    }


    /**
     * Precedence example: if private holds "abc" and shared holds "xyz", this returns "abc" and
     * overwrites shared with "abc". TextUtils.isEmpty treats both null and "" as absent.
     */
    private String syncOneKey(IDeviceIdStorage.IdType type) {

        // 1. 私有存储中存在，同步到公用存储
        if (true) {
            String id = mPrivateStorage.getId(type);
            if (!TextUtils.isEmpty(id)) {
                mSharedStorage.putId(type, id);
                return id;
            }
        }

        // 2. 从公用存储读取，同步到私有存储
        if (true) {
            String id = mSharedStorage.getId(type);
            if (!TextUtils.isEmpty(id)) {
                mPrivateStorage.putId(type, id);
                return id;
            }
        }

        // 3. 两处都没有，获取一份，存入私有存储和公用存储
        if (true) {
            String id = null;
            // Only ANDROID_ID can be generated. Any other IdType that reaches this step throws out
            // of sync, after its finally block has saved and released both storages.
            switch (type) {
                case ANDROID_ID:
                    id = getAndroidId();
                    if (!TextUtils.isEmpty(id)) {
                        mSharedStorage.putId(type, id);
                        mPrivateStorage.putId(type, id);
                        return id;
                    }
                    // When the Android ID is empty, nothing is written to either storage and the
                    // method returns null.
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled type: " + type);
            }
        }
        return null;
    }

    private String getAndroidId()  {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
