package com.garsadex.ssl.common;

import com.garsadex.bugreport.logger.Log;

/**
 * Types for reporting the progress of the SDK's background tasks (not android.os.AsyncTask).
 */
public class AsyncTask {

    /**
     * This class only holds the nested types and is never instantiated.
     */
    private AsyncTask() {
    }

    /**
     * The outcome of a task.
     */
    public static class AsyncResult {
    }

    public enum AsyncTaskState {
        TASK_PRE_EXECUTED,
        TASK_STARTED,
        TASK_FINISHED
    }

    public enum AsyncTaskType {
        TYPE_LOGOUT
    }

    /**
     * Receives a task's progress. The methods only log; subclasses override what they need.
     */
    public static class AsyncTaskCallback {

        private static final String TAG = "AsyncTaskCallback";

        public void onTaskStart(AsyncTaskType type) {
            // The enum name appears in the text, for example "task start: TYPE_LOGOUT".
            Log.debug(TAG, "task start: " + type);
        }

        /**
         * Called on the task's background thread.
         */
        public void onTaskRunning(AsyncTaskType type) {
            Log.debug(TAG, "task running: " + type);
        }

        public void onTaskFinish(AsyncTaskType type, AsyncResult result) {
            // Only the type is logged. The result is not.
            Log.debug(TAG, "task finish: " + type);
        }

        public void onTaskCancel(AsyncTaskType type) {
            Log.debug(TAG, "task cancel: " + type);
        }
    }
}
