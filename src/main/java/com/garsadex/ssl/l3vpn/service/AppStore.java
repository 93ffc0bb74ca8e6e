package com.garsadex.ssl.l3vpn.service;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps allowed into the tunnel (package names).
 */
public class AppStore {
    /**
     * Keeps insertion order and holds no duplicates added through addWhiteAppList.
     */
    private final List<String> mWhiteAppList = new ArrayList<String>();

    private AppStore() {
    }

    public static AppStore getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final AppStore INSTANCE = new AppStore();
    }

    /**
     * Adds the packages not yet in the list.
     */
    public synchronized void addWhiteAppList(List<String> packages) {
        // A null list adds nothing.
        if (packages == null) {
            return;
        }
        for (String pkg : packages) {
            // Duplicates within packages are dropped too. contains is linear, so each add scans
            // the whole list.
            if (!mWhiteAppList.contains(pkg)) {
                mWhiteAppList.add(pkg);
            }
        }
    }

    /**
     * @return the list itself (mutable; VpnServiceManager adds "" to an empty one in isolation mode)
     */
    public List<String> getWhiteAppList() {
        return mWhiteAppList;
    }
}
