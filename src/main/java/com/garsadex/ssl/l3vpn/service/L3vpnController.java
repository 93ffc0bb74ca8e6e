/*
 * Prepares and runs the layer-3 VPN session after login, through a single shared controller.
 * register ties it to an activity, a Handler and the VpnServiceManager listener. initL3VPNService
 * copies the twfid and three configuration strings from the auth forwarder into the settings,
 * SystemConfiguration and ResourceManager. startVPNBusiness checks support and VPN permission,
 * binds the time query service and starts EasyappSvpnService, or has the activity request
 * permission first. Status changes return through onVpnStatusChanged and become Handler messages.
 * svpnLogout stops the time query parts, then runs LogoutTask in the background, whose callbacks
 * clear cookies, settings and flags before a logout message is sent.
 */
package com.garsadex.ssl.l3vpn.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.GarsadexAuthManager;
import com.garsadex.ssl.common.AsyncTask.AsyncResult;
import com.garsadex.ssl.common.AsyncTask.AsyncTaskCallback;
import com.garsadex.ssl.common.AsyncTask.AsyncTaskState;
import com.garsadex.ssl.common.AsyncTask.AsyncTaskType;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.timeqry.TimeQryService;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.lang.ref.WeakReference;

/**
 * Serves both as the callback for its own LogoutTask and as the status listener registered with
 * VpnServiceManager.
 */
public class L3vpnController extends AsyncTaskCallback implements IVpnStatusChangedListener {

    private static final String TAG = "L3vpnController";

    /**
     * Created on the first getInstance call and dropped by quit; the next getInstance then builds
     * a fresh controller that has not been registered.
     */
    private static L3vpnController instance = null;
    /**
     * Held weakly so the controller does not keep the activity alive; startVPNBusiness returns
     * false if the activity is gone when a permission request is needed.
     */
    private WeakReference<Activity> mActivity = null;
    private Context mContext = null;
    /**
     * Target of every message built by the send methods; it is set only in register, so those
     * methods depend on register having run.
     */
    private static Handler mHandler = null;
    private VpnServiceManager mL3vpnManager;
    /**
     * Set when the bound time query service connects and cleared when it disconnects; the start,
     * stop and turbo methods only log an error while it is null.
     */
    private TimeQryService mTimeQueryservice = null;

    /**
     * Non-null once bindTimeQueryService has issued a bind, until unbindTimeQueryService resets
     * it; bindTimeQueryService uses it to choose between binding and restarting the thread.
     */
    private ServiceConnection mTimeQryServiceConnection = null;

    /**
     * Progress of the current logout: pre-executed in svpnLogout, then started and finished by the
     * task callbacks, together with the chosen logout type.
     */
    private LogoutTaskState mLogoutTaskState = new LogoutTaskState();

    private L3vpnController() {
    }

    public static L3vpnController getInstance() {
        if (instance == null) {
            instance = new L3vpnController();
        }
        return instance;
    }

    /**
     * Sets the context, handler and manager that the init, start and logout methods use, so it
     * must come first; only the application context is stored for later use.
     */
    public void register(Activity activity, Handler handler) {
        mActivity = new WeakReference<Activity>(activity);
        mHandler = handler;
        mContext = activity.getApplicationContext();
        mL3vpnManager = VpnServiceManager.getInstance();
        mL3vpnManager.registerListener(this);
    }

    /**
     * The four steps run in order under short-circuit &&, so the first failing step skips the
     * rest; for example an empty twfid returns false before any configuration is parsed.
     */
    public boolean initL3VPNService() {
        if(initVpnConf() && initLoginAuthConf() && initConf() && initResource()) {
            Log.info(TAG, "initL3VPNService success!");
            return true;
        }
        return false;
    }

