/*
 * Keeps device identifiers in an encrypted JSON file in a directory on external storage, guarded
 * by an exclusive lock on a sibling file. create resolves or creates that directory and returns
 * null if it cannot. lockAndLoad takes the lock and decrypts the file into an in-memory
 * JSONObject. getId and putId touch only that cached object, and saveAndRelease encrypts it back
 * to disk and drops the lock. lockAndLoad must run before getId or putId, which otherwise throw
 * NullPointerException. Separately, a FileObserver on the directory notifies a single listener
 * when the map file or the directory is deleted or moved away.
 */
package com.garsadex.ssl.common;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances exist only through create, which supplies both file paths inside the same shared
 * directory.
 */
public class SharedDeviceIdStorage implements IDeviceIdStorage {

    private static final String GARSADEX_SHARED_DIR = ".garsadex";
    /**
     * Name of the encrypted map file. The observer compares event paths against this exact string.
     */
    private static final String MAP_FILE_NAME = "1958DD0946ABCD8ACB5E24D929F26CAB.db";
    private static final String LOCK_FILE_NAME = ".lock";
    private static final String TAG = "SharedDeviceIdStorage";
    /**
     * The same key is used by both encrypt and decrypt, so changing it makes previously written
     * files unreadable and they load as an empty map.
     */
    private static final String CRYPTO_KEY = "<CRYPTO_KEY_PLACEHOLDER>";
    private final File mMapFile;
    private final File mLockFile;
    /**
     * Both this stream and mLock are non-null only while the lock is held. mLock == null is the
     * test for "not locked".
     */
    private FileOutputStream mLockOutputStream;
    /**
     * Stays null until the first lockAndLoad. It is not cleared by saveAndRelease, so later get
     * and put calls use the last loaded copy.
     */
    private JSONObject mCachedMap;
    private FileLock mLock;
    private FileObserver mFileObserver;
    private ContentChangedListener mListener;

    private SharedDeviceIdStorage(File mapFile, File lockFile) {
        mMapFile = mapFile;
        mLockFile = lockFile;
    }

    public static SharedDeviceIdStorage create(Context context) {
        File sharedDir = createSharedDir();
        if (sharedDir == null) {
            return null;
        }
        File mapFile = new File(sharedDir, MAP_FILE_NAME);
        File lockFile = new File(sharedDir, LOCK_FILE_NAME);
        return new SharedDeviceIdStorage(mapFile, lockFile);
    }

    @Override
    public void lockAndLoad() {
        // A second call while locked only warns. It neither reloads nor takes another lock.
        if (mLock != null) {
            Log.warn(TAG, "locked before, reentrant");
        } else {
            // FileChannel.lock() blocks until an exclusive lock on the whole file is granted.
            // Opening the stream truncates the lock file, whose contents are never read.
            try {
                // lock
                mLockOutputStream = new FileOutputStream(mLockFile);
                mLock = mLockOutputStream.getChannel().lock();
            } catch (IOException e) {
                // On failure mLock stays null, so loading still proceeds unlocked and the next
                // lockAndLoad tries again.
                Log.error(TAG, "lock failed", e);
                closeQuietly(mLockOutputStream);
                mLockOutputStream = null;
            }
            // load json
            mCachedMap = loadMap();
        }
    }

    @Override
    public void saveAndRelease() {
        // Writes whenever a map was loaded, even if the lock was never obtained.
        if (mCachedMap != null) {
            saveFileContent(mMapFile, mCachedMap.toString());
        }
        if (mLock != null) {
            try {
                mLock.release();
            } catch (IOException e) {
                Log.error(TAG, "release lock failed", e);
            } finally {
                // Closing the stream also closes its channel, so this runs whether or not release
                // succeeded.
                closeQuietly(mLockOutputStream);
            }
        }
        // Reset so that the next lockAndLoad reacquires the lock instead of taking the reentrant
        // branch.
        mLock = null;
        mLockOutputStream = null;
    }

    @Override
    public String getId(IdType idType) {
        checkNotNull(mCachedMap, "MUST call lockAndLoad first");
        String key = getKey(idType);
        // Returns null when the key is absent.
        return mCachedMap.optString(key, null);
    }

    @Override
    public void putId(IdType idType, String value) {
        checkNotNull(mCachedMap, "MUST call lockAndLoad first");
        String key = getKey(idType);
        // Only the cached object changes; nothing reaches disk until saveAndRelease.
        try {
            mCachedMap.put(key, value);
        } catch (Exception e) {
            Log.error(TAG, "put value to json failed", e);
        }
    }

