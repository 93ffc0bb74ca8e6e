/*
 * Bridges the Android VPN service and a native proxy library loaded as "svpnservice", as one
 * process-wide instance. The service reports start, revoke and stop through the callback
 * interface. Those callbacks set the tunnel manager and launch mode, and together these two fields
 * define whether the service counts as running. On start, the resource policy is pushed and the
 * native proxy is launched with the mode, login state, a CRLF-separated runtime info text and the
 * app files directory. openTunnel, protect and dispatchVpnStatusChangedEvent then build tunnel
 * configs, exempt sockets, and fan status changes out to weakly held listeners. init must be
 * called before onServiceStart and getDnsServerFromJava, because both dereference the stored
 * context.
 */
package com.garsadex.ssl.l3vpn.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Pair;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.LineSelectionModel;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.AndroidDnsServer;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the service callback interface, and the annotation turns off lint's API-level checks
 * for the whole class.
 */
@SuppressLint("NewApi")
public class VpnServiceManager implements EasyappSvpnService.ICallback
{

    public static final String       LAUNCH_TYPE_KEY              = "vpnservice.launch.nettype";
    public static final String       LOGIN_STATE_KEY              = "vpnservice.launch.loginstate";
    private static           String  TAG                          = "VpnServiceManager";
    private                  Context mAppContext                  = null;
    /**
     * Held weakly so that registering does not keep a listener alive, and always accessed under a
     * lock on this list; entries whose referent was collected are skipped at dispatch.
     */
    private ArrayList<WeakReference<IVpnStatusChangedListener>> mListeners          = new ArrayList<WeakReference<IVpnStatusChangedListener>>();
    /**
     * Last status stored by dispatchVpnStatusChangedEvent; reset to NONE when the tunnel closes or
     * the service stops.
     */
    private                  VpnStatus             mVpnStatus             = VpnStatus.VPN_STATUS_NONE;
    /**
     * Handle supplied by the service on start; null means no service is attached.
     */
    private EasyappSvpnService.IManager mTunManager          = null;
    /**
     * LAUNCH_TYPE_LAST serves as the "no mode" value for both fields; mLastMode is only written at
     * a fresh start, where it takes the mode that was in effect before it.
     */
    private                 LaunchMode mMode;
    private                 LaunchMode mLastMode;
    /**
     * Stays null until the first start or login state update.
     */
    private                 LoginState mState;
    private                 VpnConfigUtil         mConfigUtil;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and the JVM's class
     * initialization makes that creation happen once.
     */
    private static final class VpnServiceManagerHolder
    {
        public static final VpnServiceManager INSTANCE = new VpnServiceManager();
    }

    
    private VpnServiceManager()
    {
        mVpnStatus = VpnStatus.VPN_STATUS_NONE;
        mMode = LaunchMode.LAUNCH_TYPE_LAST;
        mLastMode = LaunchMode.LAUNCH_TYPE_LAST;
        mConfigUtil = new VpnConfigUtil();
    }

    /**
     * 获取VpnServiceManager实例
     *
     * @return 返回VpnServiceManager实例
     */
    public final static VpnServiceManager getInstance()
    {
        return VpnServiceManagerHolder.INSTANCE;
    }

    /**
     * 初始化VpnService管理模块
     *
     * @param appContext ApplicationContext
     */
    public void init(Context appContext)
    {
        // Keeps the application context rather than the caller's, so that an Activity passed in is
        // not retained for the life of the process.
        mAppContext = appContext.getApplicationContext();
    }

    public synchronized void setShutDownStatus(boolean isShutdown)
    {
        // Persists the flag in global settings before any native state change.
        SettingManager.getInstance().setGlobalValue("shutdown_state", isShutdown);
        // The flag itself stays on the Java side; a shutdown forces native code to the offline
        // state, with fresh runtime info.
        if (isShutdown)
        {
            updateLoginState(LoginState.LOGIN_STATE_OFFLINE);
        }
    }

    public synchronized void networkChanged(boolean isconnected)
    {
        nativeNetworkChanged(isconnected);
    }

    public void setRunTimeInfo(String clientinfo, String machineinfo)
    {
        // Both values are required; if either is null, nothing reaches native code.
        if (clientinfo == null || machineinfo == null)
        {
            return;
        }
        nativeSetRunTimeInfo(clientinfo, machineinfo);
    }

