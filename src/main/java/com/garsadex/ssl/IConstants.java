package com.garsadex.ssl;

/**
 * Public constants of the SDK.
 */
public interface IConstants {

    /**
     * These are the values passed to OnStatusChangedListener.onStatusCallback.
     */
    enum VPNStatus {
        VPNOFFLINE,
        VPNONLINE,
        VPNRECONNECTED
    }

    enum SdkMode {
        COMMON,
        BYPASS
    }

    enum DeviceLanguage {
        CHINESE,
        ENGLISH
    }

    enum LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR,
        FATAL
    }

    /**
     * EASYAPP runs without the VPN service; L3VPN starts the tunnel.
     */
    enum VPNMode {
        EASYAPP,
        L3VPN
    }
}
