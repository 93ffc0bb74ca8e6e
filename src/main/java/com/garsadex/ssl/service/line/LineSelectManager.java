/*
 * Singleton that starts native line selection runs and keeps at most one registered
 * LineSelectionTask per TaskType in a concurrent map. doLineSelectTask checks the input and the
 * network state, cancels any task of the same type, and then starts and registers a new one. The
 * task reports back through this class's Callback methods, which drop the map entry before
 * forwarding to the caller's SelectLineCallback. A separate HandlerThread runs reconnect Runnables
 * that callers post.
 */
package com.garsadex.ssl.service.line;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.line.LineSelectionTask.TaskType;
import com.garsadex.ssl.service.netmonitor.NetworkBean;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;

import java.util.concurrent.ConcurrentHashMap;

public class LineSelectManager implements LineSelectionTask.Callback{

    private static final String TAG = "LineSelectManager";
    private ConcurrentHashMap<TaskType, LineSelectionTask> mSelectTaskMap;

    private static final String RECONNECT_THREAD = "RECONNECT_THREAD";
    private Handler mReconnectHandler = null;

    private boolean inited = false;

    private LineSelectManager() {
        if (!inited) {
            mSelectTaskMap = new ConcurrentHashMap<>();
            initReconnectThread();
            inited = true;
        }
    }

    /**
     * Holder idiom: the instance, and with it the reconnect thread, is created lazily the first
     * time getInstance runs, and class initialization makes that happen once.
     */
    private static class SingletonHolder {
        private static final LineSelectManager INSTANCE = new LineSelectManager();
    }

    public static final LineSelectManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Runs on the caller's Handler thread if one was given, otherwise on the task's own worker
     * thread, and the same holds for the failure callback.
     */
    @Override
    public void onSelectLineSuccess(LineResult lineResult, boolean lineChanged, UserTaskInfo userTaskInfo) {
        Log.debug(TAG, "select line success, and this line changed:" + lineChanged);
        removeSelectTask(userTaskInfo.type);
        userTaskInfo.callback.onSelectLineSuccess(lineResult, lineChanged);
    }

    @Override
    public void onSelectLineFailed(int error, UserTaskInfo userTaskInfo) {
        Log.error(TAG, "select line failed, error:" + error);
        removeSelectTask(userTaskInfo.type);
        userTaskInfo.callback.onSelectLineFailed(error);
    }

    /**
     * Returns false without starting anything when NetworkMonitor reports no network. Throws
     * IllegalArgumentException for a null type, a null callback or an empty URL. The handler may
     * be null.
     */
    public boolean doLineSelectTask(String vpnUrl, TaskType taskType, SelectLineCallback callback, Handler handler) {
        if (taskType == null || TextUtils.isEmpty(vpnUrl) || callback == null) {
            throw new IllegalArgumentException("inputUrl/callback cannot be empty/null");
        }

        Log.info(TAG, "start line selection, task type:" + taskType);

        NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
        NetworkBean networkInfo = networkMonitor.buildNetworkInformation();

        if (networkInfo == null) {  // network not connect
            return false;
        }

        switch (taskType) {
            case CONNECT:
            case LOGIN_FAILED:
            case CONNECT_FAILED:

                break;

            case NETWORK_CHANGE:

                break;

            case OTHER:

                break;

            default:
                break;
        }

        LineSelectionTask selectTask = mSelectTaskMap.get(taskType);

        // A second request for the same type replaces the first. The old task is canceled, so a
        // result it has not yet dispatched is dropped, and then it is unregistered.
        if (selectTask != null) {
            Log.warn(TAG, "Reduplicate line selection task.");
            selectTask.cancel();
            removeSelectTask(taskType);
        }

        UserTaskInfo userTaskInfo = new UserTaskInfo(vpnUrl, taskType, callback, handler);
        selectTask = new LineSelectionTask(userTaskInfo, this, networkInfo);
        selectTask.start();

        putSelectTask(taskType, selectTask);

        return true;
    }

    public void doCancelLineTask(TaskType taskType) {
        LineSelectionTask selectTask = mSelectTaskMap.get(taskType);
        if (selectTask != null) {
            selectTask.cancel();
            removeSelectTask(taskType);
        }
    }

    private void putSelectTask(TaskType type, LineSelectionTask task) {
        mSelectTaskMap.put(type, task);
    }

    private void removeSelectTask(TaskType type) {
        mSelectTaskMap.remove(type);
    }


    /**
     * Gives reconnect work its own Looper thread, so posted Runnables run one at a time, in
     * posting order, off the caller's thread.
     */
    private void initReconnectThread() {
        HandlerThread reconnectThread = new HandlerThread(RECONNECT_THREAD);
        reconnectThread.start();

        mReconnectHandler = new Handler(reconnectThread.getLooper());
    }

    public void postReconnectTask(Runnable runnable) {
        if (runnable != null) {
            mReconnectHandler.post(runnable);
        }
    }

    /**
     * Request data carried through the task and handed back in its callbacks, so this class can
     * find the map entry by type and reach the user's callback.
     */
    static class UserTaskInfo {
        String inputUrl;
        TaskType type;
        SelectLineCallback callback;
        Handler handler;

        UserTaskInfo(String url, TaskType taskType, SelectLineCallback selectLineCallback, Handler handler) {
            inputUrl = url;
            type = taskType;
            callback = selectLineCallback;
            this.handler = handler;
        }
    }

}
