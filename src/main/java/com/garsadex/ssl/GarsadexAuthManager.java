/*
 * Runs the VPN login flow as a process-wide singleton that sits between the app and the
 * GarsadexAuth engine. Each start…Login call checks its inputs and the network, initialises the
 * engine with this object as its delegate, stores login parameters on the engine, and starts line
 * selection. onSelectLineSuccess then posts vpnAddressInit to the main thread, and the engine
 * reports back through vpnCallback: type 1 starts authentication, and type 2 finishes the login,
 * asks for a further step, or, in tunnel mode, polls DetectTunnelOnlineTask until the tunnel
 * answers. Results reach one weakly held LoginResultListener on the main thread, at most once per
 * step, guarded by mIsCallBacked. In bypass mode most calls return at once and start calls report
 * success without contacting the engine.
 */
package com.garsadex.ssl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.EnumHelperUtil;
import com.garsadex.ssl.common.ErrorCode;
import com.garsadex.ssl.common.ReasonCode;
import com.garsadex.ssl.common.SFError;
import com.garsadex.ssl.common.Values;
import com.garsadex.ssl.common.VpnCommon;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.l3vpn.service.AppStore;
import com.garsadex.ssl.l3vpn.service.DTGarsadexTunnelSocket;
import com.garsadex.ssl.l3vpn.service.VpnStatus;
import com.garsadex.ssl.service.line.LineResult;
import com.garsadex.ssl.service.line.LineSelectionTask;
import com.garsadex.ssl.service.line.SelectLineCallback;
import com.garsadex.ssl.service.netmonitor.NetworkHelper;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands itself out under both interfaces: as the SelectLineCallback when line selection is posted,
 * and as the IVpnDelegate in GarsadexAuth.init. Results from both paths therefore return to this
 * single instance and share its fields.
 */
public class GarsadexAuthManager implements SelectLineCallback, IVpnDelegate {

    private final static String TAG = "GarsadexAuthManager";
    /**
     * Thrown as SFException text when a listener is missing. The login-listener message is also
     * thrown at the start of every login and follow-up auth call when the weak reference has been
     * cleared.
     */
    private final static String EXCEPTION_LOGIN_RESULT_LISTENER = "LoginResultListener should not be null.";
    private final static String EXCEPTION_RAND_CODE_LISTENER = "RandCodeListener should not be null.";
    private final static String EXCEPTION_STATUS_CHANGE_LISTENER = "StatusChangeListener should not be null.";


    /**
     * Created eagerly. The private constructor binds it to the GarsadexAuth singleton, so every
     * caller shares one engine and one set of login fields.
     */
    private final static GarsadexAuthManager INSTANCE = new GarsadexAuthManager();

    /**
     * A single thread, so tunnel-detection probes queued here run one after another and never
     * overlap.
     */
    public final static ExecutorService VPN_AUTH_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Used by vpnAddressInit when the URL has no explicit port, because URL.getPort returns -1 in
     * that case.
     */
    private final static int DEFAULT_PORT = 443;
    /**
     * Together with the delay below, this caps polling at 100 probe results with 100 ms between
     * them. That is about 10 seconds of waiting plus probe time before the tunnel is treated as
     * online regardless.
     */
    private static final int DETECT_TUNNEL_MAX_COUNT = 100;
    private static final int DETECT_TUNNEL_DEFAULT_DELAY_MILLIS = 100;

    /**
     * Counts probe results across one wait. It is static and is reset only when a result counts as
     * online.
     */
    private static int sDetectTunnelCount = 0;

    /**
     * Every listener callback, and vpnAddressInit, is posted through this main-looper handler.
     * Listeners therefore run on the UI thread whichever thread the engine or line selection calls
     * back on.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Weak references, so the SDK does not keep the caller's listener alive. Once it is collected,
     * start and do… calls throw, and queued results are dropped with only a warning.
     */
    private WeakReference<LoginResultListener> mLoginResultListener = null;
    private WeakReference<RandCodeListener> mRandCodeListener = null;
    private Application mApplication = null;

    private GarsadexAuth mSFAuth = null;
    /**
     * One-shot guard for a login step. The first posted success, failure or process message sets
     * it, and later ones for the same step are ignored. Each start and do… call clears it before
     * doing anything that can report.
     */
    private boolean mIsCallBacked = false;
    /**
     * Last status handed to status listeners. notifyStatusChanged and notifyTunnelStatusChanged
     * compare against it to suppress repeats. It starts offline and is static, so it is shared by
     * the whole process.
     */
    private static IConstants.VPNStatus sVpnStatus = IConstants.VPNStatus.VPNOFFLINE;
    private int mLogLevel = android.util.Log.INFO;
    /**
     * Stays COMMON until initSdkMode or enableByPassMode switches it to BYPASS.
     */
    private IConstants.SdkMode mSdkMode = IConstants.SdkMode.COMMON;
    /**
     * Full VPN URL string written by dealVPNAddress. onSelectLineSuccess uses it as the key when
     * saving the chosen line.
     */
    private String mAddress = "";
    private String mHostStr = "";
    /**
     * Code passed to doVPNAuth when the engine reports callback type 1. Each start call overwrites
     * it: password 1, certificate 0, session 16, DingTalk code 11, ticket 2048.
     */
    private int mLoginType = 17;
    /**
     * 1 or 2 after vpnModeInit. vpnCallback finishes the login straight after authentication only
     * when this is 1, and otherwise waits for the tunnel probe.
     */
    private int mVPNMode = 2;
    /**
     * Seconds. initCommonParams sends it to the engine as a decimal string.
     */
    private int mAuthConnectTimeOut = 30;
    /**
     * Last password given to startPasswordAuthLogin or doPasswordAuth. The one-argument
     * doRenewPasswordAuth rejects a new password equal to it. Other start calls leave it
     * unchanged.
     */
    private String mUserPassword = null;
    private String mDefaultLanguage = "zh_CN";
    /**
     * Only disableAutoLogin sets it, and nothing in this class sets it back to false.
     */
    private boolean mAutoLoginOff = false;

    private GarsadexAuthManager() {
        // Binds the manager to the engine singleton once. reacquireRandCode later reaches the
        // engine through the same getInstance accessor.
        mSFAuth = GarsadexAuth.getInstance();
    }


    /**
     * Get the instance of GarsadexAuthManager(Single Mode) .
     *
     * @return The instance.
     */
    public static GarsadexAuthManager getInstance() {
        return INSTANCE;
    }

    /**
     * Register the login result callback listener.
     *
     * @param listener The login result callback listener.
     * @return GarsadexAuthManager
     * @throws SFException Exception contains  error info.
     */
    public GarsadexAuthManager setLoginResultListener(LoginResultListener listener) throws SFException {
        // A null listener is rejected with an exception rather than clearing the current one.
        if (listener == null) {
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        } else {
            // Replaces any earlier listener, so only one login listener is held at a time.
            mLoginResultListener = new WeakReference<LoginResultListener>(listener);
        }

        return this;
    }

