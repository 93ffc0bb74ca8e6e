/*
 * Maps each ErrorCode constant to a fixed Chinese, user-facing description through a single static
 * switch. A generic "unknown error" text is the fallback. The lookup keeps no state and needs no
 * call order, so any thread can call it at any time.
 */
package com.garsadex.ssl.common;

/**
 * Holds only a static lookup. There is no instance state, so nothing here needs constructing or
 * sharing.
 */
public class SFError {

    /**
     * Starts from the fallback text and overwrites it only when the switch matches a listed
     * constant. Any enum constant missing from the cases therefore returns the "unknown error"
     * text rather than failing. A null code is different: switching on a null enum reference
     * throws NullPointerException before any case is checked.
     */
    public static String getErrorDesc(ErrorCode code) {
        // Fallback meaning "unknown error". It is returned unchanged when no case below matches.
        String error = "未知错误";
        // There is no default branch. Each break is what keeps a matched message: without it,
        // execution would fall into the next case and replace the text with that case's message.
        switch (code) {
            // These first cases cover server-side policy refusals: busy server, disallowed time
            // window, disabled auth type, user mismatch between chained authentications,
            // unsupported auth combination, and licence or group online limits.
            case SF_ERROR_SERVER_BUSY :
                error =  "操作失败，可能服务器太忙";
                break;
            case SF_ERROR_TIME_DENY :
                error =  "非允许时间段，禁止登录";
                break;
            case SF_ERROR_AUTH_TYPE_DISABLE :
                error =  "未启用此认证，访问被拒绝";
                break;
            case SF_ERROR_NOT_SAME_USER :
                error =  "登录失败，前一认证与当前认证非同一用户";
                break;
            case SF_ERROR_AUTH_COMBINATION_INVALID :
                error =  "不支持此种认证组合方式";
                break;
            case SF_ERROR_LICENSED_USER_LIMIT :
                error =  "系统已到达最大授权用户限制";
                break;
            case SF_ERROR_GROUP_USER_LIMIT :
                error =  "您所在用户组已达到最大在线用户限制";
                break;
            // Lockout codes distinguish an account lock from an IP lock. The two "need word
            // verification" codes say that a graphical captcha is now required, rather than
            // refusing outright.
            case SF_ERROR_ACCOUNT_LOCKED :
                error =  "用户尝试暴破登录，已被系统锁定";
                break;
            case SF_ERROR_IP_LOCKED :
                error =  "ip地址尝试暴破登录，已被系统锁定";
                break;
            case SF_ERROR_IP_NEED_WORD_VERIFICATION :
                error =  "ip地址尝试暴破登录，启用图形校验码";
                break;
            case SF_ERROR_PASSWOR_INVALID :
                error =  "用户名或者密码错误";
                break;
            case SF_ERROR_USER_EXPIRE :
                error =  "用户已过期";
                break;
            case SF_ERROR_USER_DISABLE :
                error =  "用户被禁用";
                break;
            case SF_ERROR_USER_TIMEOUT :
                error =  "用户已超时或注销";
                break;
            // The message covers both a wrong captcha and an expired one, so the UI cannot tell
            // the two apart from this text.
            case SF_ERROR_CHARACTERS_INCORRECT :
                error =  "校验码错误或校验码已过期";
                break;
            case SF_ERROR_USER_NEED_WORD_VERIFICATION :
                error =  "用户名或密码错误，启用图形校验码";
                break;
            // Certificate failures, from an invalid or disabled certificate to revocation,
            // encoding, signature, not-yet-valid and expired states. The encoding case tells the
            // user to contact an administrator.
            case SF_ERROR_CERTIFICATE_INVALID :
                error =  "证书不合法";
                break;
            case SF_ERROR_CERTIFICATE_AUTH_DISABLE :
                error =  "证书认证被禁用";
                break;
            case SF_ERROR_CERTIFICATE_REVOKED :
                error =  "证书已经被撤消";
                break;
            case SF_ERROR_CERTIFICATE_CODE_ERR :
                error =  "证书编码设置有误，请联系管理员";
                break;
            case SF_ERROR_CERTIFICATE_SIGN_INVALID :
                error =  "证书签名无效";
                break;
            case SF_ERROR_CERTIFICATE_NOT_EFFECT :
                error =  "证书还未生效";
                break;
            case SF_ERROR_CERTIFICATE_EXPIRE :
                error =  "证书已经过期";
                break;
            // The challenge failure is generic. The timeout message names RADIUS specifically.
            case SF_ERROR_CHALLENGE_FAILED :
                error =  "挑战认证失败";
                break;
            case SF_ERROR_CHALLENGE_TIMEOUT :
                error =  "radius挑战超时";
                break;
            // SMS verification errors separate a send failure, a wrong code, a missing phone
            // number on the account, and a submitted number that does not match.
            case SF_ERROR_SEND_SMS_MESSAGE :
                error =  "发送短信失败";
                break;
            case SF_ERROR_SMS_PASSWORD_INVALID :
                error =  "短信验证码错误";
                break;
            case SF_ERROR_NOT_SET_PHONE_NUMBER :
                error =  "用户未设置手机号码，无法进行短信认证";
                break;
            case SF_ERROR_PHONE_NUMBER_INCORRECT :
                error =  "提交的手机号码错误，无法进行短信认证";
                break;
            // EMM licensing outcomes: authorisation refused, device count at its maximum, or
            // authorisation frozen.
            case SF_ERROR_EMM_NOT_AUTHORZATION :
                error =  "EMM授权不通过，请联系管理员更新授权";
                break;
            case SF_ERROR_EMM_DEVICE_LIMIT :
                error =  "EMM授权达到最大数";
                break;
            case SF_ERROR_EMM_DEVICE_FROZEN:
                error = "EMM授权被冻结";
                break;
            case SF_ERROR_TOKEN_PASSWORD_INCORRECT :
                error =  "动态令牌密码错误";
                break;
            // The hardware-ID (HID) cases separate a verification failure, pending administrator
            // approval, invalid input, per-user, per-group and licence limits, and an update
            // failure. HID_INVALID also mentions a user timeout in its text.
            case SF_ERROR_HID_VERIFY_FAILED :
                error =  "硬件特征码验证失败";
                break;
            case SF_ERROR_HID_EXIST_NOTPASSED :
                error =  "存在未审批的硬件特征码,等待管理员审批";
                break;
            case SF_ERROR_HID_INVALID :
                error =  "用户超时或硬件特征码无效输入";
                break;
            case SF_ERROR_HID_LIMIT :
                error =  "硬件特征数达到最大值";
                break;
            case SF_ERROR_HID_UPDATE_FAILED :
                error =  "更新硬件特征码失败";
                break;
            case SF_ERROR_HID_GROUP_LIMIT :
                error =  "硬件特征码达到组用户最大限制";
                break;
            case SF_ERROR_HID_SN_LIMIT :
                error =  "硬件特征码达到授权限制";
                break;
            case SF_ERROR_HID_FAILED :
                error =  "当前终端未经过硬件特征码验证，请等待管理员审批";
                break;
            // Network and addressing errors before login. URL_INVALID's message says that the VPN
            // address is empty, while ADDRESS_FORMAT covers a malformed one.
            case SF_ERROR_NO_EXTERNAL_SERVER :
                error =  "没有对应的外部认证服务器，认证失败";
                break;
            case SF_ERROR_CONNECT_VPN_FAILED :
                error =  "连接VPN服务器错误，请检查网络";
                break;
            case SF_ERROR_URL_INVALID :
                error =  "VPN地址为空";
                break;
            case SF_ERROR_ADDRESS_FORMAT :
                error =  "VPN地址格式有误";
                break;
            case SF_ERROR_DOMAN_RESOLVE_FAILED :
                error =  "域名解析失败";
                break;
            case SF_ERROR_CRACKED_PHONE :
                error =  "越狱手机禁止登录";
                break;
            // From here most cases describe client-side conditions: empty or mismatched auth
            // parameters, missing certificates, an unavailable ticket login, request building,
            // session and initialisation failures.
            case SF_ERROR_AUTH_PARAM_EMPTY :
                error =  "认证参数为空";
                break;
            case SF_ERROR_AUTH_TYPE_INVALID :
                error =  "用的方法与当前认证方式不一致";
                break;
            case SF_ERROR_CERTIFICATE_NOT_EXIST :
                error =  "证书不存在";
                break;
            case SF_ERROR_CERTIFICATE_TYPE_ERROR :
                error =  "证书类型获取失败";
                break;
            case SF_ERROR_TICKET_AUTH_DISABLE :
                error =  "免密认证不可用";
                break;
            case SF_ERROR_AUTH_TYPE_UNSPPORT :
                error =  "不支持此认证类型";
                break;
            case SF_ERROR_BUILD_REQUEST :
                error =  "请求参数错误";
                break;
            case SF_ERROR_SESSION_INVALID :
                error =  "session无效";
                break;
            case SF_ERROR_AUTH_INIT_ERROR :
                error =  "VPN初始化失败";
                break;
            case SF_ERROR_START_L3VPN_FAILED :
                error =  "启动L3VPN失败";
                break;
            case SF_ERROR_STATUS_ERROR :
                error =  "登录VPN状态错误，注销后再进行登录";
                break;
            case SF_ERROR_HID_GET_ERROR :
                error =  "读取硬件特征码失败";
                break;
            // Password-change outcomes. CHPWD_TIMEOUT's text only says "user timed out", unlike
            // USER_TIMEOUT above, which also mentions logout.
            case SF_ERROR_CHPWD_TIMEOUT :
                error =  "用户超时";
                break;
            case SF_ERROR_CHPWD_FAILED :
                error =  "修改密码请求错误";
                break;
            case SF_ERROR_NEW_PASSWORD_SAME_AS_OLD :
                error =  "新密码与原密码不能相同";
                break;
            case SF_ERROR_CHPWD_NO_PERMISSION :
                error =  "不属于本地密码认证用户";
                break;
            case SF_ERROR_CHPWD_GETINFO_FAIL :
                error =  "获取用户信息失败";
                break;
            case SF_ERROR_CHPWD_WRONG_PWD :
                error =  "密码输入错误";
                break;
            case SF_ERROR_CHPWD_SAFE_POLICY :
                error =  "不符合密码策略";
                break;
            // Runtime state errors after or during login: not logged in, forwarding thread start,
            // line selection, unavailable network and low memory.
            case SF_ERROR_VPN_NOT_LOGIN :
                error =  "VPN未登录";
                break;
            case SF_ERROR_FORWARD_FAILED :
                error =  "转发线程启动失败";
                break;
            case SF_ERROR_SELECT_LINE_FAILED :
                error =  "VPN选路失败";
                break;
            case SF_ERROR_NET_INVALID :
                error =  "当前网络不可用";
                break;
            case SF_ERROR_OUT_OF_MEMORY:
                error = "内存不足";
                break;
        }
        // Either a matched description or the fallback; the result is never null.
        return error;
    }
}
