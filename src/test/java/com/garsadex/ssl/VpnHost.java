package com.garsadex.ssl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.garsadex.ssl.common.ErrorCode;
import com.garsadex.ssl.l3vpn.service.EasyappSvpnService;
import com.garsadex.ssl.service.timeqry.TimeQryService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import stubs.engine.GatewayStandIn;

/**
 * Plays the app around the SDK, and the parts of Android that Robolectric leaves out: the user who
 * grants the VPN permission, the system that creates started and bound services. Each step waits
 * by idling the main looper.
 */
public class VpnHost implements LoginResultListener, OnStatusChangedListener, RandCodeListener {
    static {
        // A free local UDP port for the tunnel probe. The socket closes on leaving the try, so
        // nothing stays bound to it.
        try (DatagramSocket probe = new DatagramSocket()) {
            System.setProperty("garsadex.tunnel.probe.host", "127.0.0.1");
            System.setProperty("garsadex.tunnel.probe.port", String.valueOf(probe.getLocalPort()));
        } catch (Exception e) {
            // A failure here fails the class load, and with it every test that uses VpnHost.
            throw new IllegalStateException(e);
        }
    }

    public final GatewayStandIn gateway;
    public final Application app = RuntimeEnvironment.getApplication();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * One SDK for the whole process, shared by every host, so close() must remove this host's
     * listener.
     */
    public final GarsadexAuthManager sdk = GarsadexAuthManager.getInstance();
    public ServiceController<EasyappSvpnService> vpnService;
    public ServiceController<TimeQryService> timeQryService;
    /**
     * false answers the permission request with RESULT_CANCELED.
     */
    public boolean grantVpn = true;
    /** How many start commands the VPN service got. */
    public volatile int vpnStarts;

    /**
     * Written by SDK callbacks, possibly on other threads, and read by the waiting test thread.
     */
    public volatile String result;
    public volatile ErrorCode failedCode;
    public volatile String failedMessage;
    public volatile int processType;
    public volatile BaseMessage processMessage;
    public volatile IConstants.VPNStatus lastStatus;
    public volatile boolean randCodeShown;

    public VpnHost() throws Exception {
        gateway = new GatewayStandIn().start();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network to start with. Tests switch to mobile to cause a network
        // change.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Robolectric does not bind services itself, so the time query action is mapped to this
        // service's binder.
        timeQryService = Robolectric.buildService(TimeQryService.class).create();
        Intent bind = new Intent("com.garsadex.ssl.vpn.sdk.action.ACTION_TIMEQRY").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, TimeQryService.class), timeQryService.get().onBind(bind));
        sdk.setLoginResultListener(this).setRandCodeListener(this).addStatusChangedListener(this);
    }

    public URL url() throws Exception {
        return new URL(gateway.url());
    }

    /** Starts a new attempt: forgets the last result. */
    public VpnHost reset() {
        // Only the answer to an attempt is cleared. processType, lastStatus and randCodeShown are
        // kept.
        result = null;
        failedCode = null;
        failedMessage = null;
        processMessage = null;
        return this;
    }

    /** Idles the main looper and plays the host until the condition holds, 1000 steps (20 s) at most. */
    public boolean await(BooleanSupplier condition) throws InterruptedException {
        return await(1000, condition);
    }

    public boolean await(int steps, BooleanSupplier condition) throws InterruptedException {
        // counted in steps: this package is instrumented, so System.currentTimeMillis() here is
        // Robolectric's clock, which idling does not move
        for (int step = 0; step < steps; step++) {
            // Runs what was posted to the main thread, then answers whatever the SDK asked of the
            // host.
            shadowOf(Looper.getMainLooper()).idle();
            playHost();
            if (condition.getAsBoolean()) {
                return true;
            }
            // A real 20 ms sleep that lets SDK threads move on.
            Thread.sleep(20);
        }
        return false;
    }

    public boolean awaitResult() throws InterruptedException {
        return await(() -> result != null);
    }

    private void playHost() {
        // The permission request shows up as an activity started for result. When granting,
        // prepare must return null from then on.
        if (shadowOf(activity).getNextStartedActivityForResult() != null) {
            if (grantVpn) {
                ShadowVpnService.setPrepareResult(null);
            }
            sdk.onActivityResult(1, grantVpn ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        }
        Intent started = shadowOf(app).getNextStartedService();
        // Only the VPN service is played. Any other started service is taken off the queue and
        // dropped.
        if (started != null && started.getComponent() != null
                && started.getComponent().getClassName().equals(EasyappSvpnService.class.getName())) {
            // Created once and reused, so each later start is a new command to the same instance.
            if (vpnService == null) {
                vpnService = Robolectric.buildService(EasyappSvpnService.class, started).create();
            }
            vpnService.withIntent(started).startCommand(0, 1);
            vpnStarts++;
        }
    }

    @Override
    public void onLoginSuccess() {
        result = "success";
    }

    @Override
    public void onLoginFailed(ErrorCode code, String message) {
        failedCode = code;
        failedMessage = message;
        result = "failed";
    }

    @Override
    public void onLoginProcess(int type, BaseMessage message) {
        processType = type;
        processMessage = message;
        result = "process";
    }

    @Override
    public void onStatusCallback(IConstants.VPNStatus status, StatusChangedReason reason) {
        lastStatus = status;
    }

    @Override
    public void onShowRandCode(android.graphics.drawable.Drawable drawable) {
        randCodeShown = drawable != null;
    }

    /** Logs out if still online, stops listening and stops the gateway. */
    public void close() throws Exception {
        if (sdk.queryStatus() == IConstants.VPNStatus.VPNONLINE) {
            // the SDK's last reported status is process-wide: wait until listeners were told
            lastStatus = null;
            sdk.vpnLogout();
            // At most 250 steps (about 5 s).
            await(250, () -> lastStatus == IConstants.VPNStatus.VPNOFFLINE);
        }
        sdk.removeStatusChangedListener(this);
        // the monitor is a process-wide singleton, while each test has its own application
        com.garsadex.ssl.service.netmonitor.NetworkMonitor.getInstance().stopMonitor(app);
        gateway.close();
    }
}