    @Override
    public void registerContentChangedListener(ContentChangedListener listener) {
        // Only one observer and listener are active at a time; registering again replaces the
        // previous pair.
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
        }
        mListener = listener;
        // Watches the parent directory because deletion or move of a child file arrives as a
        // directory event carrying the child's name. DELETE_SELF and MOVE_SELF cover the directory
        // itself.
        mFileObserver = new FileObserver(mMapFile.getParent(), FileObserver.MOVED_FROM
                | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF) {

            @Override
            public void onEvent(int event, @Nullable String path) {
                Log.info(TAG, "event=0x" + Integer.toHexString(event) + ", path=" + path);
                if ((event & (MOVED_FROM | DELETE | DELETE_SELF | MOVE_SELF)) != 0) {
                    boolean isDeleteFile = (event & DELETE) != 0 || (event & MOVED_FROM) != 0;
                    // Child events for other files in the directory are ignored. Self events carry
                    // no such filter and always proceed.
                    if (isDeleteFile && !MAP_FILE_NAME.equals(path)) {
                        return; // only care about 1958DD0946ABCD8ACB5E24D929F26CAB.db
                    }
                    // Recreates the directory first, so the listener can write the map back to its
                    // path.
                    File dir = createSharedDir();
                    if (dir == null) {
                        // 创建目录失败
                        Log.error(TAG, "map file deleted but create shared dir failed");
                        return;
                    }
                    // Restarting re-attaches the watch to whatever directory now sits at the path,
                    // which matters after the directory itself was deleted or moved.
                    stopWatching();
                    if (mListener != null) {
                        mListener.onContentChanged(SharedDeviceIdStorage.this);
                    }
                    startWatching();
                }
            }
        };
        mFileObserver.startWatching();
    }

    /**
     * Only ANDROID_ID has a JSON key; any other IdType throws IllegalArgumentException.
     */
    private static String getKey(IdType idType) {
        switch (idType) {
            case ANDROID_ID:
                return "android_id";
            default:
                throw new IllegalArgumentException("Unhandled id type: " + idType);
        }
    }

    /**
     * A missing, unreadable, empty or non-JSON file all yield an empty map, which the next save
     * then writes over the file.
     */
    private JSONObject loadMap() {
        String mapJsonStr = readFileContent(mMapFile);
        Log.debug(TAG, "content=" + mapJsonStr);
        JSONObject map;
        if (TextUtils.isEmpty(mapJsonStr)) {
            map = new JSONObject();
        } else {
            try {
                map = new JSONObject(mapJsonStr);
            } catch (JSONException e) {
                Log.error(TAG, "create json failed", e);
                map = new JSONObject();
            }
        }
        return map;
    }

    /**
     * Returns null on any IOException, including a missing file, since FileNotFoundException is an
     * IOException.
     */
    private static String readFileContent(File file) {
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            byteArrayOutputStream = new ByteArrayOutputStream(2 * 1024);
            byte[] buffer = new byte[4 * 1024];
            int readBytes;
            while ((readBytes = fileInputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, readBytes);
            }
            return Common.decrypt(byteArrayOutputStream.toByteArray(), CRYPTO_KEY);
        } catch (IOException e) {
            Log.error(TAG, "readFileContent failed: " + file.getAbsolutePath(), e);
            return null;
        } finally {
            closeQuietly(byteArrayOutputStream);
            closeQuietly(fileInputStream);
        }
    }

    private static void saveFileContent(File mapFile, String jsonStr) {
        FileOutputStream fileOutputStream = null;
        try {
            // Opening truncates the existing file. sync() forces the bytes to storage before the
            // stream closes and saveAndRelease drops the lock.
            fileOutputStream = new FileOutputStream(mapFile);
            fileOutputStream.write(Common.encrypt(jsonStr, CRYPTO_KEY));
            fileOutputStream.getFD().sync();
        } catch (IOException e) {
            Log.error(TAG, "saveFileContent failed: " + mapFile.getAbsolutePath(), e);
        } finally {
            closeQuietly(fileOutputStream);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Concatenating with "" turns a null message into the text "null".
     */
    private static <T> T checkNotNull(T t, String message) {
        if (t == null) {
            throw new NullPointerException("" + message);
        }
        return t;
    }

    /**
     * Returns null when storage is not mounted or the directory cannot be made. A plain file
     * occupying the name is deleted first.
     */
    private static File createSharedDir() {
        File sharedDir = null;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.error(TAG, "sdcard not mounted");
        } else {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            sharedDir = new File(externalStorageDirectory, GARSADEX_SHARED_DIR);
            if (sharedDir.isFile()) {
                sharedDir.delete();
            }
            boolean success = sharedDir.mkdir();
            // mkdir() returns false when the directory already exists, so isDirectory() separates
            // "already there" (kept) from a real failure (null).
            if (!success && !sharedDir.isDirectory()) {
                // 创建目录失败
                Log.error(TAG, "create shared directory failed");
                sharedDir = null;
            }
        }
        return sharedDir;
    }
}