    /**
     * Stores the twfid in settings and sets it as both the TWFID and MOBILETWFID cookie for the
     * global host, so later HTTP requests to that host carry it.
     */
    private boolean initVpnConf() {
        SettingManager settings = SettingManager.getInstance();
        String twfid = GarsadexAuthForward.getInstance().nGetTwfid();
        if (TextUtils.isEmpty(twfid)) {
            Log.info(TAG, "init l3vpn conf failed, twfid is empty");
            return false;
        }
        settings.set("twfid.twfid", twfid);

        String host = (String) SettingManager.getInstance().getGlobalValue(
                "global_host");
        HttpConnect conn = new HttpConnect();
        conn.setCookie(host,
                "TWFID", twfid);
        conn.setCookie(host,
                "MOBILETWFID", twfid);
        Log.info(TAG, "init l3vpn twfid success");

        return true;
    }

    /**
     * An empty login auth string or a failed SystemConfiguration.parse with 2 both make this step
     * return false.
     */
    private boolean initLoginAuthConf() {
        String loginAuthConfXML = GarsadexAuthForward.getInstance().nGetResultProperty(
                "result.loginAuth.key");
        if(TextUtils.isEmpty(loginAuthConfXML)) {
            Log.info(TAG, "init l3vpn conf failed, login auth conf is empty");
            return false;
        }

        if (!SystemConfiguration.getInstance().parse(2, loginAuthConfXML)) {
            Log.info(TAG, "init l3vpn conf failed, login auth conf parse failed");
            return false;
        }
        Log.info(TAG, "init l3vpn login auth conf success");

        return true;
    }

    /**
     * Same checks as initLoginAuthConf, for the conf string parsed with 3.
     */
    private boolean initConf() {
        String confXML = GarsadexAuthForward.getInstance().nGetResultProperty(
                "result.conf.key");
        if(TextUtils.isEmpty(confXML)){
            Log.info(TAG, "init l3vpn conf failed, conf.csp info is empty");
            return false;
        }

        if (!SystemConfiguration.getInstance().parse(3, confXML)) {
            Log.info(TAG, "init l3vpn conf failed, parse conf.csp info failed");
            return false;
        }
        Log.info(TAG, "init l3vpn conf.csp info success");

        return true;
    }

    /**
     * Loads the resource list into ResourceManager; isNeedVpnService later asks it whether an
     * L3VPN resource exists.
     */
    private boolean initResource() {
        String resourceXML = GarsadexAuthForward.getInstance().nGetResultProperty(
                "result.rclist.key");
        if (TextUtils.isEmpty(resourceXML)) {
            Log.info(TAG, "init l3vpn conf failed, resource info is empty");
            return false;
        }

        ResourceManager resourceManager = ResourceManager.getInstance();
        if (!resourceManager.parseRcXml(resourceXML)) {
            Log.info(TAG, "init l3vpn conf failed, parse resource info failed");
            return false;
        }
        Log.info(TAG, "init l3vpn parse resource info success");

        return true;
    }

    /***
     * 收到服务端关闭响应
     */
    public synchronized void respondShutdown() {
        //关闭L3VPN TimeQuery定时调度器
        stopTimeQryThread();
        // Marks the manager as shut down after the timer stops; onVpnStatusChanged calls this for
        // disconnect code 8.
        mL3vpnManager.setShutDownStatus(true);
    }

