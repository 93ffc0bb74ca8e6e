package com.garsadex.ssl.service.line;

/**
 * Result of a line selection task. Called on the task's thread, or on its Handler if one was given.
 */
public interface SelectLineCallback {
    /**
     * Runs on the task's thread unless a Handler was given, so blocking here blocks that thread.
     */
    void onSelectLineSuccess(LineResult lineResult, boolean lineChanged);

    /**
     * @param errorCode one of LineSelectionTask.ErrorCode (0, -1..-6)
     */
    void onSelectLineFailed(int errorCode);
}
