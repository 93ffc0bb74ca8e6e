package com.garsadex.ssl;

import com.garsadex.ssl.common.ReasonCode;

/**
 * Why the VPN status changed.
 */
public class StatusChangedReason {

    public ReasonCode reasonCode;

    /**
     * The description that goes with reasonCode.
     */
    public String reasonDes;
}
