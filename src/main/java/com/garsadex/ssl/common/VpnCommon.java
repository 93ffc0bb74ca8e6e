/*
 * Static helpers for the VPN client: turning dotted IPv4 text into a number and back, checking
 * whether the running package carries the easy-app meta-data mark, encrypting and decrypting
 * strings as hex with a key from PublicKeyEntery, and building device identifiers. The methods
 * share no state; each reads only its arguments or the passed Context. Failures are reported
 * through the return value: -1 for a bad address, false for the mark check, an empty string for
 * the crypto methods, and null for the hardware ID.
 */
package com.garsadex.ssl.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.garsadex.ssl.rdp.utils.crypto.Base64;
import com.garsadex.ssl.rdp.utils.crypto.Crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VpnCommon
{
    private static final String TAG = "VpnCommon";

    // the metaData of easy-app
    private static final String EASYAPP_META_MARK = "com.garsadex.easyapp.version";

    // MD5 pattern has 128 bits, which is 32 hex code
    private static final int HIDMD5_LENGTH = 32;

    /**
     * To change the ip string to long type.
     */
    public static long ipToLong(String strIp)
    {
        long[] ip = new long[4];
        long invalidIp = -1;
        // The three dots are found in order; a missing dot makes indexOf return -1, so text with
        // fewer than three dots fails the position check below, e.g. "1.2.3" has position3 == -1.
        int position1 = strIp.indexOf(".");
        int position2 = strIp.indexOf(".", position1 + 1);
        int position3 = strIp.indexOf(".", position2 + 1);

        if (position1 == 0 || position2 <= position1 || position3 <= position2) return invalidIp;

        try
        {
            ip[0] = Long.parseLong(strIp.substring(0, position1));
            ip[1] = Long.parseLong(strIp.substring(position1 + 1, position2));
            ip[2] = Long.parseLong(strIp.substring(position2 + 1, position3));
            ip[3] = Long.parseLong(strIp.substring(position3 + 1));
            return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
        } catch (NumberFormatException e)
        {
            return invalidIp;
        }

    }

    /**
     * To change the long ip to string type.
     */
    public static String longToIP(long ipaddr)
    {
        StringBuffer sb;
        sb = new StringBuffer("");
        sb.append(String.valueOf((ipaddr >>> 24)));
        sb.append(".");
        sb.append(String.valueOf((ipaddr & 0x00FFFFFF) >>> 16));
        sb.append(".");
        sb.append(String.valueOf((ipaddr & 0x0000FFFF) >>> 8));
        sb.append(".");
        sb.append(String.valueOf((ipaddr & 0x000000FF)));
        return sb.toString();

    }

    /**
     * check whether it is easyapp.
     */
    public static boolean isEncapsulationApp(Context context)
    {
        boolean isEasyApp = false;

        if (null != context)
        {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();

            if (!TextUtils.isEmpty(packageName) && null != packageManager)
            {
                try
                {
                    // The meta-data flag is what fills applicationInfo.metaData for isEasyApp; a
                    // missing package leaves the result false.
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_META_DATA);
                    isEasyApp = isEasyApp(packageInfo.applicationInfo);
                } catch (PackageManager.NameNotFoundException e)
                {

                }
            }
        }

        return isEasyApp;
    }

    /**
     * Empty input, a null context and an empty key all give "", the same value as a failed
     * encryption, so callers can't tell these cases apart.
     */
    public static String encryptInfo(String info, Context context)
    {
        if (TextUtils.isEmpty(info) || context == null)
        {
            return "";
        }

        String encryptKey = PublicKeyEntery.getCryptKey(context);

        if (!TextUtils.isEmpty(encryptKey))
        {
            return encrypt(info, encryptKey);
        }

        return "";
    }

    public static String encrypt(String str, String key)
    {
        try
        {
            // The string's default-charset bytes (UTF-8 on Android) are streamed through Crypto
            // and the ciphertext returned as hex; any exception, a null input included, gives "".
            ByteArrayInputStream is = new ByteArrayInputStream(str.getBytes());
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            Crypto crypto = new Crypto(key);

            crypto.encrypt(is, os);

            return Crypto.byteToHex(os.toByteArray());

        } catch (Exception e)
        {
            Log.e(TAG, "Encrpyt string failed!");
            return "";
        }
    }

    /**
     * Mirrors encryptInfo: same key source, and "" for empty input, a null context, an empty key
     * or a failed decryption.
     */
    public static String decryptInfo(String encrytInfo, Context context)
    {
        if (TextUtils.isEmpty(encrytInfo) || context == null)
        {
            return "";
        }

        String decryptKey = PublicKeyEntery.getCryptKey(context);

        if (!TextUtils.isEmpty(decryptKey))
        {
            return decrypt(encrytInfo, decryptKey);
        }
        return "";
    }

    public static String decrypt(String str, String key)
    {
        try
        {
            Crypto crypto = new Crypto(key);
            byte[] datas = Crypto.hexToByte(str);

            ByteArrayInputStream is = new ByteArrayInputStream(datas);
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            crypto.decrypt(is, os);

            // An empty result is only logged; the empty string from os.toString() is still
            // returned.
            if (os.size() <= 0)
            {
                Log.e("MDM", "Decrypt string output stream size is 0");
            }

            return os.toString();

        } catch (Exception e)
        {
            Log.e(TAG, "Decrpyt string failed!");
            return "";
        }
    }

    private static boolean isEasyApp(ApplicationInfo appinfo)
    {
        if (null != appinfo && appinfo.metaData != null)
        {
            // Bundle.getString reads a non-string value under the key as null, so only a non-empty
            // string marks the package.
            String mark = appinfo.metaData.getString(EASYAPP_META_MARK);

            if (!TextUtils.isEmpty(mark))
            {
                return true;
            }
        }

        return false;
    }

    public static String getHardwareIdByContext(Context c)
    {
        if (c == null)
        {
            com.garsadex.bugreport.logger.Log.info(TAG, "getHardwareIdByContext WeakReference get null");
            return null;
        }
        TelephonyManager telManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        // Three sources are tried in order, each only when the one before gave null: the telephony
        // device ID, the secure ANDROID_ID setting, then the Wi-Fi MAC address.
        String devID = telManager.getDeviceId();
        if (devID == null)
        {
            devID = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (devID == null)
        {
            WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            devID = info.getMacAddress();
        }

        String hardwareId = null;
        if (devID == null)
        {
            com.garsadex.bugreport.logger.Log.error(TAG, "Can't get device's hardware Information.");
        }
        else
        {
            MessageDigest md;
            try
            {
                // The ID is hashed with MD5 and each of the 16 bytes written as two uppercase hex
                // digits, giving 32 characters; null is returned when no ID was found or MD5 is
                // unavailable.
                md = MessageDigest.getInstance("MD5");
                byte[] md5value = md.digest(devID.getBytes());
                StringBuilder sb = new StringBuilder(HIDMD5_LENGTH);
                for (byte b : md5value)
                {
                    sb.append(String.format("%02X", b));
                }
                hardwareId = sb.toString();
            } catch (NoSuchAlgorithmException e)
            {
                com.garsadex.bugreport.logger.Log.error(TAG, "Can't generate device's hardware ID.", e);
            }
        }
        return hardwareId;
    }

    public static String getModelByContext(Context c)
    {
        // The context is not used; the device model name is returned Base64-encoded.
        String model = Build.MODEL;
        return Base64.encodeToString(model.getBytes(), 0);
    }

    public static String getMacAddressByContext(Context context)
    {
        // A missing Wi-Fi MAC is replaced by an all-zero dashed MAC string, so this never returns
        // null.
        String devID = DeviceInfo.getWifiMac(context);
        if (devID == null)
        {
            devID = "00-00-00-00-00-00";
        }

        return devID;
    }

}
