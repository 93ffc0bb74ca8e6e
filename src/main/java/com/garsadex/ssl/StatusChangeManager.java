/*
 * Holds one process-wide list of status listeners and calls each in turn, on the caller's thread,
 * with a status and reason. The copy-on-write list lets listeners be added or removed while a
 * notification runs, even from inside a callback; that pass still sees the list as it was when it
 * began.
 */
package com.garsadex.ssl;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the status listeners and notifies them. A listener added twice is kept once.
 */
public class StatusChangeManager {

    private static final StatusChangeManager INSTANCE = new StatusChangeManager();

    private final CopyOnWriteArrayList<OnStatusChangedListener> mListeners = new CopyOnWriteArrayList<>();

    private StatusChangeManager() {
    }

    public static StatusChangeManager getInstance() {
        return INSTANCE;
    }

    public void addStatusChangedListener(OnStatusChangedListener listener) {
        // Presence is tested with equals, so an equal listener is not added again.
        mListeners.addIfAbsent(listener);
    }

    public void removeStatusChangedListener(OnStatusChangedListener listener) {
        mListeners.remove(listener);
    }

    public void clearStatusChangedListener() {
        mListeners.clear();
    }

    public void notifyStatusListener(IConstants.VPNStatus status, StatusChangedReason reason) {
        for (OnStatusChangedListener listener : mListeners) {
            listener.onStatusCallback(status, reason);
        }
    }
}
