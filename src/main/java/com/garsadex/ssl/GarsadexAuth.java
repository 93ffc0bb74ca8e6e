/*
 * Drives a gateway login as one shared state machine: vpnInit builds the gateway URL and queues a
 * fetch of the login-auth config, then each vpnLogin builds one auth step from the strings set
 * with setLoginParam and posts it. All network work queued here runs in order on one background
 * thread, and every outcome reaches the IVpnDelegate as vpnCallback(type, id) through a post to
 * the main looper. The session id, gateway URL, fetched results and online status live in
 * GarsadexAuthForward, while the details of the last reply and the last error stay here in
 * volatile fields that the getters read. init sets the delegate, so it must come before any call
 * that reports back.
 */
package com.garsadex.ssl;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.ErrorCode;
import com.garsadex.ssl.common.SFError;
import com.garsadex.ssl.common.Values;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.l3vpn.service.IPRcManager;
import com.garsadex.ssl.l3vpn.service.L3vpnController;
import com.garsadex.ssl.l3vpn.service.LogoutTaskState;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The login engine: talks to the gateway through HttpConnect off the main thread and reports every
 * step to its IVpnDelegate on the main thread. The session it opens is kept in
 * GarsadexAuthForward, which the L3VPN side reads.
 */
public class GarsadexAuth {
    private static final String TAG = "GarsadexAuth";
    /**
     * Section ids given to SystemConfiguration: 1 holds the last auth or password reply, 2 the
     * login-auth config.
     */
    private static final int SECTION_REPLY = 1;
    private static final int SECTION_LOGIN_AUTH = 2;
    /**
     * In this mode no L3VPN tunnel is started after login, and logout runs here instead of through
     * the controller.
     */
    private static final int VPN_MODE_EASYAPP = 1;
    /**
     * Callback id sent with type 2 once the gateway asks for no further step, and with type 3
     * after an EASYAPP logout.
     */
    private static final int AUTH_DONE = 17;
    /**
     * Ticket and forced-renewal steps are the two types whose failure text gets a fixed prefix in
     * errorText.
     */
    private static final int AUTH_TICKET = 2048;
    private static final int AUTH_RENEW_FORCED = 18;

    private static final GarsadexAuth INSTANCE = new GarsadexAuth();

    /**
     * A single worker runs tasks in the order they were queued, so a step posted after vpnInit
     * runs only after the config fetch has finished.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * A concurrent map because setLoginParam runs on the caller's thread while the worker reads
     * the same keys.
     */
    private final Map<String, String> mLoginParams = new ConcurrentHashMap<String, String>();
    private final GarsadexAuthForward mForward = GarsadexAuthForward.getInstance();

    private IVpnDelegate mDelegate;
    private int mVpnMode = VPN_MODE_EASYAPP;
    /**
     * Written by the worker and read by the getters on any thread, hence volatile.
     */
    private volatile int mErrorCode;
    private volatile String mError;
    /**
     * These start as empty strings (count down "0"), so their getters never return null.
     */
    private volatile String mPhoneNum = "";
    private volatile String mCountDown = "0";
    private volatile String mChallenge = "";
    private volatile String mPasswordPolicy = "";

    private GarsadexAuth() {
    }

    public static GarsadexAuth getInstance() {
        return INSTANCE;
    }

