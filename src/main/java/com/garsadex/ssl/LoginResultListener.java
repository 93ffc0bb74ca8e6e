package com.garsadex.ssl;

import com.garsadex.ssl.common.ErrorCode;

/**
 * Login result, called on the main thread at most once per login attempt.
 */
public interface LoginResultListener {

    /**
     * No further result follows for the same attempt.
     */
    void onLoginSuccess();

    /**
     * @param code null when the engine's error number is not a known ErrorCode
     */
    void onLoginFailed(ErrorCode code, String msg);

    /**
     * @param nextAuthType the auth type the gateway asks for next
     * @param msg          SmsMessage (2), ChallengeMessage (6), ChangePswMessage (18, 20), else null
     */
    void onLoginProcess(int nextAuthType, BaseMessage msg);
}
