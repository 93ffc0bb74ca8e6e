/*
 * Runs one native line selection for a URL on its own thread and reports success or failure to a
 * Callback. start spawns the thread, and run creates, performs and destroys a native selector
 * whose pointer is held in mNativeSelector. Native code reports success by calling
 * dispatchSelectLineSuccess. Both dispatch methods drop the result once mCanceled is set. They
 * call the Callback directly, or, when a Handler was given, store the result in fields and post
 * mCallbackRunnable.
 */
package com.garsadex.ssl.service.line;

import android.os.Handler;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.netmonitor.NetworkBean;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;

import java.util.Arrays;

public class LineSelectionTask {
    private static final String TAG = "LineSelectionTask";

    private final Callback mCallback;

    private Thread mThread;
    private boolean mCanceled;
    private LineResult mLineResult;
    private boolean mLineChanged;
    private LineSelectManager.UserTaskInfo mUserTaskInfo;

    private final String mInputUrl;
    private final NetworkBean mNetworkBean;

    private final Handler mHandler;

    /**
     * Address of the native selector, or 0 when none exists. cancel only calls into native code
     * while it is nonzero.
     */
    private long mNativeSelector;

    /**
     * Set just before mCallbackRunnable is posted. NONE makes the runnable report success, and any
     * other value reports a failure.
     */
    private int mErrorCode = ErrorCode.NONE;

    public LineSelectionTask(LineSelectManager.UserTaskInfo userTaskInfo, Callback callback, NetworkBean networkInfo) {
        if (userTaskInfo == null || callback == null || networkInfo == null) {
            throw new IllegalArgumentException("callback cannot be empty/null");
        }

        mUserTaskInfo = userTaskInfo;
        mInputUrl = userTaskInfo.inputUrl;
        mHandler = userTaskInfo.handler;
        mCallback = callback;
        mNetworkBean = networkInfo;
    }

    /**
     * Single use: a second call throws, so each selection needs a new task object.
     */
    public synchronized void start() {
        if (mThread != null) {
            throw new IllegalStateException("cannot start LineSelectionTask twice");
        }

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LineSelectionTask.this.run();
            }
        });
        mThread.start();
    }

    /**
     * Removing mCallbackRunnable drops a result that was posted but has not yet run. The native
     * cancel runs under the same lock as selector creation and destruction, so it never reaches a
     * destroyed selector.
     */
    public synchronized void cancel() {
        mCanceled = true;

        if (mHandler != null) {
            mHandler.removeCallbacks(mCallbackRunnable);
        }

        if (mNativeSelector != 0) {
            cancelSelectorNative(mNativeSelector);
        }
    }

    private void run() {
        // Checking mCanceled and creating the selector under the lock means a cancel either comes
        // first and stops the run, or comes after and can reach the native selector.
        synchronized (this) {
            if (mCanceled) {
                return;
            }

            mNativeSelector = createSelectorNative(mInputUrl);
            if (mNativeSelector == 0) {
                dispatchSelectLineFailed(ErrorCode.OUT_OF_MEMORY);
                return;
            }
        }

        try {
            // Runs outside the lock, so cancel can take the lock while selection is in progress. A
            // false return is reported as OUT_OF_MEMORY, while success arrives through
            // dispatchSelectLineSuccess.
            if (!performLineSelectionNative(mNativeSelector)) {
                // 主要是因为OOM（内存不足）造成的失败
                // callback on select failed
                Log.error(TAG, "native callback failed");
                dispatchSelectLineFailed(ErrorCode.OUT_OF_MEMORY);
            }
        } finally {
            synchronized (this) {
                // Runs even if selection throws. Zeroing the pointer under the lock stops a later
                // cancel from using the freed selector.
                destroySelectorNative(mNativeSelector);
                mNativeSelector = 0;
            }
        }
    }

    private final Runnable mCallbackRunnable = new Runnable() {
        @Override
        public void run() {
            if (mErrorCode != ErrorCode.NONE) {
                mCallback.onSelectLineFailed(mErrorCode, mUserTaskInfo);
            } else {
                mCallback.onSelectLineSuccess(mLineResult, mLineChanged, mUserTaskInfo);
            }
        }
    };

    private void dispatchSelectLineFailed(int error) {
        Log.error(TAG, "dispatchSelectLineFailed() called with: code = [" + error + "]");

        // callback listener of user
        synchronized (this) {
            if (mCanceled) {
                return;
            }
        }

        if (mHandler == null) {
            mCallback.onSelectLineFailed(error, mUserTaskInfo);
        } else {
            mErrorCode = error;
            mHandler.post(mCallbackRunnable);
        }
    }

    /*
    * It's called from jni layer
    */
    @SuppressWarnings("unused")
    private void dispatchSelectLineSuccess(String selectedUrl, String ipUrl, int type, String[] candidate) {

        Log.debug(TAG,
                "dispatchSelectLineSuccess() called with: selectedUrl = [" + selectedUrl + "], ipUrl = [" + ipUrl + "], type = ["
                        + type + "], candidates = [" + Arrays.toString(candidate) + "]");

        // The result is compared with the line cached for this network type. For example, cached
        // "x" and selected "y" give lineChanged true, and two nulls give false.
        String cacheSelectLine = NetworkMonitor.getInstance().getCacheSelectLine(mNetworkBean.networkType);

        // 判断新一轮计算出的地址是否与之前一样，不一样需要重连
        boolean lineChanged = !TextUtils.equals(selectedUrl, cacheSelectLine);
        LineResult lineResult = new LineResult(selectedUrl, type, ipUrl, candidate);

        // The cache update happens before the cancellation check, so a type 2 result is cached
        // even if the task was canceled meanwhile.
        if (type == 2) {  // 类型为2时更新线路缓存
            NetworkMonitor.getInstance().updateCacheNetworkInfo(mInputUrl, lineResult, mNetworkBean);
        }

        // callback listener of user
        synchronized (this) {
            if (mCanceled) {
                return;
            }
        }

        // Without a Handler, the callback runs on the selection thread itself.
        if (mHandler == null) {
            mCallback.onSelectLineSuccess(lineResult, lineChanged, mUserTaskInfo);
        } else {
            mErrorCode = ErrorCode.NONE;
            mLineResult = lineResult;
            mLineChanged = lineChanged;
            mHandler.post(mCallbackRunnable);
        }
    }

    private native long createSelectorNative(String url);

    private native boolean performLineSelectionNative(long selectorPtr);

    private native void cancelSelectorNative(long selectorPtr);

    private native void destroySelectorNative(long selectorPtr);

    public enum TaskType {
        CONNECT, LOGIN_FAILED, NETWORK_CHANGE, CONNECT_FAILED, OTHER
    }

    /**
     * Failures use negative codes. NONE is the value that mCallbackRunnable treats as success.
     */
    public static class ErrorCode {
        public static final int NONE = 0;
        public static final int URL_EMPTY = -1;
        public static final int NOT_CONN = -2;
        public static final int NOT_ADDR = -3;
        public static final int ADDR_FORMAT_ERROR = -4;
        public static final int OUT_OF_MEMORY = -5;
        public static final int NAME_RESOLVING_FAILED = -6;
    }

    interface Callback {
        /**
         * @param lineResult 选取到的线路结果
         */
        void onSelectLineSuccess(LineResult lineResult, boolean lineChanged, LineSelectManager.UserTaskInfo userTaskInfo);

        /**
         * @param errorCode 错误码，参考ErrorCode定义
         */
        void onSelectLineFailed(int errorCode, LineSelectManager.UserTaskInfo userTaskInfo);
    }
}