    public void init(Application application, Activity activity, IVpnDelegate delegate, int vpnMode)
            throws SFException {
        // The application is only checked for null; nothing else here uses it.
        if (application == null || activity == null || delegate == null) {
            throw new SFException("init params should not be null.");
        }
        mDelegate = delegate;
        mVpnMode = vpnMode;
        mForward.setDelegate(delegate);
        // This handler runs on the main looper, so it calls the delegate directly instead of going
        // through callback.
        L3vpnController.getInstance().register(activity, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2: // FINISH: arg1 is the callback type, arg2 its id
                        mDelegate.vpnCallback(msg.arg1, msg.arg2);
                        break;
                    case 6: // L3VPN_RELOGIN: unless auto login is off, the same login runs again
                        // -5 reaches the delegate before any new config fetch is queued.
                        mDelegate.vpnCallback(-5, 0);
                        // parseBoolean gives false for a missing key, so relogin is on unless the
                        // key is set to "true" (case ignored).
                        if (!Boolean.parseBoolean(mLoginParams.get("GarsadexSdk.AutoLogin.Off.Key"))) {
                            fetchLoginAuth();
                        }
                        break;
                    case 8: // L3VPN_VPN_STATUS: arg2 is a ReasonCode
                        mDelegate.statusChangedCallback(msg.arg2);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * A null value removes the key, which ConcurrentHashMap needs since it rejects nulls;
     * buildStep then leaves that form field out.
     */
    public void setLoginParam(String key, String value) {
        if (value == null) {
            mLoginParams.remove(key);
        } else {
            mLoginParams.put(key, value);
        }
    }

    /** Points the engine at the gateway and starts a login there. */
    public boolean vpnInit(long ip, int port) {
        // Only the scheme of the configured global host is used, with host and port taken from the
        // arguments; any failure there (no value, a non-string, a malformed URL) falls back to
        // https.
        String scheme = "https";
        try {
            scheme = new URL((String) SettingManager.getInstance().getGlobalValue("global_host")).getProtocol();
        } catch (Exception e) {
            Log.info(TAG, "no scheme for the gateway, https is used");
        }
        final String gatewayUrl = scheme + "://" + IPRcManager.makeIpStr(ip) + ":" + port;
        mForward.setGatewayUrl(gatewayUrl);
        fetchLoginAuth();
        // Always true: success or failure arrives later through vpnCallback.
        return true;
    }

    /** Fetches the login-auth config, which starts a login: vpnCallback(1) or (-2). */
    private void fetchLoginAuth() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The config must parse into section 2 before its TwfID becomes the session
                    // id; a parse failure is reported as init error and an I/O failure as connect
                    // failure, both as type -2.
                    String conf = request("/por/login_auth.csp", null, "GET");
                    if (!SystemConfiguration.getInstance().parse(SECTION_LOGIN_AUTH, conf)) {
                        fail(-2, 0, ErrorCode.SF_ERROR_AUTH_INIT_ERROR, null);
                        return;
                    }
                    mForward.putResult("result.loginAuth.key", conf);
                    mForward.nSetTwfid((String) SystemConfiguration.getInstance().get(SECTION_LOGIN_AUTH, "TwfID"));
                    // Type 1 is posted only after the TwfID is stored, so the first step is sent
                    // with that cookie.
                    callback(1, 0);
                } catch (IOException e) {
                    Log.error(TAG, "vpn init failed", e);
                    fail(-2, 0, ErrorCode.SF_ERROR_CONNECT_VPN_FAILED, null);
                }
            }
        });
    }

    /** Posts one auth step; false when the step can't even be built. */
    public boolean vpnLogin(final int authType) {
        // The form is built on the caller's thread, so a certificate step that can't be signed
        // returns false with the error already set and no callback.
        final Map<String, String> form = new HashMap<String, String>();
        if (!buildStep(authType, form)) {
            return false;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A refusal becomes type -1 carrying the gateway's ErrorCode, mapped by
                    // codeOf, and its Message, prefixed by errorText for ticket and forced-renewal
                    // steps.
                    if (!postStep(form)) {
                        fail(-1, authType, codeOf(reply("ErrorCode")), errorText(authType, reply("Message")));
                        return;
                    }
                    // Zero or more names the next step, e.g. 2 after a password step gives (2, 2),
                    // the SMS step; a negative value means login is complete.
                    int next = Integer.parseInt(reply("NextAuth"));
                    if (next >= 0) {
                        callback(2, next);
                        return;
                    }
                    // Config and resource list are stored before the status turns online and
                    // before (2, 17) is posted; an I/O failure here is reported as type -1.
                    fetchResults();
                    mForward.setL3vpnLocalStatus(GarsadexAuthForward.STATUS_ONLINE);
                    callback(2, AUTH_DONE);
                    // The tunnel start is posted after the success callback, so the delegate hears
                    // (2, 17) first; if the service can't be initialised it gets -3 instead.
                    if (mVpnMode != VPN_MODE_EASYAPP) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                L3vpnController controller = L3vpnController.getInstance();
                                if (!controller.initL3VPNService()) {
                                    mDelegate.vpnCallback(-3, 0);
                                    return;
                                }
                                controller.startVPNBusiness();
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.error(TAG, "auth request failed", e);
                    fail(-1, authType, ErrorCode.SF_ERROR_CONNECT_VPN_FAILED, null);
                }
            }
        });
        return true;
    }

    /**
     * Copies each step's values from the login params under the gateway's form names; an absent
     * param leaves its field out, and an unknown type sends only authType. Only type 0 can return
     * false.
     */
    private boolean buildStep(int authType, Map<String, String> form) {
        form.put("authType", String.valueOf(authType));
        switch (authType) {
            case 0:
                return signWithCertificate(form);
            case 1:
                putParam(form, "name", "NamePasswordAuth.name");
                putParam(form, "password", "NamePasswordAuth.password");
                putParam(form, "svpn_rand_code", "NamePasswordAuth.svpn_rand_code");
                break;
            case 2:
                putParam(form, "smscode", "Message.Auth.Code");
                break;
            case 6:
                putParam(form, "reply", "Challenge.Auth.Reply");
                break;
            case 7:
                putParam(form, "token", "Token.Auth.Code");
                break;
            case 11:
                putParam(form, "code", "CodeAuth.code");
                break;
            case 16:
                putParam(form, "twfid", "ZkyTwfidAuth.twfid");
                // The supplied twfid also becomes the session id before the post, so request sends
                // it as the TWFID cookie.
                mForward.nSetTwfid(mLoginParams.get("ZkyTwfidAuth.twfid"));
                break;
            case 20:
                // Type 20 sends the current password as oldpassword; type 18 sends only the new
                // one.
                putParam(form, "oldpassword", "NamePasswordAuth.password");
                putParam(form, "newpassword", "NamePasswordAuth.password.new");
                break;
            case AUTH_RENEW_FORCED:
                putParam(form, "newpassword", "NamePasswordAuth.password.new");
                break;
            case AUTH_TICKET:
                putParam(form, "ticket", "auth.ticket.key");
                break;
            default:
                break;
        }
        return true;
    }

    private void putParam(Map<String, String> form, String field, String key) {
        String value = mLoginParams.get(key);
        if (value != null) {
            form.put(field, value);
        }
    }

    /** Opens the PKCS#12 file with its password and signs the session with its key. */
    private boolean signWithCertificate(Map<String, String> form) {
        // String.valueOf turns a missing path or password into the text "null", so no
        // NullPointerException is thrown here.
        File file = new File(String.valueOf(mLoginParams.get("CertAuth.Certs.P12File")));
        if (!file.isFile()) {
            setError(ErrorCode.SF_ERROR_CERTIFICATE_NOT_EXIST, null);
            return false;
        }
        String password = String.valueOf(mLoginParams.get("CertAuth.Certs.PassWord"));
        try (InputStream in = new FileInputStream(file)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password.toCharArray());
            // The first alias holding a key is used: its certificate and a SHA256withRSA signature
            // over the current TwfID go into the form as Base64 without line breaks. A store with
            // no key entry reports invalid certificate; any exception, such as a wrong password or
            // a key that is not a private key, reports type error.
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (!store.isKeyEntry(alias)) {
                    continue;
                }
                Certificate cert = store.getCertificate(alias);
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign((PrivateKey) store.getKey(alias, password.toCharArray()));
                signature.update(mForward.nGetTwfid().getBytes("UTF-8"));
                form.put("cert", Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP));
                form.put("sign", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
                return true;
            }
            setError(ErrorCode.SF_ERROR_CERTIFICATE_INVALID, null);
        } catch (Exception e) {
            Log.error(TAG, "open certificate failed", e);
            setError(ErrorCode.SF_ERROR_CERTIFICATE_TYPE_ERROR, null);
        }
        return false;
    }

    /** Posts a step and keeps the reply's details; true when the gateway accepted it. */
    private boolean postStep(Map<String, String> form) throws IOException {
        // Every auth step, including the SMS resend, goes through here; a reply that does not
        // parse is thrown as IOException, so callers report it as a connection failure.
        String answer = request("/por/login.csp", form, "POST");
        if (!SystemConfiguration.getInstance().parse(SECTION_REPLY, answer)) {
            throw new IOException("bad auth reply");
        }
        // A non-empty TwfID replaces the session id, and later requests send it as the cookie.
        String twfid = reply("TwfID");
        if (!twfid.isEmpty()) {
            mForward.nSetTwfid(twfid);
        }
        // a reply keeps the details of the step it answers; a refusal leaves them as they were
        if (!reply("Phone").isEmpty()) {
            // Phone and CountDown are stored together; CountDown is taken even when empty, as long
            // as a phone was sent.
            mPhoneNum = reply("Phone");
            mCountDown = reply("CountDown");
        }
        if (!reply("Challenge").isEmpty()) {
            mChallenge = reply("Challenge");
        }
        if (!reply("PasswordPolicy").isEmpty()) {
            mPasswordPolicy = reply("PasswordPolicy");
        }
        // The ticket and its enable flag are handed on as results to GarsadexAuthForward.
        if (!reply("Ticket").isEmpty()) {
            mForward.putResult("auth.ticket.key", reply("Ticket"));
            mForward.putResult("auth.ticketEnable.key", reply("TicketEnable"));
        }
        // Only an ErrorCode of exactly "0" counts as accepted; a missing code reads as "" and is a
        // refusal.
        return "0".equals(reply("ErrorCode"));
    }

    /**
     * The two GETs run in turn; if the second fails, the first result is already stored.
     */
    private void fetchResults() throws IOException {
        mForward.putResult("result.conf.key", request("/por/conf.csp", null, "GET"));
        mForward.putResult("result.rclist.key", request("/por/rclist.csp", null, "GET"));
    }

    /**
     * A missing or non-string value becomes "", so callers can test isEmpty or equals without null
     * checks.
     */
    private String reply(String key) {
        Object value = SystemConfiguration.getInstance().get(SECTION_REPLY, key, "");
        return value instanceof String ? (String) value : "";
    }

    /**
     * The timeout comes from Auth.Connect.timeout, "30" when unset; the TWFID cookie is sent only
     * once a session id is known.
     */
    private String request(String path, Map<String, String> params, String method) throws IOException {
        String gatewayUrl = mForward.getGatewayUrl();
        HttpConnect conn = new HttpConnect();
        conn.setTimeout(Integer.parseInt(mLoginParams.getOrDefault("Auth.Connect.timeout", "30")));
        if (!mForward.nGetTwfid().isEmpty()) {
            conn.setCookie(gatewayUrl, "TWFID", mForward.nGetTwfid());
        }
        return conn.requestStringWithURL(gatewayUrl + path, params, method, null, 0);
    }

    /**
     * Matches the reply's text against each code's value printed as a string; empty or unknown
     * text gives SF_ERROR_OTHER_ERROR.
     */
    private static ErrorCode codeOf(String value) {
        for (ErrorCode code : ErrorCode.values()) {
            if (String.valueOf(code.value).equals(value)) {
                return code;
            }
        }
        return ErrorCode.SF_ERROR_OTHER_ERROR;
    }

    /**
     * Example: a refused ticket step with Message m yields AUTH_TICKET_FAILED + ": " + m; other
     * types except forced renewal pass m unchanged.
     */
    private String errorText(int authType, String message) {
        if (authType == AUTH_TICKET) {
            return Values.strings.AUTH_TICKET_FAILED + ": " + message;
        }
        if (authType == AUTH_RENEW_FORCED) {
            return Values.strings.FORCE_CHANGE_PASSWORD_ERROR + ": " + message;
        }
        return message;
    }

    /**
     * A null text falls back to SFError's description of the code.
     */
    private void setError(ErrorCode code, String text) {
        mErrorCode = code.value;
        mError = text == null ? SFError.getErrorDesc(code) : text;
    }

    /**
     * The error is stored before the callback is posted, so a delegate reading vpnGetErrorCode
     * inside vpnCallback sees this failure.
     */
    private void fail(int type, int id, ErrorCode code, String text) {
        setError(code, text);
        callback(type, id);
    }

    /**
     * Worker results reach the delegate only through this post, which keeps callbacks on the main
     * thread and in posting order.
     */
    private void callback(final int type, final int id) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mDelegate.vpnCallback(type, id);
            }
        });
    }

    /**
     * Only request code 1 is handled: OK starts the tunnel, anything else gets -3; other request
     * codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            L3vpnController.getInstance().startVPNBusiness();
        } else if (requestCode == 1) {
            Log.warn(TAG, "vpn permission refused");
            mDelegate.vpnCallback(-3, 0);
        }
    }

    /**
     * Runs on the calling thread and waits for the gateway, unlike vpnLogin; 0 means the resend
     * was accepted, -1 a refusal or I/O failure. Going through postStep, a new Phone and CountDown
     * replace the stored ones.
     */
    public int vpnRegetSmsCodeBlock() {
        Map<String, String> form = new HashMap<String, String>();
        form.put("authType", "2");
        form.put("resend", "1");
        try {
            return postStep(form) ? 0 : -1;
        } catch (IOException e) {
            Log.error(TAG, "reget sms code failed", e);
            return -1;
        }
    }

    /** Fetches a new picture code; it reaches the delegate through vpnRndCodeCallback. */
    public int vpnGetRndCode() {
        // An empty gateway URL returns -1 at once; otherwise 0, and a failed download is only
        // logged, so the delegate then gets no picture callback.
        if (mForward.getGatewayUrl().isEmpty()) {
            return -1;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpConnect conn = new HttpConnect();
                conn.setCookie(mForward.getGatewayUrl(), "TWFID", mForward.nGetTwfid());
                try {
                    final byte[] image = conn.requestBytesWithURL(mForward.getGatewayUrl() + "/por/rand_code.csp");
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDelegate.vpnRndCodeCallback(image);
                        }
                    });
                } catch (IOException e) {
                    Log.error(TAG, "get rand code failed", e);
                }
            }
        });
        return 0;
    }

    /**
     * Runs on the caller's thread; resultStr is "" on success, the SFError text of the gateway's
     * code on refusal, and the change-password timeout text on an I/O failure.
     */
    public ChangePasswordResult changePassword(String oldPassword, String newPassword) {
        ChangePasswordResult result = new ChangePasswordResult();
        Map<String, String> form = new HashMap<String, String>();
        form.put("oldpassword", oldPassword);
        form.put("newpassword", newPassword);
        try {
            String answer = request("/por/changepwd.csp", form, "POST");
            SystemConfiguration.getInstance().parse(SECTION_REPLY, answer);
            result.isSuccess = "0".equals(reply("ErrorCode"));
            result.resultStr = result.isSuccess ? "" : SFError.getErrorDesc(codeOf(reply("ErrorCode")));
        } catch (IOException e) {
            result.isSuccess = false;
            result.resultStr = SFError.getErrorDesc(ErrorCode.SF_ERROR_CHPWD_TIMEOUT);
        }
        return result;
    }

    public void vpnLogout() {
        // Only EASYAPP mode closes the session here, on the worker after any queued step, then
        // posts (3, 17).
        if (mVpnMode != VPN_MODE_EASYAPP) {
            // The controller's logout task ends in a logout message, which the handler hands on as
            // vpnCallback(3).
            L3vpnController.getInstance().svpnLogout(LogoutTaskState.LogoutType.USER_LOGOUT);
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mForward.nVpnLogout(false);
                callback(3, AUTH_DONE);
            }
        });
    }

    public String getTwfid() {
        return mForward.nGetTwfid();
    }

    /**
     * vpnLogin sets this status online after a full login.
     */
    public int queryVpnStatus() {
        return mForward.getL3vpnLocalStatus();
    }

    /**
     * Same value as queryVpnStatus.
     */
    public int vpnQueryStatus() {
        return queryVpnStatus();
    }

    /**
     * 0 and null before any failure; only failures call setError, so a later success leaves the
     * last error in place.
     */
    public int vpnGetErrorCode() {
        return mErrorCode;
    }

    public String vpnGeterr() {
        return mError;
    }

    /**
     * Each of these keeps the value from the last reply that carried it.
     */
    public String getPasswordPolicy() {
        return mPasswordPolicy;
    }

    public String getSmsPhoneNum() {
        return mPhoneNum;
    }

    public String getSmsCountDown() {
        return mCountDown;
    }

    public String getChallengeMessage() {
        return mChallenge;
    }
}