    /**
     * Register the random code callback listener
     *
     * @param randCodeListener The random code callback listener
     * @return GarsadexAuthManager
     * @throws SFException Exception contains  error info
     */
    public GarsadexAuthManager setRandCodeListener(RandCodeListener randCodeListener) throws SFException {
        if (randCodeListener == null) {
            throw new SFException(EXCEPTION_RAND_CODE_LISTENER);
        } else {
            mRandCodeListener = new WeakReference<RandCodeListener>(randCodeListener);
        }

        return this;
    }

    /**
     * Set the device language
     *
     * @param language the device language
     * @return GarsadexAuthManager
     */
    public GarsadexAuthManager setDeviceLanguage(IConstants.DeviceLanguage language) {
        // Null falls back to zh_CN with a warning. Any value other than ENGLISH also maps to
        // zh_CN.
        if (language == null) {
            Log.warn(TAG, "Language param is null.");
            mDefaultLanguage = "zh_CN";
        } else {
            switch (language) {
                case ENGLISH:
                    mDefaultLanguage = "en_US";
                    break;
                default:
                    mDefaultLanguage = "zh_CN";
                    break;
            }
        }

        // Reloads the shared string table straight away. initCommonParams sends the same code to
        // the engine and to SettingManager only at the next start call.
        Values.initStringsLanguage(mDefaultLanguage);

        return this;
    }

    /**
     * Manually set the authentication connection timeout value
     *
     * @param authConnectTimeout The timeout value, unit is second, default is 30s
     * @return GarsadexAuthManager
     */
    public GarsadexAuthManager setAuthConnectTimeOut(int authConnectTimeout) {

        // Zero or a negative value restores the 30-second default, while any positive value is
        // kept as given. For example, 0 gives 30 and 45 gives 45.
        if (authConnectTimeout <= 0) {
            mAuthConnectTimeOut = 30;
        } else {
            mAuthConnectTimeOut = authConnectTimeout;
        }

        return this;
    }

    /**
     * Set the log level
     *
     * @param level Log level
     * @return GarsadexAuthManager
     */
    public GarsadexAuthManager setLogLevel(IConstants.LogLevel level) {
        // Null and unlisted levels map to INFO. WARN, ERROR and FATAL map to WARN, ERROR and ASSERT.
        if (level == null) {
            mLogLevel = android.util.Log.INFO;
        } else {
            switch (level) {
                case WARN:
                    mLogLevel = android.util.Log.WARN;
                    break;
                case ERROR:
                    mLogLevel = android.util.Log.ERROR;
                    break;
                case FATAL:
                    mLogLevel = android.util.Log.ASSERT;
                    break;
                default:
                    mLogLevel = android.util.Log.INFO;
                    break;
            }
        }
        // Log.setLevel takes the mapped Android priority and applies it to all later Log calls.
        Log.setLevel(mLogLevel);

        return this;
    }

    /**
     * Add allowed L3VPN apps list
     *
     * @param packagesList the packages name of the apps
     * @return GarsadexAuthManager
     */
    public GarsadexAuthManager addAllowedL3VPNApps(List<String> packagesList) {
        // Delegates the package list to AppStore unchanged and returns this for chaining.
        AppStore.getInstance().addWhiteAppList(packagesList);
        return this;
    }

    /**
     * Disable auto login
     *
     * @return GarsadexAuthManager
     */
    public GarsadexAuthManager disableAutoLogin() {
        // Takes effect only from the next start call, because initCommonParams copies the flag to
        // the engine at that point.
        mAutoLoginOff = true;
        return this;
    }

    protected int getLogLevel() {
        return mLogLevel;
    }

