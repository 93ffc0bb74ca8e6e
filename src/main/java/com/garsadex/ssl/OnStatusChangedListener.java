package com.garsadex.ssl;

/**
 * VPN status changes, called on the main thread.
 */
public interface OnStatusChangedListener {

    /**
     * StatusChangeManager calls listeners in the order they were added.
     */
    void onStatusCallback(IConstants.VPNStatus status, StatusChangedReason reason);
}
