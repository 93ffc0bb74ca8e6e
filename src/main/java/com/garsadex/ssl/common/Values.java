package com.garsadex.ssl.common;

/**
 * The SDK's own user-facing texts in the current language (zh_CN until initStringsLanguage says
 * otherwise).
 */
public class Values {

    /**
     * Volatile so a language switch on one thread is seen by readers on others. The object is
     * always replaced whole and never changed, so read the reference once to keep all texts in one
     * language.
     */
    public static volatile Strings strings;

    static {
        // Runs before any read of strings, so strings is never null.
        initStringsLanguage("zh_CN");
    }

    private Values() {
    }

    /**
     * @param lang "en_US" for English; anything else gives Chinese
     */
    public static void initStringsLanguage(String lang) {
        // An exact, case-sensitive match. Null, "en" or "EN_US" all give Chinese.
        if ("en_US".equals(lang)) {
            strings = new Strings(
                    "The VPN is not online, the password cannot be changed",
                    "The old or new password is empty",
                    "The new password is the same as the old one",
                    "Ticket authentication failed",
                    "Forced password change failed");
        } else {
            strings = new Strings(
                    "VPN未在线，无法修改密码",
                    "旧密码或新密码为空",
                    "新密码不能与旧密码相同",
                    "票据认证失败",
                    "强制修改密码失败");
        }
    }

    /**
     * One language's texts.
     */
    public static class Strings {
        public final String CHANGE_PASSWORD_ILLEGAL;
        public final String CHANGE_PASSWORD_VALUE_EMPTY;
        public final String CHANGE_PASSWORD_NEW_PASSWORD_SAME_AS_OLD;
        /** Part of the engine's error text when a ticket is refused. */
        public final String AUTH_TICKET_FAILED;
        /** Part of the engine's error text when a forced password renewal is refused. */
        public final String FORCE_CHANGE_PASSWORD_ERROR;

        Strings(String changePasswordIllegal, String changePasswordValueEmpty,
                String changePasswordNewPasswordSameAsOld, String authTicketFailed,
                String forceChangePasswordError) {
            CHANGE_PASSWORD_ILLEGAL = changePasswordIllegal;
            CHANGE_PASSWORD_VALUE_EMPTY = changePasswordValueEmpty;
            CHANGE_PASSWORD_NEW_PASSWORD_SAME_AS_OLD = changePasswordNewPasswordSameAsOld;
            AUTH_TICKET_FAILED = authTicketFailed;
            FORCE_CHANGE_PASSWORD_ERROR = forceChangePasswordError;
        }
    }
}
