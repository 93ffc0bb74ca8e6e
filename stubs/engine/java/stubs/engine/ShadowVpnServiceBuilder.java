package stubs.engine;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Android's tun device behind VpnService.Builder: it records what the tunnel is
 * configured with, and establish() hands out a descriptor of a temp file instead of a tun fd.
 * Only the Builder methods EasyappSvpnService calls are shadowed.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** What one Builder was given; addresses and routes are written "ip/prefix". */
    public static final class Config {
        public final List<String> addresses = new ArrayList<String>();
        public int mtu;
        public String session;
        public final List<String> routes = new ArrayList<String>();
        public final List<String> dnsServers = new ArrayList<String>();
        public final List<String> allowedApps = new ArrayList<String>();
        public final List<String> disallowedApps = new ArrayList<String>();
        /** The file behind the descriptor establish() returned, or null. */
        public File tunFile;
    }

    private static volatile Config sLastConfig;

    @RealObject
    private VpnService.Builder realObject;

    private Config mConfig;

    /** The configuration of the last Builder that was given anything, or null. */
    public static Config lastConfig() {
        return sLastConfig;
    }

    @Resetter
    public static void reset() {
        sLastConfig = null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        config().addresses.add(address + "/" + prefixLength);
        return realObject;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        config().mtu = mtu;
        return realObject;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        config().session = session;
        return realObject;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        config().routes.add(address + "/" + prefixLength);
        return realObject;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        config().dnsServers.add(address);
        return realObject;
    }

    /** Like Android, refuses a package that is not installed. */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // Allowed and disallowed apps can both be added here, unlike Android, which throws
        // UnsupportedOperationException once the other kind was added.
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        config().allowedApps.add(packageName);
        return realObject;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        config().disallowedApps.add(packageName);
        return realObject;
    }

    /**
     * This always hands out a descriptor, unlike Android, which returns null when the app is not
     * prepared to run a VPN.
     */
    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File tun = File.createTempFile("tun", ".dev");
            tun.deleteOnExit();
            config().tunFile = tun;
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            throw new IllegalStateException("cannot create the tun stand-in", e);
        }
    }

    private Config config() {
        if (mConfig == null) {
            mConfig = new Config();
            sLastConfig = mConfig;
        }
        return mConfig;
    }
}