    /**
     * Rejects LAST, which is the sentinel value; otherwise it stores the state, refreshes native
     * runtime info and sends the new state. Example: going ONLINE sends OFFLINE, then runtime
     * info, then ONLINE.
     */
    public void updateLoginState(LoginState state)
    {
        Log.info(TAG, "current mode is " + mMode.name() + "; current state is " + (mState == null ? "null" : mState.name()) + "; new state is " + state.name());

        if (state == LoginState.LOGIN_STATE_LAST)
        {
            Log.info(TAG, "update launch mode failed, invalid launch mode.");
            return;
        }

        // Passing through OFFLINE first means native code sees a fresh transition into ONLINE even
        // when it was already online.
        if (LoginState.LOGIN_STATE_ONLINE == state)
        {
            nativeUpdateState(LoginState.LOGIN_STATE_OFFLINE.intValue());
        }
        
        mState = state;
        // Runtime info is pushed before the state, so native code already has current
        // configuration when the state is applied.
        updateRunTimeInfo();
        nativeUpdateState(state.intValue());
    }

    public void onUpdateNetPolicy()
    {
        Log.info(TAG, "onUpdateNetPolicy");
        
        // Called from onServiceStart after mMode and mTunManager are set, so at that point the
        // check passes for any real mode.
        if (!checkServiceRunning())
        {
            Log.info(TAG, "service is not running");
            return;
        }

        //上次启动模式有效时，重启底层的tunnel
        if (mLastMode != LaunchMode.LAUNCH_TYPE_LAST)
        {
            onRestartTun();
        }
        
        List<ResType> reslist = IPRcManager.getInstance().getL3vpnResources();
        // A null resource list skips the native update but keeps any restart already done.
        if (reslist != null)
        {
            nativeUpdateRclist(reslist);
        }
    }

    public void onRestartTun()
    {
        if (!checkServiceRunning())
        {
            Log.info(TAG, "service is not running");
            return;
        }

        Log.info(TAG, "restart tun!!");
        nativeRestartTun();
    }
    
    private void updateRunTimeInfo()
    {
        Log.info(TAG, "update runtime info");
        nativeUpdateRuntimeInfo(getRuntimeInfo());
    }

    @Override
    public void onServiceStart(EasyappSvpnService.IManager tunManager, LaunchMode newMode, LoginState state)
    {
        mTunManager = tunManager;

        // Already running: the service may only repeat the current mode, and then only the login
        // state changes; a different mode is logged and ignored.
        if (checkServiceRunning())
        {
            if (mMode != newMode)
            {
                Log.error(TAG, "invalid mode!!");
                return;
            }

            updateLoginState(state);
        }
        else
        {
            Log.info(TAG, "start service mode is " + newMode.name() + "; state is " + state.name() + ";");
            // Records the outgoing mode before switching. Example: mode is LAST and a VPN start
            // arrives, so mLastMode becomes LAST and mMode becomes the VPN mode.
            mLastMode = mMode;
            mMode = newMode;
            mState = state;
            // The policy is pushed before the native proxy starts, so the proxy starts with the
            // resource list already in place.
            onUpdateNetPolicy();
            String path = mAppContext.getFilesDir().getAbsolutePath();
            // A failed native start is reported to listeners as DISCONNECTED with code 31, through
            // the same path as native status events.
            if (!nativeStartProxy(mMode.intValue(), mState.intValue(), getRuntimeInfo(), path))
            {
                dispatchVpnStatusChangedEvent(
                    VpnStatus.VPN_STATUS_DISCONNECTED.intValue(),
                    31);
            }

            Log.info(TAG, "nativeStartProxy end." + Log.getTimestamp());
        }
    }

    @Override
    public void onServiceRevoke(EasyappSvpnService.IManager tunManager)
    {
        Log.info(TAG, "Tunnel service revoke");
        // Closes through the manager directly, whatever the running check would say, and then runs
        // the full stop.
        if (mTunManager != null)
        {
            mTunManager.closeTunnel();
        }

        stopService();

        // Listeners are told about the revocation only after the tunnel and proxy have been
        // stopped.
        synchronized (mListeners)
        {
            for (WeakReference<IVpnStatusChangedListener> reference : mListeners)
            {
                if (reference != null)
                {
                    IVpnStatusChangedListener listener = reference.get();
                    if (listener != null)
                    {
                        listener.onPermissionRevoke();
                    }
                }
            }
        }
    }

