package com.garsadex.ssl;

/**
 * Base of the extra data handed to LoginResultListener.onLoginProcess.
 */
public class BaseMessage {
}