    public String getSession() {
        String twfid = "";
        // Bypass mode has no engine session, and a null twfid is turned into "", so callers never
        // receive null.
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return "";
        }
        twfid = mSFAuth.getTwfid();
        if (twfid == null) {
            twfid = "";
        }
        return twfid;
    }

    /**
     * Switch VPN tunnel mode.
     *
     * @param vpnMode VPN tunnel mode value.
     */
    public void changeVpnMode(int vpnMode) {
        // No range check is made here. The next start call's vpnModeInit overwrites the value with
        // 1 or 2 from its VPNMode argument.
        mVPNMode = vpnMode;
    }

    /**
     * Get current VPN mode
     */
    public int getVpnMode() {
        return mVPNMode;
    }

    /**
     * Pass through onActivityResult to the SDK (must both be invoked this method and super class method if onActivityResult invoked in Activity)
     *
     * @param requestCode Request code.
     * @param resultCode  Return code.
     */
    public void onActivityResult(int requestCode, int resultCode) {
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return;
        }
        // Forwarded only outside bypass mode, so the engine sees the activity result in the same
        // modes in which it was initialised.
        mSFAuth.onActivityResult(requestCode, resultCode);
    }

    /**
     * Reacquire SMS code.
     *
     * @return SmsMessage
     */
    public SmsMessage reacquireSmsCode() {
        SmsMessage message;
        // Bypass mode returns an empty SmsMessage. Otherwise the result is null unless the
        // blocking engine call returns 0, in which case getAuthMessage(2) fills in the phone
        // number and countdown.
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            message = new SmsMessage();
        } else {
            int retCode = mSFAuth.vpnRegetSmsCodeBlock();
            message = null;
            if (0 == retCode) {
                message = (SmsMessage) getAuthMessage(2);
            }
        }
        return message;
    }

    /**
     * Reacquire random graphic code, the callback should has been register.
     */
    public void reacquireRandCode() {
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return;
        }

        // The image does not come back here: it arrives later through vpnRndCodeCallback. Only -1
        // is logged, and any other return code is ignored.
        int retCode = GarsadexAuth.getInstance().vpnGetRndCode();
        if (-1 == retCode) {
            Log.warn(TAG, "reacquire rand code fail.");
        }
    }

    /**
     * Register a status change callback listener
     *
     * @param statusChangeListener the status change callback listener
     * @return GarsadexAuthManager
     * @throws SFException exception contains  the error info
     */
    public GarsadexAuthManager addStatusChangedListener(OnStatusChangedListener statusChangeListener) throws SFException {
        // Bypass mode returns before the null check, so a null listener is accepted silently
        // there.
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return this;
        }

        if (null == statusChangeListener) {
            throw new SFException(EXCEPTION_STATUS_CHANGE_LISTENER);
        }

        StatusChangeManager.getInstance().addStatusChangedListener(statusChangeListener);
        return this;
    }

    /**
     * Unregister the status change callback listener
     *
     * @param statusChangeListener The status change callback listener
     * @return GarsadexAuthManager
     * @throws SFException Exception contains  error info
     */
    public GarsadexAuthManager removeStatusChangedListener(OnStatusChangedListener statusChangeListener)
            throws SFException {
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return this;
        }

        if (null == statusChangeListener) {
            throw new SFException(EXCEPTION_STATUS_CHANGE_LISTENER);
        }

        StatusChangeManager.getInstance().removeStatusChangedListener(statusChangeListener);
        return this;
    }

    /**
     * Remove all the status change callback listener
     *
     * @return GarsadexAuthManager
     */
    public GarsadexAuthManager clearStatusChangedListener() {
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return this;
        }

        // Removes every listener held by StatusChangeManager, including ones added by other
        // callers.
        StatusChangeManager.getInstance().clearStatusChangedListener();
        return this;
    }

    /**
     * Query the VPN status
     *
     * @return VPN status
     */
    public IConstants.VPNStatus queryStatus() {
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return IConstants.VPNStatus.VPNOFFLINE;
        }
        // Only the engine's online status counts as online, and every other value reports offline.
        return (mSFAuth.queryVpnStatus() == GarsadexAuthForward.STATUS_ONLINE) ? IConstants.VPNStatus.VPNONLINE
                : IConstants.VPNStatus.VPNOFFLINE;
    }

    /**
     * Change the password
     *
     * @param oldPassword The old password
     * @param newPassword The new password
     * @return ChangePasswordResult
     */
    public ChangePasswordResult changePassword(String oldPassword, String newPassword) {
        // Checks run in order: bypass, offline, null argument, same password. Only the last stage
        // reaches the engine, whose own result object is returned in place of this one.
        ChangePasswordResult result = new ChangePasswordResult();
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return result;
        }
        // Bypass mode returns before this line, so its result keeps the class defaults for
        // isSuccess and resultStr.
        result.isSuccess = false;
        if (queryStatus() == IConstants.VPNStatus.VPNOFFLINE) {
            result.resultStr = Values.strings.CHANGE_PASSWORD_ILLEGAL;
            return result;
        }

        if (null == oldPassword || null == newPassword) {
            result.resultStr = Values.strings.CHANGE_PASSWORD_VALUE_EMPTY;
            return result;
        }

        // Empty strings pass the null check, and two empty strings are rejected here as identical.
        if (TextUtils.equals(oldPassword, newPassword)) {
            result.resultStr = Values.strings.CHANGE_PASSWORD_NEW_PASSWORD_SAME_AS_OLD;
            return result;
        }

        return mSFAuth.changePassword(oldPassword, newPassword);
    }

    /**
     * Start the VPN by username and password
     *
     * @param application Application
     * @param context     Activity
     * @param vpnMode     VPN mode easy App mode or tunnel mode
     * @param vpnAddress  VPN address
     * @param username    Username
     * @param password    Password
     * @throws SFException Exception contains error info
     */
    public void startPasswordAuthLogin(Application application, Activity context,
                                       IConstants.VPNMode vpnMode, final URL vpnAddress, String username, String password)
            throws SFException {
        // The Throwable puts the caller's stack trace into the log, so it is clear which code
        // started the login.
        Log.info(TAG, "startPasswordAuthLogin invoked", new Throwable());
        // Cleared before any check below can fail, so that failures found in this call are
        // actually delivered.
        mIsCallBacked = false;

        // initSdkMode must run before the bypass test below. The ticket is cleared so a stored
        // ticket is not reused by a non-ticket login.
        initSdkMode(application);
        clearTicketInfo();

        // Checked even in bypass mode, because bypass reports its success through this same
        // listener. This is the only case in which the call throws; every other failure goes to
        // onLoginFailed.
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        if (mSdkMode != IConstants.SdkMode.BYPASS) {
            // A null Application, Activity, mode or URL all report the same URL-invalid error.
            if (!checkVPNInitParameters(application, context, vpnMode) || vpnAddress == null) {
                sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
                return;
            }

            if (TextUtils.isEmpty(username) || password == null) {
                sendFailedMessage(ErrorCode.SF_ERROR_PASSWOR_INVALID,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_PASSWOR_INVALID));
                return;
            }

            // Safe to dereference application here because checkVPNInitParameters has already
            // rejected null.
            if (!NetworkHelper.isNetworkConnected(application.getApplicationContext())) {
                Log.info(TAG, "Network is not enable.");
                sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
                return;
            }

            try {
                // Initialises the engine with this object as delegate and fixes mVPNMode before
                // any login parameter is set. If it fails, nothing further is stored.
                vpnModeInit(application, context, vpnMode);
            } catch (SFException e) {
                Log.error(TAG, Log.getExceptionContent(e));
                sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
                return;
            }

            // Common parameters go first, then the credentials for this login type.
            initCommonParams();

            mSFAuth.setLoginParam("NamePasswordAuth.name", username);
            mSFAuth.setLoginParam("NamePasswordAuth.password", password);

            // mLoginType is kept for the callback-type-1 step. mApplication is kept for line
            // selection and for the network checks in the do… methods.
            mLoginType = 1;
            mApplication = application;
            mUserPassword = password;

            // dealVPNAddress records mAddress before line selection starts. The outcome arrives in
            // onSelectLineSuccess or onSelectLineFailed.
            startVpnLine(dealVPNAddress(vpnAddress));
        } else {
            // Bypass mode skips all argument and network checks and posts success straight away.
            sendSuccessMessage();
        }
    }

    /**
     * Start VPN by certification and certification password.
     *
     * @param application           Application
     * @param context               Activity
     * @param vpnMode               VPN mode
     * @param vpnAddress            VPN address
     * @param certificatePath       Certification file path
     * @param certificatePassword   Certification password
     * @throws SFException Exception contains  error info
     */
    public void startCertificateAuthLogin(Application application, Activity context, IConstants.VPNMode vpnMode,
                                          final URL vpnAddress, String certificatePath, String certificatePassword) throws SFException {
        // Same flow as the password login, but it stores certificate parameters and sets login
        // type 0. mUserPassword is left untouched.
        Log.info(TAG, "startCertificateAuthLogin invoked", new Throwable());
        mIsCallBacked = false;
        initSdkMode(application);
        clearTicketInfo();
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        if (mSdkMode != IConstants.SdkMode.BYPASS) {
            if (!checkVPNInitParameters(application, context, vpnMode) || vpnAddress == null) {
                sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
                return;
            }

            // An empty path or null password reports AUTH_PARAM_EMPTY, unlike the password login's
            // own error code.
            if (TextUtils.isEmpty(certificatePath) || certificatePassword == null) {
                sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
                return;
            }

            if (!NetworkHelper.isNetworkConnected(application.getApplicationContext())) {
                Log.info(TAG, "Network is not enable.");
                sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
                return;
            }
            try {
                vpnModeInit(application, context, vpnMode);
            } catch (SFException e) {
                Log.error(TAG, Log.getExceptionContent(e));
                sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
                return;
            }

            initCommonParams();

            mSFAuth.setLoginParam("CertAuth.Certs.P12File", certificatePath);
            mSFAuth.setLoginParam("CertAuth.Certs.PassWord", certificatePassword);

            mLoginType = 0;
            mApplication = application;

            startVpnLine(dealVPNAddress(vpnAddress));
        } else {
            sendSuccessMessage();
        }
    }

    /**
     * Start VPN by session
     * @param application Application
     * @param context     Activity
     * @param vpnMode     VPN mode
     * @param vpnAddress  VPN Address
     * @param session     SessionId
     * @throws SFException Exception contains  error info
     */
    public void startSessionAuthLogin(Application application, Activity context, IConstants.VPNMode vpnMode,
                                      final URL vpnAddress, String session) throws SFException {
        // Same flow as the other start calls, with the session value as the only credential and
        // login type 16.
        mIsCallBacked = false;
        initSdkMode(application);
        clearTicketInfo();
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        if (mSdkMode != IConstants.SdkMode.BYPASS) {
            if (!checkVPNInitParameters(application, context, vpnMode) || vpnAddress == null) {
                sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
                return;
            }

            if (TextUtils.isEmpty(session)) {
                sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
                return;
            }

            if (!NetworkHelper.isNetworkConnected(application.getApplicationContext())) {
                Log.info(TAG, "Network is not enable.");
                sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
                return;
            }

            try {
                vpnModeInit(application, context, vpnMode);
            } catch (SFException e) {
                Log.error(TAG, Log.getExceptionContent(e));
                sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
                return;
            }

            initCommonParams();
            // Only the session value is set. Any name or password parameters from an earlier login
            // stay on the engine as they were.
            mSFAuth.setLoginParam("ZkyTwfidAuth.twfid", session);
            mLoginType = 16;
            mApplication = application;

            startVpnLine(dealVPNAddress(vpnAddress));
        } else {
            sendSuccessMessage();
        }
    }

    /**
     * Start ding taling code auth login
     * @param application Application
     * @param context     Activity
     * @param vpnMode     VPN Mode
     * @param vpnAddress  VPN Address
     * @param code        Ding taling code
     * @throws SFException Exception contains error info
     */
    public void startDingTalkCodeAuthLogin(Application application, Activity context, IConstants.VPNMode vpnMode,
                                           URL vpnAddress, String code) throws SFException {
        // Same flow with a single code parameter and login type 11.
        mIsCallBacked = false;
        initSdkMode(application);
        clearTicketInfo();
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        if (mSdkMode != IConstants.SdkMode.BYPASS) {


            if (!checkVPNInitParameters(application, context, vpnMode) || vpnAddress == null) {
                sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
                return;
            }

            if (TextUtils.isEmpty(code)) {
                sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
                return;
            }

            if (!NetworkHelper.isNetworkConnected(application.getApplicationContext())) {
                Log.info(TAG, "Network is not enable.");
                sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
                return;
            }

            try {
                vpnModeInit(application, context, vpnMode);
            } catch (SFException e) {
                Log.error(TAG, Log.getExceptionContent(e));
                sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
                return;
            }

            initCommonParams();
            mSFAuth.setLoginParam("CodeAuth.code", code);
            mLoginType = 11;
            mApplication = application;

            startVpnLine(dealVPNAddress(vpnAddress));
        } else {
            sendSuccessMessage();
        }
    }

    /**
     * login with ticket
     *
     * @param application Application
     * @param activity    Activity
     * @param vpnMode     vpn mode
     * @throws SFException, if LoginResultListener equals to null
     */
    public void startTicketAuthLogin(Application application, Activity activity, IConstants.VPNMode vpnMode)
            throws SFException {
        // Unlike the other start calls, this does not clear ticket info, because the stored ticket
        // is the credential being used.
        mIsCallBacked = false;
        initSdkMode(application);
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        if (mSdkMode != IConstants.SdkMode.BYPASS) {
            // TicketAuthManager is initialised before ticketAuthAvailable and the getters below
            // read from it.
            TicketAuthManager.getInstance().init(application);
            // A missing or unusable stored ticket is reported as URL-invalid, the same error as a
            // null Application or mode.
            if (!checkVPNInitParameters(application, activity, vpnMode) || !ticketAuthAvailable(application)) {
                Log.info(TAG, "ticket auth invalid");
                sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
                return;
            }

            if (!NetworkHelper.isNetworkConnected(application.getApplicationContext())) {
                Log.info(TAG, "Network is not enable.");
                sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
                return;
            }

            // init vpn service
            try {
                vpnModeInit(application, activity, vpnMode);
            } catch (SFException e) {
                Log.error(TAG, Log.getExceptionContent(e));
                // Here an engine-init failure reports AUTH_PARAM_EMPTY, whereas the other start
                // calls report AUTH_INIT_ERROR.
                sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
                return;
            }

            // start select line/login
            final String code = TicketAuthManager.getInstance().getmTicketCode();
            String address = TicketAuthManager.getInstance().getmVpnAddress();

            initCommonParams();
            mSFAuth.setLoginParam("auth.ticket.key", code);
            // Login type 2048 also tells vpnCallback which failures should clear the stored
            // ticket.
            mLoginType = 2048;
            mApplication = application;

            URL url;
            if (!address.startsWith("https://") && !address.startsWith("http://")) {
                address = String.format(Locale.getDefault(), "https://%s", address);
            }
            try {
                url = new URL(address);
            } catch (MalformedURLException mue) {
                Log.error(TAG, "vpn address invalid");
                sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
                return;
            }

            startVpnLine(dealVPNAddress(url));
        } else {
            sendSuccessMessage();
        }
    }

    /**
     * Is ticket auth available
     *
     * @param application Application
     * @return True - valid
     */
    public boolean ticketAuthAvailable(Context application) {
        // Bypass mode always reports false, even when a ticket is stored.
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return false;
        }
        return TicketAuthManager.getInstance().ticketAuthAvailable(application);
    }

    /**
     * Used by encapsulation application
     */
    public void enableByPassMode() {
        // Nothing in this class switches the mode back to COMMON once this is called.
        mSdkMode = IConstants.SdkMode.BYPASS;
    }


    /**
     * Called only by start calls, after vpnModeInit. Follow-up do… steps therefore reuse the
     * timeout, language and auto-login values sent at the start of the login.
     */
    private void initCommonParams() {
        mSFAuth.setLoginParam("Auth.Connect.timeout",
                String.valueOf(mAuthConnectTimeOut));

        mSFAuth.setLoginParam("GarsadexSdk.AutoLogin.Off.Key", String.valueOf(mAutoLoginOff));
        mSFAuth.setLoginParam("Auth.Device.language", mDefaultLanguage);

        // The same values are also stored as global settings through SettingManager.
        SettingManager.getInstance().setGlobalValue("global_auto_login_off", mAutoLoginOff);
        SettingManager.getInstance().setGlobalValue("global_language", mDefaultLanguage);
    }

    private void initSdkMode(Context context) {
        // Bypass mode, once set here or by enableByPassMode, is never switched back to common.
        if (VpnCommon.isEncapsulationApp(context)) {
            mSdkMode = IConstants.SdkMode.BYPASS;
        }
    }

    /**
     * Do input auth with random code.
     *
     * @param randcode  Random code.
     * @throws SFException Exception contains error info
     */
    public void doRandCodeAuth(String randcode) throws SFException {
        // Like each follow-up step below, this reuses the engine state from the start call: it
        // adds one login parameter and calls doVPNAuth directly, without line selection or
        // vpnInit. The network check reads mApplication, so a start call must have set it first.
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return;
        }
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        // The guard is cleared only after the listener check, so that failures found below are
        // delivered.
        mIsCallBacked = false;
        if (TextUtils.isEmpty(randcode)) {
            Log.error(TAG, "the graphic code is not set.");
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(mApplication.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }

        mSFAuth.setLoginParam("NamePasswordAuth.svpn_rand_code", randcode);

        // Type 22 is passed to vpnLogin as 1 by doVPNAuth.
        doVPNAuth(22);
    }

    /**
     * Do input authentication
     *
     * @param username Username
     * @param password User password
     * @throws SFException Exception contains error info
     */
    public void doPasswordAuth(String username, String password) throws SFException {
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return;
        }
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        mIsCallBacked = false;
        if (TextUtils.isEmpty(username) || password == null) {
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(mApplication.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }

        // Stored before the engine call, so a later one-argument renew compares against this
        // password even if this step fails.
        mUserPassword = password;

        mSFAuth.setLoginParam("NamePasswordAuth.name", username);
        mSFAuth.setLoginParam("NamePasswordAuth.password", password);

        doVPNAuth(1);
    }

    /**
     * Do certification auth by certification file path
     *
     * @param certPath Certification file path
     * @param certPwd  Certification password
     * @throws SFException Exception contains error info
     */
    public void doCertificateAuth(String certPath, String certPwd) throws SFException {
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return;
        }
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        mIsCallBacked = false;
        if (TextUtils.isEmpty(certPath) || certPwd == null) {
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(mApplication.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }

        // Replaces the certificate parameters set by any earlier step, then logs in with type 0.
        mSFAuth.setLoginParam("CertAuth.Certs.P12File", certPath);
        mSFAuth.setLoginParam("CertAuth.Certs.PassWord", certPwd);

        doVPNAuth(0);
    }

    /**
     * Do input auth with SMS code
     *
     * @param smsCode SMS code
     * @throws SFException Exception contains error info
     */
    public void doSMSAuth(String smsCode) throws SFException {
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return;
        }

        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        mIsCallBacked = false;
        if (TextUtils.isEmpty(smsCode)) {
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(mApplication.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }

        // The code is stored under the engine's message-code parameter and submitted with auth
        // type 2, the same type getAuthMessage uses to build the SMS prompt.
        mSFAuth.setLoginParam("Message.Auth.Code", smsCode);

        doVPNAuth(2);
    }

    /**
     * Do Radius auth
     *
     * @param randcode Radius auth code
     * @throws SFException Exception contains error info
     */
    public void doRadiusAuth(String randcode) throws SFException {
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return;
        }
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        mIsCallBacked = false;
        if (TextUtils.isEmpty(randcode)) {
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(mApplication.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }

        // Submitted with type 6, which getAuthMessage also uses to build the challenge message.
        mSFAuth.setLoginParam("Challenge.Auth.Reply", randcode);

        doVPNAuth(6);
    }

    /**
     * Do Token auth
     *
     * @param token Token
     * @throws SFException Exception contains error info
     */
    public void doTokenAuth(String token) throws SFException {
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return;
        }
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        mIsCallBacked = false;
        if (TextUtils.isEmpty(token)) {
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(mApplication.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }

        // Submitted with type 7. getAuthMessage has no case for 7, so a follow-up request of that
        // type carries a null message.
        mSFAuth.setLoginParam("Token.Auth.Code", token);

        doVPNAuth(7);
    }

    /**
     * Do new password auth
     *
     * @param newPassword New password
     * @throws SFException Exception contains error info
     */
    public void doRenewPasswordAuth(String newPassword) throws SFException {
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return;
        }
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        mIsCallBacked = false;
        // mUserPassword is set only by password logins. After a certificate, session, code or
        // ticket login it may be null, and this method then reports AUTH_PARAM_EMPTY.
        if (mUserPassword == null || newPassword == null) {
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        if (TextUtils.equals(mUserPassword, newPassword)) {
            sendFailedMessage(ErrorCode.SF_ERROR_NEW_PASSWORD_SAME_AS_OLD,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_NEW_PASSWORD_SAME_AS_OLD));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(mApplication.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }

        // Only the new password is sent. The current one is whatever NamePasswordAuth.password the
        // engine already holds from the earlier step.
        mSFAuth.setLoginParam("NamePasswordAuth.password.new", newPassword);

        doVPNAuth(18);
    }

    /**
     * Do new password auth
     *
     * @param oldPwd   Old password
     * @param password New password
     * @throws SFException Exception contains error info
     */
    public void doRenewPasswordAuth(String oldPwd, String password) throws SFException {
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return;
        }

        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        mIsCallBacked = false;
        if (oldPwd == null || password == null) {
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        if (TextUtils.equals(oldPwd, password)) {
            sendFailedMessage(ErrorCode.SF_ERROR_NEW_PASSWORD_SAME_AS_OLD,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_NEW_PASSWORD_SAME_AS_OLD));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(mApplication.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }

        // Overwrites the engine's stored password with oldPwd, but leaves mUserPassword as it was.
        mSFAuth.setLoginParam("NamePasswordAuth.password", oldPwd);
        mSFAuth.setLoginParam("NamePasswordAuth.password.new", password);

        doVPNAuth(20);
    }

    private boolean checkVPNInitParameters(Application application, Activity context, IConstants.VPNMode vpnMode) {
        // Only null checks are made. Every start call maps a false result here to its own
        // URL-invalid failure.
        if (application == null || context == null) {
            Log.error(TAG, "Application or context should not be null.");
            return false;
        }
        if (vpnMode == null) {
            Log.error(TAG, "VPN type is invlid.");
            return false;
        }

        return true;
    }

    private void vpnModeInit(Application application, Activity context, IConstants.VPNMode vpnMode) throws SFException {
        // Any mode other than EASYAPP, including ones added to the enum later, maps to 2.
        if (vpnMode == IConstants.VPNMode.EASYAPP) {
            mVPNMode = 1;
        } else {
            mVPNMode = 2;
        }
        // mVPNMode has to be set before this call because the engine receives it here.
        mSFAuth.init(application, context, this, mVPNMode);
    }

    /**
     * Runs on the main thread after line selection. The host is passed through VpnCommon.ipToLong,
     * so it is expected in numeric form, and the port falls back to 443. For example, an address
     * with no scheme and no port ends up with 443, while one ending in :4433 keeps 4433. A
     * successful vpnInit is followed later by engine callback type 1, which starts authentication.
     */
    private void vpnAddressInit(String address) {
        URL url;
        try {
            if (!address.startsWith("https://") && !address.startsWith("http://")) {
                address = String.format(Locale.getDefault(), "https://%s", address);
            }
            url = new URL(address);

            final String hostStr = url.getHost();
            long addr = VpnCommon.ipToLong(hostStr);
            int port = DEFAULT_PORT;
            if (url.getPort() >= 0) {
                port = url.getPort();
            }

            // Only failure is reported here. On success the flow continues through vpnCallback.
            boolean isSuccess = mSFAuth.vpnInit(addr, port);
            if (!isSuccess) {
                Log.error(TAG, "vpn init fail, error is " + mSFAuth.vpnGeterr());
                sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
            }
        } catch (MalformedURLException mue) {
            Log.error(TAG, "Malformed URL Error, ", mue);
            sendFailedMessage(ErrorCode.SF_ERROR_ADDRESS_FORMAT,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_ADDRESS_FORMAT));
        }
    }

    /**
     * Stop the VPN
     */
    public void vpnLogout() {
        // Order: the stored ticket is cleared, network monitoring stops, any pending CONNECT line
        // task is cancelled, and only then is the engine logged out. The logout status arrives
        // later as callback type 3.
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return;
        }

        clearTicketInfo();
        if (mApplication != null) {
            // The monitor is stopped only if a start call recorded an Application.
            NetworkMonitor.getInstance().stopMonitor(mApplication);
        }
        LineSelectionModel.getInstance().doCancelLineTask(LineSelectionTask.TaskType.CONNECT);

        mSFAuth.vpnLogout();
    }

    /**
     * VPN callback
     */
    @Override
    public void vpnCallback(int callbackType, int callbackId) {
        String vpnError = "";
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return;
        }

        // The engine's error code and text are read once, before the switch, and the failure cases
        // report them as they are. A null error text becomes "".
        ErrorCode errorCode = EnumHelperUtil.getByIntegerCode(ErrorCode.class, "value", mSFAuth.vpnGetErrorCode());
        vpnError = mSFAuth.vpnGeterr() == null ? "" : mSFAuth.vpnGeterr();
        switch (callbackType) {
            // Type -5 and type 5 are only logged and report nothing to the listener.
            case -5:
                Log.info(TAG, "L3VPN relogin.");
                break;
            case -3:
                Log.info(TAG, "L3VPN failed to start, error:" + vpnError);
                sendFailedMessage(ErrorCode.SF_ERROR_START_L3VPN_FAILED,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_START_L3VPN_FAILED));
                break;
            case -2:
                Log.info(TAG, "init vpn fail, error info:" + vpnError + Log.getTimestamp());
                sendFailedMessage(errorCode, vpnError);
                break;
            case -1:
                Log.info(TAG, "vpn auth fail, error info:" + vpnError);
                // A ticket login whose error text contains the ticket-failure string clears the
                // stored ticket, so it is not offered again.
                if (2048 == callbackId && vpnError.contains(Values.strings.AUTH_TICKET_FAILED)) {
                    clearTicketInfo();
                }
                if (18 == callbackId && vpnError.contains(Values.strings.FORCE_CHANGE_PASSWORD_ERROR)) {
                    // For a failed renew step (id 18) caused by a forced password change, the
                    // engine's password policy is appended after a newline to the message.
                    vpnError = Values.strings.FORCE_CHANGE_PASSWORD_ERROR + "\n" + mSFAuth.getPasswordPolicy();
                }
                sendFailedMessage(errorCode, vpnError);
                break;
            case 1:
                Log.info(TAG, "vpn init success, current vpn status is " + mSFAuth.vpnQueryStatus());

                Log.info(TAG, "VPN初始化成功,开始认证流程..." + Log.getTimestamp());
                // Engine initialisation finished, so the login type chosen by the start call is
                // submitted now.
                doVPNAuth(mLoginType);
                break;
            case 2:
                // In mode 1 the login completes here. In any other mode only a log line is
                // written, and completion waits for callback id 100 and the tunnel probe. In both
                // cases the ticket is saved persistently.
                if (17 == callbackId) {
                    Log.info(TAG, "welcome to garsadex sslvpn!");
                    if (1 == mVPNMode) {
                        notifyStatusChanged(ReasonCode.STATUS_LOGIN_SUCCESS.value(), "");
                        sendSuccessMessage();
                    } else {
                        Log.info(TAG, "VPN认证成功,开始启动L3VPN服务..." + Log.getTimestamp());
                    }

                    saveTicketInfo(true);
                } else if (100 == callbackId) {
                    Log.info(TAG, "L3VPN tunnel OK!" + Log.getTimestamp());
                    waitForDetectTunnelSuccess();
                } else {
                    // A type-22 request after a non-password login resubmits the original login
                    // type instead of asking the caller. After a password login it falls through
                    // to a process message.
                    if (22 == callbackId && 1 != mLoginType) {
                        doVPNAuth(mLoginType);
                        return;
                    }

                    Log.info(TAG, "auth success, and need next auth, next auth type is " + callbackId);
                    // getAuthMessage returns null for ids it does not handle, so onLoginProcess
                    // can receive a null message.
                    BaseMessage message = getAuthMessage(callbackId);
                    // This consumes the one-shot guard. The caller's next do… call clears it
                    // again.
                    sendProcessMessage(callbackId, message);
                }
                break;
            case 3:
                notifyStatusChanged(ReasonCode.STATUS_USER_LOGOUT.value(), "");
                break;
            case 4:
                Log.info(TAG, "vpn auth cancel.");
                // Cancellation is reported as a generic OTHER_ERROR failure.
                sendFailedMessage(ErrorCode.SF_ERROR_OTHER_ERROR,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_OTHER_ERROR));
                break;
            case 5:
                Log.info(TAG, "L3VPN startup successful.");
                break;
            default:
                break;
        }
    }

    /**
     * Starts polling the tunnel. The Handler uses the calling thread's looper, so this must run on
     * a thread that has one. The Runnable builds a new AsyncTask on each run, because an AsyncTask
     * instance can run only once, and it hands itself to the task so the task can re-post it.
     */
    private void waitForDetectTunnelSuccess() {
        // Waiting for the tunnel to go online
        final SystemConfiguration sysConfig = SystemConfiguration.getInstance();
        // The VPN domain is read once and reused for every probe in this wait.
        final String vpnHost = sysConfig.getVpnDomain();
        final Handler detectTunnelMainHandler = new Handler(Looper.myLooper());
        final Runnable detectTunnelRunnable = new Runnable() {
            @Override
            public void run() {
                DetectTunnelOnlineTask detectTask = new DetectTunnelOnlineTask(detectTunnelMainHandler, this);
                detectTask.executeOnExecutor(VPN_AUTH_TASK_EXECUTOR, vpnHost);
            }
        };
        detectTunnelMainHandler.post(detectTunnelRunnable);
    }

    /**
     * savePersistent is passed through to TicketAuthManager unchanged, and vpnCallback always
     * passes true.
     */
    private void saveTicketInfo(boolean savePersistent) {
        Log.info(TAG, "save ticket info");
        TicketAuthManager.getInstance().saveTicketInfo(savePersistent);
    }

    private void clearTicketInfo() {
        Log.info(TAG, "clear ticket info");
        TicketAuthManager.getInstance().clearTicketInfo();
    }

    /**
     * The reported status comes from queryStatus, not from reasonCode, and a call that leaves the
     * status unchanged is dropped along with its reason. For example, two calls while online
     * notify nothing the second time. The static field is updated before listeners run on the main
     * thread. A VPNINFO_ERROR reason then forces a logout.
     */
    private void notifyStatusChanged(int reasonCode, String reasonDes) {
        final IConstants.VPNStatus vpnStatus = queryStatus();
        if (vpnStatus == sVpnStatus) {
            return;
        }

        Log.debug(TAG, "sVpnStatus:" + sVpnStatus + " vpnStatus:" + vpnStatus + " current Threadid: " + android.os.Process.myTid());
        final StatusChangedReason statusChangeReason = new StatusChangedReason();
        // ReasonCode.valueOf maps the int back to its enum constant, and statusChangedCallback
        // passes the engine's raw status here.
        statusChangeReason.reasonCode = ReasonCode.valueOf(reasonCode);
        statusChangeReason.reasonDes = reasonDes;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                StatusChangeManager.getInstance().notifyStatusListener(vpnStatus, statusChangeReason);
            }
        });
        sVpnStatus = vpnStatus;

        switch (statusChangeReason.reasonCode) {
            case STATUS_VPNINFO_ERROR:
                vpnLogout();
                break;
            default:
                break;
        }
    }

    /**
     * Maps tunnel states onto VPN statuses, and ignores any other state. A change from offline
     * straight to reconnecting is suppressed, so reconnect reports need a prior online state. For
     * example, online then reconnecting then online gives two notifications, both with reason
     * STATUS_TUNNEL_RECONNECTED.
     */
    private void notifyTunnelStatusChanged(VpnStatus vpnStatus) {
        IConstants.VPNStatus tunnelStatus;

        switch (vpnStatus) {
            case VPN_STATUS_CONNECTED:
                tunnelStatus = IConstants.VPNStatus.VPNONLINE;
                break;
            case VPN_STATUS_RECONNECTING:
                tunnelStatus = IConstants.VPNStatus.VPNRECONNECTED;
                break;
            case VPN_STATUS_DISCONNECTED:
                tunnelStatus = IConstants.VPNStatus.VPNOFFLINE;
                break;
            default:
                return;
        }

        if (sVpnStatus == tunnelStatus) {
            return;
        } else if (sVpnStatus == IConstants.VPNStatus.VPNOFFLINE && tunnelStatus == IConstants.VPNStatus.VPNRECONNECTED) {
            return;
        } else {
            Log.debug(TAG, "sVpnStatus: " + sVpnStatus + " vpnStatus: " + tunnelStatus + " current Threadid: " + android.os.Process.myTid());
            sVpnStatus = tunnelStatus;
            final StatusChangedReason statusChangeReason = new StatusChangedReason();
            statusChangeReason.reasonCode = ReasonCode.STATUS_TUNNEL_RECONNECTED;
            statusChangeReason.reasonDes = "";
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    StatusChangeManager.getInstance().notifyStatusListener(tunnelStatus, statusChangeReason);
                }
            });
        }
    }

    /**
     * Builds the prompt data for a follow-up step: a password policy for 18 and 20, the phone
     * number and countdown for 2, and the challenge text for 6. Every other type returns null.
     */
    private BaseMessage getAuthMessage(int authType) {
        BaseMessage baseMessage = null;

        switch (authType) {
            case 18:
            case 20:
                ChangePswMessage changePwdMessage = new ChangePswMessage();
                changePwdMessage.policyMsg = mSFAuth.getPasswordPolicy();
                baseMessage = changePwdMessage;
                break;
            case 2:
                SmsMessage smsMessage = new SmsMessage();
                smsMessage.phoneNum = mSFAuth.getSmsPhoneNum();
                // Integer.parseInt throws NumberFormatException if the engine's countdown is null
                // or not a decimal number.
                smsMessage.countDown = Integer.parseInt(mSFAuth.getSmsCountDown());
                baseMessage = smsMessage;
                break;
            case 6:
                ChallengeMessage challengeMessage = new ChallengeMessage();
                challengeMessage.challengeMsg = mSFAuth.getChallengeMessage();
                baseMessage = challengeMessage;
                break;
            default:
                break;
        }

        return baseMessage;
    }

    /**
     * Show the random code - pick up it from callback and show.
     */
    @Override
    public void vpnRndCodeCallback(byte[] randData) {
        // Unlike the login results, the listener is called directly on the engine's callback
        // thread rather than posted to the main handler.
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return;
        }
        if (mRandCodeListener == null || mRandCodeListener.get() == null) {
            Log.warn(TAG, "RandCodeListener is null");
            return;
        }

        RandCodeListener randCodeListener = mRandCodeListener.get();
        if (randData != null) {
            // The bytes are decoded into a Drawable as they are. The name argument only labels the
            // source.
            final Drawable rdcodeDrawable = Drawable.createFromStream(new ByteArrayInputStream(randData), "rand_code");
            randCodeListener.onShowRandCode(rdcodeDrawable);
        } else {
            Log.error(TAG, "Randcode data is empty");
        }
    }

    /**
     * VPN status changed callback
     */
    public void statusChangedCallback(int status) {
        // The engine's status int is used as the reason code. The status actually reported is
        // still read from queryStatus.
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return;
        }
        notifyStatusChanged(status, "");
    }

    /**
     * Only the listed codes reach the engine. A true return means the request was accepted, and
     * the result arrives later through vpnCallback. A false return is reported as a failure at
     * once, using the engine's error code and text.
     */
    private void doVPNAuth(int authType) {
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return;
        }

        Log.info(TAG, "start certification:" + authType);

        switch (authType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 11:
            case 16:
            case 18:
            case 20:
            case 22:
            case 2048:
                // the random code step is submitted as a password login
                if (!mSFAuth.vpnLogin(authType == 22 ? 1 : authType)) {
                    Log.warn(TAG, "authentication failed.");
                    ErrorCode errorCode = EnumHelperUtil.getByIntegerCode(ErrorCode.class, "value", mSFAuth.vpnGetErrorCode());
                    sendFailedMessage(errorCode,
                            mSFAuth.vpnGeterr() == null ? "" : mSFAuth.vpnGeterr());
                }
                break;
            default:
                Log.error(TAG, "incorrect authentication type.");
                sendFailedMessage(ErrorCode.SF_ERROR_AUTH_TYPE_UNSPPORT,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_TYPE_UNSPPORT));
                break;
        }
    }

    /**
     * Needs mApplication to be set, which every start call does just before calling this. The
     * CONNECT task reports back to this object through SelectLineCallback.
     */
    private void startVpnLine(String address) {
        Log.info(TAG, "开始选路..." + Log.getTimestamp());
        LineSelectionModel model = LineSelectionModel.getInstance();
        model.init(mApplication.getApplicationContext());
        model.postLineSelectTask(address, LineSelectionTask.TaskType.CONNECT, this, null);
    }

    /**
     * Select line success callback.
     */
    @Override
    public void onSelectLineSuccess(final LineResult lineResult, boolean isLineChanged) {
        // A null result or empty selectUrl is treated as a failure even though selection itself
        // succeeded.
        if (lineResult == null || TextUtils.isEmpty(lineResult.selectUrl)) {
            Log.warn(TAG, "select line success,but the address is empty");
            sendFailedMessage(ErrorCode.SF_ERROR_SELECT_LINE_FAILED,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_SELECT_LINE_FAILED));
        } else {
            Log.info(TAG, "Select Line Success, url:" + lineResult.selectUrl);
            Log.info(TAG, "选路成功,开始初始化VPN...!" + Log.getTimestamp());

            LineSelectionModel selectLineModel = LineSelectionModel.getInstance();
            // The chosen line is saved under the full address from dealVPNAddress. The VPN starts
            // only if the save succeeds.
            boolean isSuccess = selectLineModel.saveSelectInfo(mAddress, lineResult);

            if (isSuccess) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the result's vpnAddress, not selectUrl, and runs on the main thread
                        // through mainHandler.
                        vpnAddressInit(lineResult.vpnAddress);
                    }
                });
            } else {
                Log.info(TAG, "Save select line info failed.");
                sendFailedMessage(ErrorCode.SF_ERROR_SELECT_LINE_FAILED,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_SELECT_LINE_FAILED));
            }
        }
    }

    /**
     * Select line fail callback.
     */
    @Override
    public void onSelectLineFailed(int error) {
        Log.error(TAG, "Select Line Failed:" + error);
        Log.info(TAG, "选路失败!" + Log.getTimestamp());

        // Maps line-selection error codes to SDK errors. -3 and any unlisted code give
        // SELECT_LINE_FAILED.
        switch (error) {
            case -4:
                sendFailedMessage(ErrorCode.SF_ERROR_ADDRESS_FORMAT,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_ADDRESS_FORMAT));
                break;
            case -6:
                sendFailedMessage(ErrorCode.SF_ERROR_DOMAN_RESOLVE_FAILED,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_DOMAN_RESOLVE_FAILED));
                break;
            case -1:
                sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
                break;
            case -5:
                sendFailedMessage(ErrorCode.SF_ERROR_OUT_OF_MEMORY,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_OUT_OF_MEMORY));
                break;
            case -2:
                sendFailedMessage(ErrorCode.SF_ERROR_CONNECT_VPN_FAILED,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_CONNECT_VPN_FAILED));
                break;
            case -3:
            default:
                sendFailedMessage(ErrorCode.SF_ERROR_SELECT_LINE_FAILED,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_SELECT_LINE_FAILED));
                break;
        }
    }

    String dealVPNAddress(URL vpnAddress) {
        mHostStr = vpnAddress.getHost();
        mAddress = vpnAddress.toString();

        return mAddress;
    }

    /**
     * The listener is fetched now and held strongly by the posted Runnable until it runs. The
     * guard is checked on the main thread, so when several results are posted for one step, the
     * first to run wins.
     */
    private void sendFailedMessage(final ErrorCode errorCode, final String errorStr) {
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            return;
        }

        final LoginResultListener loginResultListener = mLoginResultListener.get();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mIsCallBacked) {
                    mIsCallBacked = true;
                    loginResultListener.onLoginFailed(errorCode, errorStr);
                }
            }
        });
    }

    /**
     * Same delivery rules as sendFailedMessage, including the one-shot guard.
     */
    private void sendSuccessMessage() {
        Log.info(TAG, "VPN启动成功,欢迎使用!" + Log.getTimestamp());

        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            return;
        }

        final LoginResultListener loginResultListener = mLoginResultListener.get();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mIsCallBacked) {
                    mIsCallBacked = true;
                    loginResultListener.onLoginSuccess();
                }
            }
        });
    }

    /**
     * Delivers a request for a further auth step. It consumes the guard just as a final result
     * would.
     */
    private void sendProcessMessage(final int type, final BaseMessage message) {
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            return;
        }
        final LoginResultListener loginResultListener = mLoginResultListener.get();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mIsCallBacked) {
                    mIsCallBacked = true;
                    loginResultListener.onLoginProcess(type, message);
                }
            }
        });
    }

    /**
     * Vpn status callback
     *
     * @param status vpn status
     */
    @Override
    public void vpnStatusCallback(VpnStatus status) {
        // Unlike the other callbacks, this one does not check for bypass mode before forwarding.
        notifyTunnelStatusChanged(status);
    }

    interface DNSCallback{
        void doAfterDNSTask(boolean isSuccess, String ip);
    }

    /**
     * An inner class, so its onPostExecute can call the outer notifyStatusChanged and
     * sendSuccessMessage. Each instance runs exactly one probe.
     */
    class DetectTunnelOnlineTask extends AsyncTask<String, Void, Boolean> {
        private Handler mMainHandler = null;
        private Runnable mRunnable = null;

        public DetectTunnelOnlineTask(Handler mainHandler, Runnable runnable) {
            mMainHandler = mainHandler;
            mRunnable = runnable;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            boolean online = false;
            // Anything but exactly one host argument returns false, which leads to another retry.
            if (null == args || 1 != args.length) {
                return online;
            }

            try {
                String vpnHost = args[0];
                Log.info(TAG, "vpnHost: " + vpnHost);

                online = DTGarsadexTunnelSocket.detectTunnel(vpnHost);
            } catch (Exception ex) {
                Log.error(TAG, "detect online with an exception", ex);
                // An exception counts as online, which ends polling and completes the login
                // straight away.
                online = true;
            }

            return online;
        }

        @Override
        protected void onPostExecute(Boolean online) {
            // AsyncTask delivers this result on the main thread. For example, if every probe
            // fails, the 100th result is forced to online and the login completes.
            sDetectTunnelCount += 1;
            Log.info(TAG, "detectTunnel count=" + sDetectTunnelCount + " online=" + online);
            if (sDetectTunnelCount >= DETECT_TUNNEL_MAX_COUNT) {
                online = true;
            }

            if (online) {
                Log.info(TAG, "detect tunnel online ok!" + Log.getTimestamp());
                notifyStatusChanged(ReasonCode.STATUS_LOGIN_SUCCESS.value(), "");
                sendSuccessMessage();
                // Reset only on success, so the next login starts counting from zero.
                sDetectTunnelCount = 0;
            } else {
                // Re-posts the same Runnable after 100 ms, and that run builds and queues the next
                // probe task.
                mMainHandler.postDelayed(mRunnable, DETECT_TUNNEL_DEFAULT_DELAY_MILLIS);
            }
        }
    }
}