    @Override
    public void onServiceStop()
    {
        // Clears Java-side state only; the native proxy is stopped through stopService.
        mVpnStatus = VpnStatus.VPN_STATUS_NONE;
        mTunManager = null;
        mMode = LaunchMode.LAUNCH_TYPE_LAST;
    }
    
    public LaunchMode getLaunchMode()
    {
        return mMode;
    }

    /**
     * 注册VpnService状态变化回调
     *
     * @param listener 指定注册的IVpnStatusChangedListener
     */
    public void registerListener(IVpnStatusChangedListener listener)
    {
        // Null is rejected with IllegalArgumentException instead of being stored.
        if (listener == null)
        {
            throw new IllegalArgumentException("registerListener is null, invalid arugment.");
        }

        // Removing any earlier entry first means the same listener is never registered twice, so
        // it is notified once per event.
        unregisterListener(listener);
        synchronized (mListeners)
        {
            WeakReference<IVpnStatusChangedListener> reference = new WeakReference<IVpnStatusChangedListener>(listener);
            mListeners.add(reference);
        }
    }

    /**
     * 删除VpnService状态变化回调
     *
     * @param listener 指定注册的IVpnStatusChangedListener
     */
    public void unregisterListener(IVpnStatusChangedListener listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("unregisterListener is null, invalid arugment.");
        }

