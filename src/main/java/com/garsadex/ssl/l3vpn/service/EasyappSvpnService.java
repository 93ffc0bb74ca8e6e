/*
 * Android VpnService that hands its lifecycle to the shared VpnServiceManager: on creation it
 * builds a TunnelManager bound to itself, and start and revoke are forwarded together with that
 * manager, stop without it. TunnelManager turns a TunConfig into a VpnService.Builder setup (a /32
 * virtual address, MTU, session name, DNS servers, routes and allowed packages) and holds the
 * single established descriptor. RouteUtil splits inclusive IPv4 ranges into aligned CIDR routes.
 * IManager and ICallback are the contracts between this service and the manager.
 */
package com.garsadex.ssl.l3vpn.service;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Pair;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.utils.IOUtils;

import java.net.Socket;
import java.util.List;

public class EasyappSvpnService extends VpnService
{
    private static final String TAG = "TunnelService";
    
    private VpnServiceManager mVpnManager;
    private IManager mTunManager;
    
    private static final String LAUNCH_TYPE_KEY = "vpnservice.launch.nettype";
    private static final String LOGIN_STATE_KEY = "vpnservice.launch.loginstate";
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.info(TAG, "VpnService onCreate.");
        // The manager is a process-wide singleton, while the TunnelManager belongs to this service
        // instance and is what the callbacks receive.
        mVpnManager = VpnServiceManager.getInstance();
        mTunManager = new TunnelManager(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        Log.info(TAG, "VpnService onStartCommand, TunnelService start." + Log.getTimestamp());
        
        // START_STICKY below lets the system restart the service with a null intent, so that case
        // is only logged and nothing is forwarded.
        if(intent == null)
        {
            Log.info(TAG, "VpnService onStartCommand, TunnelService start. intent is null");
        }
        else
        {
            mVpnManager.onServiceStart(mTunManager,getLaunchMode(intent), getLoginState(intent));
        }
        
        return START_STICKY;
    }
    
    
    @Override
    public void onRevoke()
    {
        super.onRevoke();
        Log.info(TAG, "VpnService onRevoke, TunnelService permission already revoke.");
        // Called when VPN permission is withdrawn; the manager gets the same TunnelManager it
        // received at start.
        mVpnManager.onServiceRevoke(mTunManager);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.info(TAG, "VpnService onDestroy, TunnelService stop.");
        // The manager is told first; the TunnelManager reference is dropped only afterwards.
        mVpnManager.onServiceStop();
        mTunManager = null;
    }
    
    private LaunchMode getLaunchMode(Intent intent)
    {
        // A missing extra is read as -1 and passed to valueOf unchanged; the same holds for the
        // login state below.
        return LaunchMode.valueOf(intent.getIntExtra(LAUNCH_TYPE_KEY, -1));
    }
    
    private LoginState getLoginState(Intent intent)
    {
        return LoginState.valueOf(intent.getIntExtra(LOGIN_STATE_KEY, -1));
    }
    
    /**
     * Operations the manager calls on the tunnel; protect marks a socket so its traffic goes
     * around the VPN instead of back into it.
     */
    public interface IManager
    {
        ParcelFileDescriptor openTunnel(TunConfig config);
        
        boolean protect(final Socket socket);
        
        boolean protect(int socketfd);
        
        void closeTunnel();
    }
    
    /**
     * Hooks this service calls on VpnServiceManager from onStartCommand, onRevoke and onDestroy.
     */
    public interface ICallback
    {
        void onServiceStart(IManager manager, LaunchMode mode, LoginState state);
        
        void onServiceRevoke(IManager manager);
        
        void onServiceStop();
    }
    
    private static class RouteUtil
    {
        private static final String TAG = "RouteUtil";
        
        /**
         * Compared against the IPRcManager.ipToLong results to reject addresses it could not
         * parse.
         */
        private static final int INVALID_HOST = -100;
        
        /**
         * SUBNETMASK[i] is 2^i, the address count of a block whose prefix length is
         * SUBNETMASK_LEN[i] = 32 - i; the largest entry, 2^28, is a /4.
         */
        private static final long[] SUBNETMASK = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456};
        
        private static final int[] SUBNETMASK_LEN = new int[] {32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15,
            14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4};
        
        private VpnService.Builder mBuilder;
        
        public RouteUtil(VpnService.Builder builder)
        {
            mBuilder = builder;
        }
        
        public void addRoute(final String host) throws IllegalArgumentException
        {
            // A single host becomes the range host..host, which always ends up as one /32 route.
            addRoute(host, host);
        }
        
        public void addDnsRoute(final String host)
        {
            // Builder errors such as a malformed address are logged and swallowed, so one bad DNS
            // entry doesn't stop the rest.
            try
            {
                mBuilder.addDnsServer(host);
            }
            catch (Exception e)
            {
                Log.error(TAG, "add Dns Server failed, address is " + host);
            }
        }
        
