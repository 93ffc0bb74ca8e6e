package com.garsadex.ssl;

/**
 * Password renewal step (auth types 18 and 20).
 */
public class ChangePswMessage extends BaseMessage {

    /**
     * The password policy the new password must meet.
     */
    public String policyMsg;
}
