package stubs.engine;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.l3vpn.service.LoginState;
import com.garsadex.ssl.l3vpn.service.ResType;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.l3vpn.service.VpnStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the native L3VPN proxy behind VpnServiceManager (library "svpnservice"): it opens
 * the tunnel with the virtual IP the gateway stand-in hands the session, reports the status as
 * the engine does over JNI, and answers DTGarsadexTunnelSocket's probe with "0" on a loopback UDP
 * port while it runs. While it runs, a state update from offline to online brings the tunnel up on
 * the current session as the engine does; the other update calls only record what they are given.
 */
@Implements(VpnServiceManager.class)
public class ShadowVpnServiceManager {
    private static final String TAG = "ShadowVpnServiceManager";
    private static final String PROBE_REQUEST = "sfminiconnect://sslvpnclient/vpn_query?";
    private static final byte[] PROBE_ACK = "0".getBytes(StandardCharsets.US_ASCII);

    private static volatile String sRuntimeInfo;
    private static volatile int sState = -1;
    private static volatile List<ResType> sResources;
    private static volatile boolean sNetworkConnected;
    private static final AtomicInteger sNetworkChangedCount = new AtomicInteger();
    private static final AtomicInteger sRestartTunCount = new AtomicInteger();
    private static final Map<String, String> sRunTimeInfoPairs = new ConcurrentHashMap<String, String>();
    private static volatile boolean sRunning;
    private static volatile DatagramSocket sProbe;

    @RealObject
    private VpnServiceManager realObject;

    public static String lastRuntimeInfo() {
        return sRuntimeInfo;
    }

    /** The last LoginState value given to nativeStartProxy or nativeUpdateState, -1 if none. */
    public static int lastState() {
        return sState;
    }

    public static List<ResType> lastResources() {
        return sResources;
    }

    public static int networkChangedCount() {
        return sNetworkChangedCount.get();
    }

    public static boolean lastNetworkConnected() {
        return sNetworkConnected;
    }

    public static int restartTunCount() {
        return sRestartTunCount.get();
    }

    /** The pairs given to nativeSetRunTimeInfo. */
    public static Map<String, String> runTimeInfoPairs() {
        return Collections.unmodifiableMap(sRunTimeInfoPairs);
    }

    public static boolean isProxyRunning() {
        return sRunning;
    }

    @Resetter
    public static void reset() {
        stopProbe();
        sRunning = false;
        sRuntimeInfo = null;
        sState = -1;
        sResources = null;
        sNetworkConnected = false;
        sNetworkChangedCount.set(0);
        sRestartTunCount.set(0);
        sRunTimeInfoPairs.clear();
    }

    /**
     * Returns false without dispatching when there is no virtual IP or no tunnel fd;
     * VpnServiceManager then reports DISCONNECTED/31 itself.
     */
    @Implementation
    protected boolean nativeStartProxy(int type, int state, String runtimeinfo, String path) {
        sRuntimeInfo = runtimeinfo;
        sState = state;

        String virIp = virtualIpOfSession();
        if (virIp == null) {
            return false;
        }

        int fd = realObject.openTunnel(virIp);
        if (fd < 0) {
            Log.error(TAG, "no tunnel fd for " + virIp);
            return false;
        }

        connected();
        return true;
    }

    /** The virtual IP the gateway stand-in handed the current session, null (logged) if none. */
    private String virtualIpOfSession() {
        GatewayStandIn gateway = GatewayStandIn.current();
        String session = realObject.getSession();
        String virIp = gateway == null ? null : gateway.virtualIpOf(session);
        if (virIp == null) {
            Log.error(TAG, "no virtual IP for session " + session);
        }
        return virIp;
    }

    private void connected() {
        // The probe answers before CONNECTED goes out, so a listener may probe right away.
        startProbe();
        sRunning = true;
        realObject.dispatchVpnStatusChangedEvent(VpnStatus.VPN_STATUS_CONNECTED.intValue(), 0);
    }

    @Implementation
    protected void nativeStopProxy() {
        stopProbe();
        if (sRunning) {
            sRunning = false;
            realObject.dispatchVpnStatusChangedEvent(VpnStatus.VPN_STATUS_DISCONNECTED.intValue(), 12);
        }
    }

    @Implementation
    protected void nativeUpdateState(int state) {
        int previous = sState;
        sState = state;
        if (sRunning && previous == LoginState.LOGIN_STATE_OFFLINE.intValue()
                && state == LoginState.LOGIN_STATE_ONLINE.intValue() && virtualIpOfSession() != null) {
            connected();
        }
    }

    @Implementation
    protected void nativeUpdateRuntimeInfo(String info) {
        sRuntimeInfo = info;
    }

    @Implementation
    protected void nativeUpdateRclist(List<ResType> list) {
        sResources = list == null ? null : new ArrayList<ResType>(list);
    }

    @Implementation
    protected void nativeNetworkChanged(boolean isconnected) {
        sNetworkConnected = isconnected;
        sNetworkChangedCount.incrementAndGet();
    }

    @Implementation
    protected int nativeRestartTun() {
        sRestartTunCount.incrementAndGet();
        return 0;
    }

    @Implementation
    protected int nativeSetRunTimeInfo(String key, String value) {
        sRunTimeInfoPairs.put(key, value);
        return 0;
    }

    /** Listens where DTGarsadexTunnelSocket sends its probe; no port property, no answerer. */
    private static void startProbe() {
        stopProbe();
        Integer port = Integer.getInteger("garsadex.tunnel.probe.port");
        if (port == null) {
            Log.info(TAG, "garsadex.tunnel.probe.port not set, the tunnel probe goes unanswered");
            return;
        }
        String host = System.getProperty("garsadex.tunnel.probe.host", "127.0.0.1");
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(host, port));
        } catch (IOException e) {
            Log.error(TAG, "cannot open the tunnel probe port " + host + ":" + port, e);
            return;
        }
        sProbe = socket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                answerProbes(socket);
            }
        }, "tunnel-probe");
        thread.setDaemon(true);
        thread.start();
    }

    private static void answerProbes(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(in);
                String request = new String(in.getData(), in.getOffset(), in.getLength(), StandardCharsets.UTF_8);
                if (request.startsWith(PROBE_REQUEST)) {
                    socket.send(new DatagramPacket(PROBE_ACK, PROBE_ACK.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    Log.error(TAG, "tunnel probe answerer failed", e);
                }
                return;
            }
        }
    }

    private static void stopProbe() {
        DatagramSocket socket = sProbe;
        sProbe = null;
        if (socket != null) {
            socket.close();
        }
    }
}