        public void addRoute(final String start, final String end) throws IllegalArgumentException
        {
            // An unparsable endpoint or a start above the end throws IllegalArgumentException;
            // addRoutes catches it per entry.
            long ipStart = IPRcManager.ipToLong(start);
            long ipEnd = IPRcManager.ipToLong(end);
            
            if (ipStart == INVALID_HOST || ipEnd == INVALID_HOST || ipStart > ipEnd)
            {
                throw new IllegalArgumentException("Invalid host, start = " + ipStart + ",end = " + ipEnd);
            }
            
            addRoute(ipStart, ipEnd, mBuilder);
            
        }
        
        private void addRoute(long start, long end, VpnService.Builder builder)
        {
            // 如果结束IP不为-1，则包含结束IP
            if (end != -1)
            {
                end++;
            }
            
            long total = end - start;
            long ip = start;
            // 将ip段换算成子网掩码的路由信息
            while (ip < end)
            {
                // An odd address can't start any block larger than one, so it gets its own /32 and
                // the loop moves on.
                if (ip % 2 == 1)// 单地址IP不能包含在子网内，要单独添加路由
                {
                    String host = IPRcManager.makeIpStr(ip);
                    try
                    {
                        Log.debug(TAG, "add route,host: " + host + ", subnetmask: 32");
                        builder.addRoute(host, 32);
                    }
                    catch (IllegalArgumentException e)
                    {
                        Log.error(TAG, "add route failed, invalid argument, host = " + host);
                    }
                    ip++;
                    total--;
                    continue;
                }
                
                // 拆分IP段，必须从小端地址开始
                for (int i = SUBNETMASK.length - 1; i >= 0; i--)
                {
                    if (ip % SUBNETMASK[i] == 0 && SUBNETMASK[i] <= total)
                    {
                        String host = IPRcManager.makeIpStr(ip);
                        try
                        {
                            Log.debug(TAG, "add route,host: " + host + ", subnetmask: " + SUBNETMASK_LEN[i]);
                            builder.addRoute(host, SUBNETMASK_LEN[i]);
                        }
                        catch (IllegalArgumentException e)
                        {
                            Log.error(TAG, "add route failed, invalid host = " + host + ",submasklen = " + SUBNETMASK_LEN[i]);
                        }
                        // A block the builder rejected is still counted as covered, so the rest of
                        // the range is still processed.
                        ip += SUBNETMASK[i];
                        total -= SUBNETMASK[i];
                        break;
                    }
                }
                
            }
        }
    }
    
    /**
     * TunnelManager
     * 隧道管理类：这里封装了业务运行通道的创建与销毁，对外隐藏了 VpnService.Builder & Descriptor 这2个概念；
     */
    public static final class TunnelManager implements IManager
    {
        
        private VpnService mService;
        /**
         * Null whenever no tunnel is open or the last establish failed.
         */
        private ParcelFileDescriptor mDescriptor; // VPN隧道
        
        public TunnelManager(VpnService service)
        {
            mService = service;
            mDescriptor = null;
        }
        
        // 创建隧道
        @Override
        public ParcelFileDescriptor openTunnel(TunConfig config)
        {
            Log.info(TAG, "openTunnel begin..." + Log.getTimestamp());
            
            // A bad config is a caller error and throws, unlike builder failures, which are
            // reported as a status event.
            if (config == null || !config.isValid())
                throw new IllegalArgumentException(" config is " + config);
            
            // Any earlier tunnel is closed before a new one is built, so at most one descriptor is
            // held.
            closeTunnel();
            try
            {
                // Builder is an inner class of VpnService, so it has to be created through the
                // service instance.
                Builder builder = mService.new Builder(); // 对外隐藏了Builder的实例化方式
                setupConfig(builder, config); // 设置了虚拟隧道配置，如DNS/MTU等
                // establish returns null when the app has not been prepared for VPN, so a null
                // result can come back without any exception.
                mDescriptor = builder.establish(); // 建立虚拟隧道，获取Descriptor
            }
            catch (Exception e)
            {
                Log.error(TAG, "openTunnel failed, config is " + config.toString()); // 细粒度日志
                e.printStackTrace();
                
                // After a failure mDescriptor is still null from closeTunnel, so null is returned
                // after the disconnected status is sent.
                VpnServiceManager.getInstance().dispatchVpnStatusChangedEvent(VpnStatus.VPN_STATUS_DISCONNECTED.intValue(),
                    32);
            }
            
            Log.info(TAG, "openTunnel end..." + Log.getTimestamp());
            
            
            return mDescriptor;
        }
        
        @Override
        public boolean protect(int socketfd)
        {
            // Both protect overloads delegate to VpnService.protect, which returns false when the
            // socket could not be excluded from the tunnel.
            return mService.protect(socketfd);
        }
        
        @Override
        public boolean protect(final Socket socket)
        {
            return mService.protect(socket);
        }
        
        @Override
        public void closeTunnel()
        {
            IOUtils.closeQuietly(mDescriptor);
            // Clearing the field after closing means later calls see no open tunnel.
            mDescriptor = null;
            Log.info(TAG, "opt_l3vpn_close_tunnel");
        }
        
        private void setupConfig(Builder builder, TunConfig config)
        {
            // Sets the /32 virtual address, MTU and session label, then DNS servers and routes,
            // then the allowed apps; with a non-empty white list only those packages use the
            // tunnel.
            builder.addAddress(config.virIp, 32);
            builder.setMtu(config.mtu);
            builder.setSession(config.description);
            
            // add dns/route to tunnel
            addRoutes(builder, config);
            // add white apps
            addAllowedApplications(builder, config);

        }
        
        // 添加路由表：域名、子网
        private void addRoutes(Builder builder, TunConfig config)
        {
            RouteUtil util = new RouteUtil(builder);

            // add dns servers; an invalid host or range is skipped, and the entries after it are
            // still added
            List<String> dnsServerList = config.dnsServer;
            if (dnsServerList != null)
            {
                int dnsServerSize = dnsServerList.size();
                for (int i = 0; i < dnsServerSize; ++i)
                {
                    // 跳过无效的DNS地址 0.0.0.0
                    if (!TextUtils.equals(dnsServerList.get(i), "0.0.0.0"))
                    {
                        // Each usable DNS server is added both as a resolver and as a /32 route,
                        // so queries to it are sent into the tunnel.
                        util.addDnsRoute(dnsServerList.get(i));
                        try
                        {
                            util.addRoute(dnsServerList.get(i));
                        }
                        catch (IllegalArgumentException e)
                        {
                            Log.error(TAG, "setupConfig failed, invalid host."); // 细粒度日志
                            e.printStackTrace();
                        }
                    }
                }
            }

            // add host route
            List<Pair<String, String>> routes = config.routes;
            // Each pair is an inclusive start and end address; a bad pair is logged and the loop
            // goes on to the next.
            for (int i = 0; routes != null && i < routes.size(); i++)
            {
                Pair<String, String> route = routes.get(i);
                try
                {
                    util.addRoute(route.first, route.second);
                }
                catch (IllegalArgumentException e)
                {
                    Log.error(TAG, "setupConfig failed, invalid host."); // 细粒度日志
                    e.printStackTrace();
                }
            }
            
        }
        
        // 添加白名单应用
        private void addAllowedApplications(Builder builder, TunConfig config)
        {
            // addAllowedApplication exists only from API 21, so older versions get no per-app
            // filter.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                Log.error(TAG, "addallowedApplication is not support,for android version is lowwer than 5.0 ");
                return;
            }
            List<String> whitelistApps = config.whiteList;
            // With no allowed apps added, the builder applies no per-app filter and all apps use
            // the VPN.
            if (whitelistApps == null || whitelistApps.size() == 0)
            {
                Log.error(TAG, "whitelistApps is empty!");
                return;
            }
            
            // A package that is not installed is skipped, and the ones after it are still added.
            int size = whitelistApps.size();
            for (int i = 0; i < size; i++)
            {
                String packagename = whitelistApps.get(i);
                try
                {
                    builder.addAllowedApplication(packagename);
                    Log.info(TAG, "add whitelistApp: " + packagename); // 细粒度日志
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    Log.error(TAG, "addAllowedApplications failed, invalid host."); // 细粒度日志
                    e.printStackTrace();
                }
            }
        }
        
        // 添加黑名单应用
        private void addDisAllowedApplications(Builder builder, TunConfig config)
        {
            // A builder refuses to mix allowed and disallowed apps, so this list can't be applied
            // on a builder that already has allowed apps.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                Log.error(TAG, "adddisallowedApplication is not support,for android version is lowwer than 5.0 ");
                return;
            }
            List<String> blackApps = config.blackList;
            // Only a null list returns early; an empty one just runs the loop zero times.
            if (blackApps == null)
            {
                Log.error(TAG, "blackListApps is null!!");
                return;
            }
            
            // A package that is not installed is skipped, and the ones after it are still added.
            int size = blackApps.size();
            for (int i = 0; i < size; i++)
            {
                String packagename = blackApps.get(i);
                try
                {
                    builder.addDisallowedApplication(packagename);
                    Log.info(TAG, " add blacklistApp: " + packagename); // 细粒度日志
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    Log.error(TAG, "addDisAllowedApplications failed, invalid host."); // 细粒度日志
                    e.printStackTrace();
                }
            }
        }
    }
    
}
