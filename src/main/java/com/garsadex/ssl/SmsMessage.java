package com.garsadex.ssl;

/**
 * SMS step (auth type 2).
 */
public class SmsMessage extends BaseMessage {

    /**
     * The phone number taken from the gateway's reply for the SMS step.
     */
    public String phoneNum;

    /**
     * Seconds before a new code can be requested.
     */
    public int countDown;
}
