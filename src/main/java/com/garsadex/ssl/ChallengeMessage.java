package com.garsadex.ssl;

/**
 * Radius challenge step (auth type 6).
 */
public class ChallengeMessage extends BaseMessage {

    /**
     * The gateway's challenge text, which the user answers through auth type 6.
     */
    public String challengeMsg;
}
