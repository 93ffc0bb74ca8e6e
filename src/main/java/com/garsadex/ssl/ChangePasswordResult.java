package com.garsadex.ssl;

/**
 * Result of GarsadexAuthManager.changePassword.
 */
public class ChangePasswordResult {

    /**
     * Starts true. changePassword sets it from the reply's ErrorCode, or to false when the request
     * fails.
     */
    public boolean isSuccess = true;

    /**
     * Why the change failed; null on success.
     */
    public String resultStr;
}