    /**
     * Sent last in handleLogoutTaskResult, after all state has been cleared.
     */
    private void sendLogoutMessage() {
        Message msg = new Message();
        msg.what = 2;// FINISH;
        msg.arg1 = 3;// LOGOUT;
        msg.arg2 = 17;
        Log.info(TAG, "L3vpn send logout message.");
        mHandler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    public void sendStatusChangedMessage(int reasonCode) {
        Message msg = new Message();
        msg.what = 8;//L3VPN_VPN_STATUS;
        msg.arg1 = 7;// VpnType.L3VPN;
        msg.arg2 = reasonCode;
        Log.info(TAG, "L3vpn send status changed message. reasonCode: " + reasonCode);
        mHandler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    private void sendNormalMessage(int result) {
        Message msg = new Message();
        msg.what = 2;//FINISH;
        msg.arg1 = result;
        Log.info(TAG, "L3vpn send normal message. result: " + result);
        mHandler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    private void sendRebootMessage(String err) {
        Message msg = new Message();
        msg.what = 2;//FINISH;
        msg.arg1 = -6;// MSG_ERR_SYS_HACK_ERR;
        Log.error(TAG, err);
        mHandler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    private void sendErrorMessage(String err)
    {
        Message msg = new Message();
        msg.what = 2;//FINISH;
        msg.arg1 = -3;// MSG_ERR_CONNECTOR_ERR;
        Log.error(TAG, err);
        mHandler.sendMessage(msg);
    }
    /**
     * Sent when onVpnStatusChanged sees VPN_STATUS_CONNECTED.
     */
    public void sendTunnelOKMessage(int result) {
        Message msg=new Message();
        msg.what = 2;//FINISH;
        msg.arg1 = 2; //PROGRESS;
        msg.arg2 = 100; 
        mHandler.sendMessage(msg);
    }
    
    @SuppressLint("HandlerLeak")
    private void sendReloginMessage() {
        Message msg = new Message();
        msg.what = 6;//L3VPN_RELOGIN;
        Log.info(TAG, "L3vpn send relogin message.");
        mHandler.sendMessage(msg);
    }

    /**
     * Clears only the static reference; a controller obtained afterwards needs register again.
     */
    public static void quit() {
        instance = null;
    }

    public boolean isIsolationEnable() {
        return SystemConfiguration.getInstance().isIsolationEnable();
    }

    /**
     * Uses isolation mode when SystemConfiguration enables it and plain VPN mode otherwise, always
     * with the online login state; the IllegalStateException from the private overload passes
     * through.
     */
    public boolean startVpnService(Context context) throws IllegalStateException {
        LaunchMode mode = LaunchMode.LAUNCH_TYPE_LAST;
        if (isIsolationEnable()) {
            mode = LaunchMode.NET_TYPE_ISOLATION;
        } else {
            mode = LaunchMode.NET_TYPE_VPN;
        }
        return startVpnService(context,
                mode, LoginState.LOGIN_STATE_ONLINE);
    }

    /**
     * A non-null intent from prepare means VPN permission has not been granted, so the start is
     * refused; otherwise mode and state are passed as int extras to EasyappSvpnService and true is
     * returned.
     */
    private boolean startVpnService(Context context, LaunchMode mode, LoginState state) throws IllegalStateException {
        /*
         * 检查VPN权限设置是否开启
         */
        if(mL3vpnManager.prepare(context) != null) {
            throw new IllegalStateException(
                    "vpnservice permission is not enable, please request permission.");
        }

        // Only logs the state; LOGIN_STATE_LAST matches no case.
        switch (state) {
            case LOGIN_STATE_ONLINE:
                Log.info(TAG, "LOGIN_STATE_ONLINE");
                break;
            case LOGIN_STATE_OFFLINE:
                Log.info(TAG, "LOGIN_STATE_OFFLINE");
                break;
        }

        Intent newIntent = new Intent(context, EasyappSvpnService.class);
        newIntent.putExtra("vpnservice.launch.nettype", mode.intValue());
        newIntent.putExtra("vpnservice.launch.loginstate", state.intValue());
        context.startService(newIntent);

        return true;
    }

    /**
     * Chooses the mode the same way as startVpnService but with a caller-given login state;
     * startService on a running service hands it the new intent instead of creating a second
     * instance.
     */
    public boolean updateVpnServiceState(LoginState state) {
        Log.info(TAG, "update vpn service state:" + state.name());
        if (isIsolationEnable()) {
            this.startVpnService(mContext,
                    LaunchMode.NET_TYPE_ISOLATION, state);
        } else {
            this.startVpnService(mContext,
                    LaunchMode.NET_TYPE_VPN, state);
        }

        return true;
    }

    /**
     * Stops the time query thread and service right away, records the logout type, then runs
     * LogoutTask on the shared auth executor; the rest of the cleanup waits for
     * handleLogoutTaskResult once the task finishes.
     */
    public synchronized void svpnLogout(LogoutTaskState.LogoutType logoutType) {
        Log.info(TAG, "svpn logout, logoutType:" + logoutType.name());
        mLogoutTaskState.taskState = AsyncTaskState.TASK_PRE_EXECUTED;
        
        //关闭L3VPN TimeQuery定时调度器
        stopTimeQryThread();
        Intent intent = new Intent(
                "com.garsadex.ssl.vpn.sdk.action.ACTION_TIMEQRY");
        // setPackage makes the service intent explicit to this app, which Android requires for
        // service intents from API 21 on.
        intent.setPackage(mContext.getPackageName());
        mContext.stopService(intent);

        mLogoutTaskState.logoutType = logoutType;
        LogoutTask logoutTask = new LogoutTask(this);
        logoutTask.executeOnExecutor(GarsadexAuthManager.VPN_AUTH_TASK_EXECUTOR);
    }

    /**
     * On the first call it binds with BIND_AUTO_CREATE and leaves starting the thread to
     * onServiceConnected; when a connection already exists it restarts the thread directly.
     */
    private void bindTimeQueryService() {
        if (mTimeQryServiceConnection != null) {
            startTimeQryThread();
        } else {
            mTimeQryServiceConnection = new TimeQueryServiceConnection();
            Intent intent = new Intent(
                    "com.garsadex.ssl.vpn.sdk.action.ACTION_TIMEQRY");
            intent.setPackage(mContext.getPackageName());
            
            boolean result = mContext.bindService(intent, mTimeQryServiceConnection,
                    Context.BIND_AUTO_CREATE);
            if ( !result ) {
                Log.warn(TAG, "fail to bind Service");
            }
        }
    }
    
    /**
     * Clearing the connection makes the next bindTimeQueryService bind again instead of reusing
     * it.
     */
    private void unbindTimeQueryService() {
        if (mTimeQryServiceConnection != null) {
            mContext.unbindService(mTimeQryServiceConnection);
            mTimeQryServiceConnection = null;
        }
    }
    
    /**
     * Casting the binder to TimeQryBinder works only for a service in the same process; the query
     * thread starts as soon as the service connects.
     */
    private class TimeQueryServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mTimeQueryservice = null;
            Log.info(TAG, "TimeQry onService Disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //调用远程service的方法来回去本地service对象。
            TimeQryService.TimeQryBinder timeQryBinder = (TimeQryService.TimeQryBinder) service;
            mTimeQueryservice = timeQryBinder.getService();
            Log.info(TAG, "TimeQry onService Connected");
            startTimeQryThread();
        }
    }

    /**
     * Clears errInfo, then returns false with a reason if L3VPN is unsupported, or if both the VPN
     * line is disabled and no L3VPN resource exists; for example a disabled line with an L3VPN
     * resource returns true.
     */
    public boolean isNeedVpnService(StringBuilder errInfo) {
        errInfo.setLength(0);
        if (!SystemConfiguration.getInstance().isL3vpnServiceSupported()) {
            errInfo.append("只支持Android4.0及以上的手机");
        } else if (!SystemConfiguration.getInstance().isVpnLineEnable()
                && !ResourceManager.getInstance().containL3vpnRc()) {
            errInfo.append("VPN服务端没有配置L3VPN资源");
        } else {
            return true;
        }
        return false;
    }

    /**
     * Public entry used once permission is available; any IllegalStateException from
     * startVpnService reaches the caller.
     */
    public void handleL3VpnService() {
        Log.info(TAG, "handle vpn service");
        startVpnService(mContext);
    }

    /**
     * Every status goes to the auth forwarder callback first; only CONNECTED and DISCONNECTED then
     * reach the handler, and for DISCONNECTED the errcode selects an error message, shutdown
     * handling, relogin, a normal message or a log entry.
     */
    @Override
    public void onVpnStatusChanged(VpnStatus status, int errcode) {
        /** 将VPN的状态变化进行回调 */
        GarsadexAuthForward.getInstance().vpnStatusCallback(status.intValue());

        if (status == VpnStatus.VPN_STATUS_CONNECTED) {
            Log.info(TAG, "cur vpnstatus is connected!");
            sendTunnelOKMessage(100);
        }
        if (status == VpnStatus.VPN_STATUS_DISCONNECTED) {
            Log.info(TAG, "cur vpnstatus is disconnected! status change code=" + errcode);
            switch (errcode) {
                // Codes 31 and 4 to 7 become connector errors, while 10 to 12 are only logged.
                case 31:
                    sendErrorMessage("Start SvpnService failed!");
                    break;
                case 4:
                    sendErrorMessage("service ip conflict!");
                    break;
                case 5:
                    sendErrorMessage("service ip shortage!");
                    break;
                case 6:
                    sendErrorMessage("service ip kicked!");
                    break;
                case 7:
                    sendErrorMessage("service ip other error!");
                    break;
                case 10:
                    Log.info(TAG, "service ip reset!");
                    break;
                case 11:
                    Log.info(TAG, "service ip reconnect!");
                    break;
                case 12:
                    Log.info(TAG, "service native exit!");
                    break;
                case 8:
                    Log.info(TAG, "Receive shutdown command!");
                    respondShutdown();
                    break;
                case 9:
                    Log.info(TAG, "service recv virIP!");
                    sendNormalMessage(5);
                    break;
                case 35:
                    {
                        // Reads the shared shutdown flag with default false and clears it before
                        // asking for relogin, so a repeated code 35 only logs.
                        boolean isShutDown = (Boolean)SettingManager.getInstance().getGlobalValue(
                                "shutdown_state",
                                    false);
                        if(isShutDown) {
                            SettingManager.getInstance().setGlobalValue(
                                    "shutdown_state", false);
                            sendReloginMessage();
                        } else {
                            Log.info(TAG,"Relogining ShutDown="+isShutDown);
                        }
                    }
                    break;
                case 32:
                    // Code 32 uses the separate reboot message rather than a connector error.
                    sendRebootMessage("system VpnService start failed, need reboot your phone!");
                    break;
                default:
                    Log.info(TAG, "Ignore invalid signal! + errcode=" + errcode);
                    break;
            }
        }
    }
    
    @Override
    public void onPermissionRevoke() {
        Log.info(TAG, "Vpn permission revoke");
        // The registered controller logs out itself, even after quit() dropped the singleton.
        svpnLogout(LogoutTaskState.LogoutType.VPN_REVOKE_LOGOUT);
    }
    
    /**
     * Called from LogoutTask.onPreExecute on the main thread; moves the logout state to started.
     */
    @Override
    public void onTaskStart(AsyncTaskType type) {
        super.onTaskStart(type);
        switch (type) {
            case TYPE_LOGOUT:
                mLogoutTaskState.taskState = AsyncTaskState.TASK_STARTED;
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onTaskFinish(AsyncTaskType type, AsyncResult result) {
        super.onTaskFinish(type, result);
        switch (type) {
            case TYPE_LOGOUT:
                mLogoutTaskState.taskState = AsyncTaskState.TASK_FINISHED;
                handleLogoutTaskResult();
                break;
            default:
                break;
        }
    }
    
    /**
     * Clears shutdown_state and initialises the manager, then takes one of three paths:
     * unsupported gives an error message and false; granted permission binds the time query
     * service and starts the VPN service; otherwise the activity is asked for permission with
     * request code 1 and true is returned without starting the service.
     */
    public boolean startVPNBusiness() {
        SettingManager.getInstance().setGlobalValue(
                "shutdown_state", false);
        mL3vpnManager.init(mContext);

        StringBuilder errorInfo = new StringBuilder("");
        if (isNeedVpnService(errorInfo)) {
            Intent intent = mL3vpnManager.prepare(
                    mContext);
            if (intent == null) {
                bindTimeQueryService();
                handleL3VpnService();
            } else {

                Activity activity = mActivity.get();
                if (activity == null) {
                    Log.info(TAG, "onL3vpn, activity weakReference get null");
                    return false;
                }
                PackageManager packageManager = activity.getPackageManager();
                ComponentName componentName = activity.getComponentName();
                try {
                    ActivityInfo info = packageManager.getActivityInfo(componentName, 0);
                    Log.info(TAG, "Activity launchMode:" + info.launchMode);
                    // Activities started from a singleInstance activity open in another task,
                    // where the result comes back cancelled at once, so the permission answer
                    // would be lost; the method returns false instead.
                    if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                        Log.info(TAG,
                                "L3VPN startActivityForResult launchMode should not be singleInstance!!!!");
                        return false;
                    }
                } catch (Exception e) {
                    Log.info(TAG, "get activity launchMode failed.");
                    e.printStackTrace();
                    return false;
                }

                activity.startActivityForResult(intent, 1);
            }
        } else {
            // Appends the reason from isNeedVpnService to the logged error when it is not empty.
            if (errorInfo.toString().equals("")) {
                sendErrorMessage(
                        "onL3vpn, can't support l3vpn");
            } else {
                sendErrorMessage(
                        "onL3vpn, can't support l3vpn, " + errorInfo.toString());
            }
            return false;
        }
        return true;
    }
    
    /**
     * Resets shared state in a fixed order: cookies, stored twfid blanked and logout flag set, the
     * three managers' static isAbleWork flags cleared, time query service unbound, and the logout
     * message last.
     */
    private void handleLogoutTaskResult() {
        Log.debug(TAG, "clear all http cookies");
        HttpConnect.initializeCookies();
        SettingManager settingManager = SettingManager.getInstance();
        settingManager.set("twfid.twfid", "");
        settingManager.set("twfid.logout", true);
        SystemConfiguration.isAbleWork = false;
        ResourceManager.isAbleWork = false;
        SettingManager.isAbleWork = false;
        unbindTimeQueryService();
        Log.info(TAG, "logout complete!");
        sendLogoutMessage();
    }
    
    /**
     * Static, so the task holds the controller only through the callback it is given.
     */
    private static class LogoutTask extends AsyncTask<Void, Void, Void> {
        private AsyncTaskCallback mCallback;
        
        LogoutTask(AsyncTaskCallback callback) {
            mCallback = callback;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.info(TAG, "Start logout task.");
            mCallback.onTaskStart(AsyncTaskType.TYPE_LOGOUT);
        }
        
        @Override
        protected Void doInBackground(Void...params) {
            mCallback.onTaskRunning(AsyncTaskType.TYPE_LOGOUT);
            // Stops the VPN service only on API 14 and above, the Android 4.0 level named in
            // isNeedVpnService, then logs out through the auth forwarder; both run off the main
            // thread.
            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                VpnServiceManager.getInstance().stopService();
            }
            GarsadexAuthForward.getInstance().nVpnLogout(false);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.info(TAG, "Logout task finish.");
            mCallback.onTaskFinish(AsyncTaskType.TYPE_LOGOUT, null);
        }
        
        /**
         * After a cancel, onPostExecute does not run, so onTaskFinish and the logout cleanup are
         * skipped.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            mCallback.onTaskCancel(AsyncTaskType.TYPE_LOGOUT);
        }
    }
    
    /**
     * Null means the service is not connected yet or has disconnected; the call is then dropped
     * with an error log, not queued.
     */
    public void startTimeQryThread() {
        if (mTimeQueryservice == null) {
            Log.error(TAG, "TimeQuery IBinder service is null.");
            return;
        } else {
            mTimeQueryservice.startThread();
        }
    }
    
    public void stopTimeQryThread() {
        if (mTimeQueryservice == null) {
            Log.error(TAG, "TimeQuery IBinder service is null.");
            return;
        } else {
            mTimeQueryservice.stopThread();
        }
    }
    
    /**
     * Switches the service into turbo mode instead of running one query itself.
     */
    public void sendTimeQuery() {
        if (mTimeQueryservice == null) {
            Log.error(TAG, "TimeQuery IBinder service is null.");
            return;
        } else {
            mTimeQueryservice.setTurboMode(true);
        }
    }
}
