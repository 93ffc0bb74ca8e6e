/*
 * Drives the manager's password login in Robolectric with a local URL and checks the errors it
 * reports before any request is sent. The test class is its own LoginResultListener: onLoginFailed
 * stores the code, and login runs the main looper until idle so that posted callbacks have arrived
 * before the stored code is read. The manager is a singleton, so a listener set in one test stays
 * registered for the next.
 */
package com.garsadex.ssl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.garsadex.ssl.common.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.ref.WeakReference;
import java.net.URL;

/** The checks that GarsadexAuthManager makes before it reaches the network. */
@RunWith(RobolectricTestRunner.class)
public class GarsadexAuthManagerTest implements LoginResultListener {
    private final GarsadexAuthManager sdk = GarsadexAuthManager.getInstance();
    private ErrorCode failed;

    public void onLoginSuccess() { }
    public void onLoginFailed(ErrorCode code, String msg) { failed = code; }
    public void onLoginProcess(int type, BaseMessage msg) { }

    private ErrorCode login(String user) throws Exception {
        sdk.startPasswordAuthLogin(RuntimeEnvironment.getApplication(), Robolectric.setupActivity(Activity.class),
                IConstants.VPNMode.EASYAPP, new URL("https://127.0.0.1:1"), user, "pw");
        // Runs the tasks queued on the main looper, so a failure posted there reaches
        // onLoginFailed before failed is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return failed;
    }

    @Test
    public void missingOrCollectedListenerThrows() throws Exception {
        assertThrows(SFException.class, () -> sdk.setLoginResultListener(null));
        // Only a weak reference holds the listener; the loop calls the collector until it is
        // cleared, so the manager is left with a collected listener and login is expected to throw
        // SFException.
        WeakReference<Object> ref = new WeakReference<>(new GarsadexAuthManagerTest());
        sdk.setLoginResultListener((LoginResultListener) ref.get());
        while (ref.get() != null) {
            System.gc();
        }
        assertThrows(SFException.class, () -> login("alice"));
    }

    @Test
    public void emptyUserOrNoNetworkFails() throws Exception {
        sdk.setLoginResultListener(this);
        // An empty user name gives SF_ERROR_PASSWOR_INVALID while the network is still available.
        assertEquals(ErrorCode.SF_ERROR_PASSWOR_INVALID, login(""));
        // Marks the active Wi-Fi network as disconnected, so a valid user name now fails with
        // SF_ERROR_NET_INVALID.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.DISCONNECTED));
        assertEquals(ErrorCode.SF_ERROR_NET_INVALID, login("alice"));
    }
}