        synchronized (mListeners)
        {
            Iterator<WeakReference<IVpnStatusChangedListener>> iterator = mListeners.iterator();
            
            while (iterator.hasNext())
            {
                WeakReference<IVpnStatusChangedListener> reference = iterator.next();
                // Compares by identity and removes only the first match; entries whose referent
                // was collected stay in the list.
                if (reference.get() == listener)
                {
                    iterator.remove();
                    break;
                }
            }
        }

    }

    public void stopService()
    {
        // Order matters: the tunnel is closed while the manager is still set, then the proxy is
        // stopped, and finally the fields are cleared so checkServiceRunning returns false.
        closeTunnel();
        Log.info(TAG, "stop vpn service!");
        nativeStopProxy();
        mTunManager = null;
        mMode = LaunchMode.LAUNCH_TYPE_LAST;
    }

    public void closeTunnel()
    {

        // Without a running service, mTunManager may be null, so the call is a logged no-op.
        if (!checkServiceRunning())
        {
            Log.info(TAG, "service is not running,cannot stop");
            return;
        }

        Log.info(TAG, "close tunnel!");
        mTunManager.closeTunnel();
        mVpnStatus = VpnStatus.VPN_STATUS_NONE;
    }

    public String getSession()
    {
        SystemConfiguration systemConfig = SystemConfiguration.getInstance();

        return systemConfig.getSessionId();
    }

    public void protect(int socket)
    {
        // Without a manager the socket cannot be protected; the problem is logged and the method
        // returns without error.
        if (mTunManager == null)
        {
            Log.error(TAG, "protect fd failed, mTunManager is NULL! fd = " + socket);
            return;
        }

        // A failed protect is only logged; callers get no indication of it.
        if (!mTunManager.protect(socket))
        {
            Log.error(TAG, "protect fd failed! fd = " + socket);
        }
    }

    public int openTunnel(String virIp)
    {
        // Stays -1 for an empty address, and also when building the config or opening the tunnel
        // throws, because the exception is caught and only logged.
        int fd = -1;
        if (!TextUtils.isEmpty(virIp))
        {
            Log.info(TAG, "open tunnel, host =  " + virIp);
            try
            {
                TunConfig config = null;
                // The isolation flag picks the config builder; isolation always uses line routes
                // and never passes an empty whitelist.
                if(isIsolationEnable()){
                    config = mConfigUtil.createIsolationConfig(virIp);
                }else{
                    config = mConfigUtil.createVpnConfig(virIp);
                }

                ParcelFileDescriptor parcelFd = mTunManager.openTunnel(config);
                // Only the raw descriptor number is returned; the ParcelFileDescriptor object
                // itself is not kept here.
                fd = parcelFd.getFd();
            }
            catch (Exception e)
            {
                Log.error(TAG, "open Tunnel Fail, ", e);
            }
            
            if(fd >= 0){
                Log.info(TAG, "opt_l3vpn_open_tunnel_success");
            }else{
                Log.info(TAG, "opt_l3vpn_open_tunnel_failed");
            }
            
            Log.info(TAG, "open tunnel finish, fd = " + fd);
        }

        return fd;
    }

    /**
     * VpnService状态变化处理
     *
     * @param state   vpn状态
     * @param errcode 错误码
     */
    public void dispatchVpnStatusChangedEvent(int state, int errcode)
    {
        Log.info(TAG, "current states is " + state);
        // ValueOf throws for codes outside 0 to 4, including -1. In that case the exception
        // propagates before the status is stored or any listener is called.
        VpnStatus status = VpnStatus.ValueOf(state);
        mVpnStatus = status;
        // The switch only logs; every valid status reaches the listeners below.
        switch (status)
        {
            case VPN_STATUS_INIT:
                Log.info(TAG, "opt_l3vpn_init");
                break;
            case VPN_STATUS_CONNECTED:
                Log.info(TAG, "opt_l3vpn_event_tunnel_connect");
                break;
            case VPN_STATUS_RECONNECTING:
                Log.info(TAG, "opt_l3vpn_event_tunnel_reconnecting");
                break;
            case VPN_STATUS_DISCONNECTED:
                handleDisconnectedErrcode(errcode);
                break;
            default:
                break;
        }

        // Listeners run on the caller's thread while the list lock is held.
        synchronized (mListeners)
        {
            for (WeakReference<IVpnStatusChangedListener> reference : mListeners)
            {
                if (reference != null)
                {
                    IVpnStatusChangedListener listener = reference.get();
                    if (listener != null)
                    {
                        listener.onVpnStatusChanged(status, errcode);
                    }
                }
            }
        }
    }

    /**
     * Logging only: two codes get their own tags, and every other code is logged with its number.
     */
    private void handleDisconnectedErrcode(int errcode){
        
        switch(errcode){
            case 8:
                Log.info(TAG, "opt_l3vpn_event_timeout");
                break;
            case 12:
                Log.info(TAG, "opt_l3vpn_tunnel_stop");
                break;   
            default:
                Log.info(TAG, "opt_l3vpn_event_error " + errcode);
                break;
        }
        
    }
    
    /**
     * 通过模式和当前mTunManager是否为空来检查服务是否运行
     *
     * @return 运行返回true， 否则返回false
     */
    public boolean checkServiceRunning()
    {
        // Both conditions are needed. stopService and onServiceStop clear both fields, while
        // onServiceStart sets the manager even before it decides on the mode.
        return (mMode != LaunchMode.LAUNCH_TYPE_LAST)
            && (null != mTunManager);
    }


    public VpnStatus getmVpnStatus()
    {
        return mVpnStatus;
    }

    /**
     * 拨号
     *
     * @return 返回值为null表示vpn已经准备好, 返回值不为null, 表示vpn没有准备好拨号
     */
    public Intent prepare(Context context)
    {
        return EasyappSvpnService.prepare(context);
    }

    private boolean isEMMLineEnable()
    {
        // Fixed at false, so the runtime info always carries "EMMLine:0".
        return false;
    }

    private boolean isVpnLineEnable()
    {
        return SystemConfiguration.getInstance().isVpnLineEnable();
    }

    private boolean isIsolationEnable()
    {
        return SystemConfiguration.getInstance().isIsolationEnable();
    }

    /**
     * 拼接传给底层的运行时信息
     */
    private String getRuntimeInfo()
    {
        SystemConfiguration systemConfig = SystemConfiguration.getInstance();
        SystemConfiguration.VpnInfo vpnInfo = systemConfig.getVpnInfo();
        // Builds "Key:value" lines ended by CRLF. Domain, Host and Port are always present. The
        // DNS block appears only when dnsInfo exists, and Candidate comes last, with no CRLF after
        // it.
        StringBuffer info = new StringBuffer();
        info.append("Domain:").append(systemConfig.getVpnDomain()).append("\r\n");
        info.append("Host:").append(vpnInfo.getHost()).append("\r\n");
        info.append("Port:" + vpnInfo.getPort() + "\r\n");

        ResourceManager resourceManager = ResourceManager.getInstance();
        Map<String, String> dnsInfo = resourceManager.getDnsInfo();
        if (dnsInfo != null)
        {
            String filter = dnsInfo.get("filter");
            if (filter != null)
            {
                info.append("filter:").append(filter).append("\r\n");
            }

            String data = dnsInfo.get("data");
            if (data != null)
            {
                // Colons inside the data value are rewritten to '#'; for example, "a:b" becomes
                // "a#b".
                data = data.replace(':', '#');
                // No CRLF is added here, so the whitelist entries below can continue the same
                // line.
                info.append("data:" + data);
            }

            //追加网络白名单中的域名到IP映射
            List<Map<String, Object>> ip2DnsList = NetworkWhiteListParser.getInstance().getIp2Dns();
            // Whitelist mappings go onto the same "data:" line as entries "-1_domain_ip", separated
            // by ';'. With no data, the first mapping opens the line.
            for (int i = 0; i < ip2DnsList.size(); i++)
            {
                Map<String, Object> ip2DnsMap = ip2DnsList.get(i);
                Set<String> domains = ip2DnsMap.keySet();
                for (String domain : domains)
                {
                    List<String> ips = (List<String>) ip2DnsMap.get(domain);
                    for (int j = 0; j < ips.size(); j++)
                    {
                        String ip = ips.get(j);
                        // Setting data to "" after the first entry marks the line as opened.
                        // Example: with no data, domain d and addresses ip1 and ip2 give
                        // "data:-1_d_ip1;-1_d_ip2".
                        if (data == null)
                        {
                            info.append("data:-1_" + domain + "_" + ip);
                            data = "";
                        }
                        else
                        {
                            info.append(";-1_" + domain + "_" + ip);
                        }
                    }
                }
            }
            // Written whenever dnsInfo exists, even when neither data nor mappings were added,
            // which leaves an empty line.
            info.append("\r\n");

            String dnsserver = dnsInfo.get("dnsserver");
            if (dnsserver != null)
            {
                info.append("dnsserver:").append(dnsserver).append("\r\n");
            }
        }

        String cipherSuite = systemConfig.getLinkCipher("L3VPN");
        if (cipherSuite != null)
        {
            info.append("L3VPN:").append(cipherSuite).append("\r\n");
        }

        String enginValue = systemConfig.getEnginValue("L3VPN");
        if (enginValue != null)
        {
            info.append("L3VPNENG:").append(enginValue).append("\r\n");
        }

        String gmVersion = systemConfig.getGMVersion();
        if (gmVersion != null)
        {
            info.append("GMVERSION:").append(gmVersion).append("\r\n");
        }

        // Both flags are written as "1" or "0".
        info.append("SSL:").append(systemConfig.sslProtocolSupported() ? "1" : "0").append("\r\n");
        info.append("EMMLine:").append(isEMMLineEnable() ? "1" : "0").append("\r\n");
        info.append("Candidate:").append(LineSelectionModel.getInstance().getCandidates());
        // The full text is logged before it is returned.
        Log.info(TAG, info.toString());
        return info.toString();
    }

    /**
     * 获取系统DNS服务器，以分号分隔
     */
    public String getDnsServerFromJava()
    {
        AndroidDnsServer androidDnsServer = new AndroidDnsServer();
        List<InetAddress> dnsAddresses = androidDnsServer.getDnsServer(mAppContext);
        String dnsServers = "";
        for (InetAddress address : dnsAddresses)
        {
            String hostAddress = address.getHostAddress();
            if (!TextUtils.isEmpty(hostAddress) && !hostAddress.startsWith("0."))
            {
                dnsServers = dnsServers + ";" + hostAddress;
            }
        }
        // replaceFirst takes a regex, but ';' has no special meaning there, so only the leading
        // separator is dropped.
        dnsServers = dnsServers.replaceFirst(";", "");
        Log.info(TAG, "getDnsServerFromJava getDnsServer=" + dnsServers);
        return dnsServers;
    }

    /**
     * Builds the TunConfig passed to the manager's openTunnel. The route manager is fetched once,
     * when this helper is created in the outer constructor.
     */
    private class VpnConfigUtil
    {

        private IPRcManager mManager = IPRcManager.getInstance();
        public VpnConfigUtil()
        {
        }
        
        public TunConfig createVpnConfig(String virIp){
            String host = SystemConfiguration.getInstance().getVpnHost();
            // Without a VPN host, null is returned, and openTunnel then ends with -1.
            if (TextUtils.isEmpty(host))
            {
                Log.error(TAG, "getVpnHost is empty.");
                return null;
            }
            
            // The virtual address and the VPN host are passed to whichever route lookup the line
            // flag selects.
            final List<String> specRouteIps = new ArrayList<String>();
            specRouteIps.add(virIp);
            specRouteIps.add(host);
            
            List<Pair<String, String>> routes = null;
            
            if (isVpnLineEnable())
            {
                routes = mManager.getLineRoutes(specRouteIps);
            }
            else
            {
                routes = mManager.getVpnRoutes(specRouteIps);
            }

            // When the resource DNS list is missing or empty, the fixed fallback pair is used.
            List<String> dnsserver = getDnsserver();
            if(dnsserver == null){
                dnsserver = getDefaultServer();
            }
            
            //白名单设置
            List<String> whitelist = AppStore.getInstance().getWhiteAppList();
            // Unlike isolation, the whitelist is passed as returned, which may be null; the
            // blacklist is always null.
            return createConfig(virIp, routes, dnsserver, whitelist, null);
        }
        
        /**
         * 隔离模式
         * 路由：线路路由
         * 白名单为空时填入空串
         */
        public TunConfig createIsolationConfig(String virIp){
            
            List<String> specRouteIps = new ArrayList<String>();
            String host = SystemConfiguration.getInstance().getVpnHost();
            if (TextUtils.isEmpty(host))
            {
                Log.error(TAG, "getVpnHost is empty.");
                return null;
            }
            specRouteIps.add(virIp);
            specRouteIps.add(host);
            
            // Isolation ignores the line flag and always uses line routes.
            List<Pair<String, String>> routes = mManager.getLineRoutes(specRouteIps);
           
            List<String> dnsserver = getDnsserver();
            if(dnsserver == null){
                dnsserver = getDefaultServer();
            }
            
            //白名单设置
            List<String> whitelist = AppStore.getInstance().getWhiteAppList();
            // A null or empty whitelist becomes a single empty string, so the config never carries
            // an empty whitelist.
            if(whitelist == null){
                whitelist = new ArrayList<String>();
                whitelist.add("");
            }else if(whitelist.size() == 0){
                whitelist.add("");
            }
            return createConfig(virIp, routes, dnsserver, whitelist, null);
        }
        
        private TunConfig createConfig(String virIp, List<Pair<String, String>> routes, 
                List<String> dnsserver, List<String> whitelist, List<String> blacklist){
            
            // MTU, description and launch mode are fixed here and do not depend on mMode.
            TunConfig config = new TunConfig();
            config.virIp = virIp;
            config.routes = routes;
            config.dnsServer = dnsserver;
            config.mtu = 1400;
            config.description = "GARSADEX SSL VPN";
            config.launchMode = LaunchMode.NET_TYPE_VPN;
            config.whiteList = whitelist;
            config.blackList = blacklist;
            
            return config;
        }
        
        private List<String> getDnsserver(){
            ResourceManager resourceManager = ResourceManager.getInstance();
            Map<String, String> dnsInfo = resourceManager.getDnsInfo();
            List<String> dnsListArray = null;
            if (dnsInfo != null)
            {
                String dnsserverstring = dnsInfo.get("dnsserver");
                // An absent or empty entry gives null, and so does a null dnsInfo.
                if(TextUtils.isEmpty(dnsserverstring)){
                    return null;
                }
                // Example: "a;b" gives [a, b]. ";" splits to an empty array, which the length
                // check turns into null.
                String[] dnsArray = dnsserverstring.split(";");
                if(dnsArray == null || dnsArray.length == 0)
                {
                    return null;
                }
                dnsListArray =  Arrays.asList(dnsArray);
            }
         
            return dnsListArray;
        }
        private List<String> getDefaultServer(){
            
            // Fixed fallback of two addresses, used only when the resource configuration has no
            // DNS servers.
            return Arrays.asList("114.114.114.114", "8.8.8.8");
        }
    }

    public native void nativeExit();
    private native boolean nativeStartProxy(int type,int state,String runtimeinfo, String path);

    private native void nativeStopProxy();

    private native void nativeUpdateState(int state);

    public native void nativeNetworkChanged(boolean isconnected);

    private native void nativeUpdateRuntimeInfo(String info);

    private native void nativeUpdateAclEnable(int enable);

    private native void nativeUpdateAclist(List<AllowType> list);

    private native void nativeUpdateRclist(List<ResType> list);

    private native long nativeStartCapturePacket(String filepath, int minute, long adapter, long size,
                                                 boolean should_capture_full_packet);

    private native int nativeStopCapturePacket(long handles);

    private native boolean nativeIsCaptureComplete(long handler);

    private native int nativeRestartTun();

    private native int nativeSetRunTimeInfo(String key, String value);

    /**
     * Runs at class initialization, so the library is loaded before any native method here can be
     * called. If the library is missing, class initialization fails with UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("svpnservice");
    }

}
