/*
 * Tracks the device's network and keeps, for Wi-Fi and for mobile separately, the last chosen line
 * as one JSON document in the app's private SharedPreferences, so callers can decide whether to
 * select a line again. startMonitor must run first: it stores the application context that every
 * preference read and write needs, and it creates the receiver that the listener register and
 * unregister methods forward to. updateCacheNetworkInfo parses the stored JSON with fromJson,
 * replaces the block for the current network type, and writes everything back through toJson,
 * while the getters read single fields straight from the stored JSON. isNeedSelectLine chains the
 * checks in order: cache age, then stored host against requested host, then whether the network
 * check info changed.
 */
package com.garsadex.ssl.service.netmonitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.line.LineResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络信息管理类，监听用户网络的变化
 */
public class NetworkMonitor {
    private static final String TAG = "NetworkMonitor";

    private static final String PROTO_HTTPS_HEAD = "https://";
    private static final String PROTO_HTTP_HEAD = "http://";

    /**
     * Everything this class stores lives in this one preferences file, and clearSelectLineCache
     * wipes the whole file.
     */
    private static final String PREFERENCE_NAME = "com.network.prefs";

    /**
     * 缓存在SharePreference中的key值
     */
    private static final String KEY_NETWORK_CACHE_INFO = "key.NETWORK_CACHE_INFO";

    /**
     * 优选线路有效期，有效期内不自动重新选路
     */
    private static final long CACHE_VALID_PERIOD = 24 * 60 * 60 * 1000; //24H*60M*60S*1000Ms

    /**
     * Non-null only between startMonitor and stopMonitor; the four listener methods call it
     * directly, so they need startMonitor to have run first.
     */
    private NetworkMonitorReceiver mNetworkMonitorReceiver = null;
    /**
     * Set by both startMonitor and stopMonitor; while it is null, preference reads return "" and
     * writes are skipped.
     */
    private Context mAppContext;

    private NetworkMonitor() {

    }

    /**
     * Holder idiom: INSTANCE is created when SingletonHolder is first loaded, which happens on the
     * first getInstance call, and class initialization runs only once.
     */
    public static final NetworkMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final NetworkMonitor INSTANCE = new NetworkMonitor();
    }

    /**
     * Keeps the application context rather than the passed one, so a short-lived context is not
     * held; calling this again re-stores the context but registers only one receiver.
     */
    public void startMonitor(final Context context) {
        mAppContext = context.getApplicationContext();

        if (mNetworkMonitorReceiver == null) {
            mNetworkMonitorReceiver = new NetworkMonitorReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

            // Registered on the application context, which is also where stopMonitor unregisters,
            // so the two calls use the same context.
            mAppContext.registerReceiver(mNetworkMonitorReceiver, filter);
        }
    }

    /**
     * Also stores the application context, so the cache methods keep working even when stopMonitor
     * is the first call made.
     */
    public void stopMonitor(final Context context) {
        mAppContext = context.getApplicationContext();
        if (mNetworkMonitorReceiver != null) {
            mAppContext.unregisterReceiver(mNetworkMonitorReceiver);
            // Clearing the field lets a later startMonitor create and register a fresh receiver.
            mNetworkMonitorReceiver = null;
        }
    }

    private boolean isAppContextValid() {
        if (mAppContext == null) {
            Log.debug(TAG, "App Context is invalid.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * A null listener is logged and ignored; otherwise it is handed to the receiver, which does
     * the actual dispatch.
     */
    public void registerNetworkMonitor(final NetworkListener listener) {
        if (listener == null) {
            Log.error(TAG, "Register network monitor fail, NetworkListener is null");
            return;
        } else {
            mNetworkMonitorReceiver.registerNetworkMonitorListener(listener);
        }
    }

    public void unRegisterNetworkMonitor(final NetworkListener listener) {
        if (listener == null) {
            Log.error(TAG, "Unregister network monitor fail, NetworkListener is null");
            return;
        } else {
            mNetworkMonitorReceiver.unRegisterNetworkMonitorListener(listener);
        }
    }

    public void registerWiFiStateListener(final WiFiStateListener listener) {
        if (listener == null) {
            Log.error(TAG, "Register wifi change listener fail, WiFiStateListener is null");
            return;
        } else {
            mNetworkMonitorReceiver.registerWiFiStateListener(listener);
        }
    }

    public void unRegisterWiFiStateListener(final WiFiStateListener listener) {
        if (listener == null) {
            Log.error(TAG, "Unregister wifi change listener fail, WiFiStateListener is null");
            return;
        } else {
            mNetworkMonitorReceiver.unRegisterWiFiStateListener(listener);
        }
    }

    /**
     * The whole cache is one JSON string under a single key, so every update rewrites both the
     * Wi-Fi and the mobile block.
     */
    private void updateCacheNetworkInfo(final String jsonInfo) {
        putStringValue(KEY_NETWORK_CACHE_INFO, jsonInfo);
    }

    private String getCacheNetworkInfo() {
        return getStringValue(KEY_NETWORK_CACHE_INFO);
    }

    /**
     * Returns the stored "Info" for the given type; any type other than mobile or Wi-Fi, or a
     * missing block, gives "".
     */
    protected String getCacheNetworkInfo(int networkType) {
        String cacheInfo = getCacheNetworkInfo();
        String networkCacheInfo = "";
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
                JSONObject mobile = JsonUtils.getJSONObject(cacheInfo, "Mobile");
                networkCacheInfo = JsonUtils.getString(mobile, "Info", "");
                break;
            case ConnectivityManager.TYPE_WIFI:
                JSONObject wifi = JsonUtils.getJSONObject(cacheInfo, "WiFi");
                networkCacheInfo = JsonUtils.getString(wifi, "Info", "");
                break;
        }
        return networkCacheInfo;
    }

    /**
     * 获取缓存中前次VPN的地址
     */
    public String getCacheHostInfo() {
        // Returns the top-level "Host", which updateCacheNetworkInfo writes as "host" or
        // "host:port".
        String cacheInfo = getCacheNetworkInfo();
        return JsonUtils.getString(cacheInfo, "Host", "");
    }


    /**
     * 更新线路信息
     */
    public void updateCacheNetworkInfo(final String inputUrl, final LineResult result, final NetworkBean bean) {
        // Empty URL or missing result or bean: nothing is written and the old cache stays.
        if (TextUtils.isEmpty(inputUrl) || result == null || bean == null) {
            Log.error(TAG, "select result is error");
            return;
        }

        String cacheJson = getCacheNetworkInfo();
        // Starts from the current cache, so the block for the other network type and its fields
        // are carried over unchanged.
        NetworkCacheInfo cacheInfo = fromJson(cacheJson);
        String host = getHostFromUrl(inputUrl);
        int port = getPortFromUrl(inputUrl);
        // The host key must be built exactly as in isNeedSelectLine or the comparison there never
        // matches; e.g. a URL with https and no port gets port 443 and is stored as "host:443",
        // while input with no scheme and no port gets -1 and is stored as plain "host".
        if (port != -1) {
            cacheInfo.setHost(String.format(Locale.getDefault(), "%s:%s", host, port));
        } else {
            cacheInfo.setHost(host);
        }

        // Stored as "selectUrl;vpnAddress"; the readers split on ';' and take index 0 as the
        // selected URL.
        String line = String.format(Locale.getDefault(), "%s;%s", result.selectUrl, result.vpnAddress);

        // Epoch milliseconds as a decimal string, which checkCacheValid parses and compares
        // against the 24-hour period.
        String time = String.valueOf(System.currentTimeMillis());

        StringBuilder candidate = new StringBuilder();
        String[] candidates = result.candidate;
        // Joins with ';' and no trailing separator: {a, b, c} becomes "a;b;c", and an empty array
        // becomes "".
        for (int i = 0; i < candidates.length; i++) {
            if (i < candidates.length - 1) {
                candidate.append(candidates[i]).append(";");
            } else {
                candidate.append(candidates[i]);
            }
        }

        Log.info(TAG, "Candidates:" + Arrays.toString(candidates));

        // Constructor order is line, network info, candidate, time, the same order fromJson uses.
        NetworkCacheInfo.InfoBlock infoBlock = new NetworkCacheInfo.InfoBlock(
                line, bean.networkInfo, candidate.toString(), time);
        // Any other network type is logged and returns before writing, so the stored cache is not
        // touched.
        if (ConnectivityManager.TYPE_WIFI == bean.networkType) {
            cacheInfo.setWifiInfo(infoBlock);
        } else if (ConnectivityManager.TYPE_MOBILE == bean.networkType) {
            cacheInfo.setMobileInfo(infoBlock);
        } else {
            Log.error(TAG, "Wrong network type!");
            return;
        }

        Log.info(TAG, "Update New cache json:" + toJson(cacheInfo));
        // toJson runs twice, once for the log and once for the write; both produce the same string
        // from the same object.
        updateCacheNetworkInfo(toJson(cacheInfo));
    }


    /**
     * Returns the selected URL only if the stored line splits into at least two parts: "u;a" gives
     * "u", while "u" or "u;" gives "" because split drops trailing empty strings.
     */
    public String getCacheSelectLine(int networkType) {
        // cached line -> url;addr
        String cacheJson = getCacheNetworkInfo();

        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            JSONObject mobileJson = JsonUtils.getJSONObject(cacheJson, "Mobile");
            String line = JsonUtils.getString(mobileJson, "Line", "");
            if (!TextUtils.isEmpty(line)) {
                String[] result = line.split(";");
                return result.length > 1 ? result[0] : "";
            }

        } else if (ConnectivityManager.TYPE_WIFI == networkType) {
            JSONObject wifiJson = JsonUtils.getJSONObject(cacheJson, "WiFi");
            String line = JsonUtils.getString(wifiJson, "Line", "");
            if (!TextUtils.isEmpty(line)) {
                String[] result = line.split(";");
                return result.length > 1 ? result[0] : "";
            }
        }

        return "";
    }

    /**
     * Same parsing as getCacheSelectLine, but returns the whole split array when it has two or
     * more parts, normally {selectUrl, vpnAddress}; otherwise an empty array.
     */
    public String[] getCacheSelectLineWithAddress(int networkType) {
        String cacheJson = getCacheNetworkInfo();

        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            JSONObject mobileJson = JsonUtils.getJSONObject(cacheJson, "Mobile");
            String line = JsonUtils.getString(mobileJson, "Line", "");
            if (!TextUtils.isEmpty(line)) {
                String[] result = line.split(";");
                return result.length > 1 ? result : new String[0];
            }

        } else if (ConnectivityManager.TYPE_WIFI == networkType) {
            JSONObject wifiJson = JsonUtils.getJSONObject(cacheJson, "WiFi");
            String line = JsonUtils.getString(wifiJson, "Line", "");
            if (!TextUtils.isEmpty(line)) {
                String[] result = line.split(";");
                return result.length > 1 ? result : new String[0];
            }
        }

        return new String[0];
    }

    /**
     * Splits the stored candidate list on ';'; every path returns a non-null array, e.g. "a;b"
     * gives {a, b}, and "" or ";" gives an empty array.
     */
    public String[] getCacheCandidates(int networkType) {
        String cacheJson = getCacheNetworkInfo();

        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            JSONObject mobileJson = JsonUtils.getJSONObject(cacheJson, "Mobile");
            String line = JsonUtils.getString(mobileJson, "Candidate", "");
            if (!TextUtils.isEmpty(line)) {
                String[] result = line.split(";");
                return result.length > 0 ? result : new String[0];
            }

        } else if (ConnectivityManager.TYPE_WIFI == networkType) {
            JSONObject wifiJson = JsonUtils.getJSONObject(cacheJson, "WiFi");
            String line = JsonUtils.getString(wifiJson, "Candidate", "");
            if (!TextUtils.isEmpty(line)) {
                String[] result = line.split(";");
                return result.length > 0 ? result : new String[0];
            }
        }

        return new String[0];
    }

    /**
     * Returns the raw joined candidate string, e.g. "a;b;c", or "" for an unknown type or a
     * missing block.
     */
    public String getCacheCandidate(int networkType) {
        String cacheJson = getCacheNetworkInfo();

        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            JSONObject mobileJson = JsonUtils.getJSONObject(cacheJson, "Mobile");
            return JsonUtils.getString(mobileJson, "Candidate", "");

        } else if (ConnectivityManager.TYPE_WIFI == networkType) {
            JSONObject wifiJson = JsonUtils.getJSONObject(cacheJson, "WiFi");
            return JsonUtils.getString(wifiJson, "Candidate", "");
        }

        return "";
    }


    /**
     * 获取host
     */
    public Set<String> getCandidateHost() {
        // Uses the network type that is current now, so the result follows whichever block, Wi-Fi
        // or mobile, matches the present connection.
        int networkType = NetworkHelper.getNetworkType(mAppContext);
        String[] candidate = getInstance().getCacheCandidates(networkType);
        return getInstance().getCandidateHost(candidate);
    }

    private Set<String> getCandidateHost(String[] candidate) {
        // The public caller passes the result of getCacheCandidates, which is never null, so this
        // branch is only reached by other callers.
        if (candidate == null) {
            return null;
        }

        Set<String> hostSet = new HashSet<>();
        for (String url : candidate) {
            String host = getHostFromUrl(url);
            if (!TextUtils.isEmpty(host)) {
                hostSet.add(host);
            }
        }

        return hostSet;
    }


    /**
     * 判断缓存中的线路是否在有效期内
     *
     * @return true : 有效, false : 无效
     */
    public boolean checkCacheValid(int networkType) {

        // Starts invalid, so an empty cache, an unknown type, a missing time or an unparsable time
        // all count as expired.
        boolean isValid = false;

        String cacheJson = getCacheNetworkInfo();
        Log.info(TAG, "Current Cache Info:" + cacheJson);
        if (!TextUtils.isEmpty(cacheJson)) {
            String timeString = "";

            // Only mobile and Wi-Fi read a time; any other type leaves timeString empty, which
            // makes the result false.
            if (networkType == ConnectivityManager.TYPE_MOBILE) {
                JSONObject mobileJson = JsonUtils.getJSONObject(cacheJson, "Mobile");
                timeString = JsonUtils.getString(mobileJson, "Time", "");
            }

            if (ConnectivityManager.TYPE_WIFI == networkType) {
                JSONObject wifiJson = JsonUtils.getJSONObject(cacheJson, "WiFi");
                timeString = JsonUtils.getString(wifiJson, "Time", "");
            }


            try {
                // Valid while stored time plus 24 hours is still after now; e.g. a time of 1000
                // stays valid until the clock reaches 86,401,000. A parse error is caught and
                // leaves the result false.
                isValid = !TextUtils.isEmpty(timeString) && (Long.parseLong(timeString) + CACHE_VALID_PERIOD > System.currentTimeMillis());
            } catch (Exception e) {
                Log.error(TAG, "check cache valid error, ", e);
            }
        }

        return isValid;
    }

    public boolean checkNetworkChanged() {

        // Defaults to changed, so a missing context or no cached info for this type forces a new
        // selection.
        boolean changed = true;
        if (isAppContextValid()) {
            int networkType = NetworkHelper.getNetworkType(mAppContext);
            String cacheInfo = getCacheNetworkInfo(networkType);
            if (!TextUtils.isEmpty(cacheInfo)) {
                String newInfo = NetworkHelper.getNetworkCheckInfo(mAppContext, networkType);
                // Unchanged only when the freshly built check info equals the cached "Info" string
                // character for character.
                if (TextUtils.equals(newInfo, cacheInfo)) {
                    changed = false;
                }
            }
        }

        return changed;
    }

    /**
     * Pairs the current network type with its check info; the bean is what updateCacheNetworkInfo
     * later expects, so the stored "Info" matches what checkNetworkChanged compares against.
     * Returns null without a context.
     */
    public NetworkBean buildNetworkInformation() {
        if (!isAppContextValid()) {
            return null;
        }

        int networkType = NetworkHelper.getNetworkType(mAppContext);
        String newInfo = NetworkHelper.getNetworkCheckInfo(mAppContext, networkType);
        return new NetworkBean(networkType, newInfo);
    }


    /**
     * 判断是否需要重新选路
     */
    public boolean isNeedSelectLine(final String inputUrl) {
        // Empty URL or no context means nothing can be compared, so a new selection is required.
        if (TextUtils.isEmpty(inputUrl) || !isAppContextValid()) {
            return true;
        }


        // getInstance returns this same object, as the constructor is private, so these calls act
        // on the same state.
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        int networkType = NetworkHelper.getNetworkType(mAppContext);
        //判断缓存中线路是否在有效期内
        if (!monitor.checkCacheValid(networkType)) {
            Log.warn(TAG, "Cache Line is invalid, need reselect line.");
            return true;
        }

        // Rebuilds the host key in the same "host" or "host:port" form that updateCacheNetworkInfo
        // stored.
        String host = getHostFromUrl(inputUrl);
        int port = getPortFromUrl(inputUrl);
        if (port != -1) {
            host = String.format(Locale.getDefault(), "%s:%s", host, port);
        }

        String cacheHost = monitor.getCacheHostInfo();
        if (!TextUtils.equals(host, cacheHost)) {
            Log.warn(TAG, "VPN host is different, need reselect line." + host + "  " + cacheHost);
            return true;
        }

        // Runs only after the age and host checks pass, so its result decides the remaining case.
        return monitor.checkNetworkChanged();
    }


    private String getHostFromUrl(final String inputUrl) {
        String tempURL = inputUrl;
        if (!tempURL.startsWith(PROTO_HTTP_HEAD) && !tempURL.startsWith(PROTO_HTTPS_HEAD)) {
            tempURL = String.format(Locale.getDefault(), "%s%s", PROTO_HTTP_HEAD, tempURL);
        }
        String ret = "";
        try {
            URL url = new URL(tempURL);
            ret = url.getHost();
        } catch (MalformedURLException e) {
            Log.error(TAG, "Get host from url fail.", e);
        }
        return ret;
    }

    /**
     * An explicit port is returned as written; without one the port comes from the original
     * input's scheme, 80 for http and 443 for https, and input with no scheme stays -1 because the
     * check looks at inputUrl, not the prefixed copy.
     */
    private int getPortFromUrl(final String inputUrl) {
        int port = -1;

        if (TextUtils.isEmpty(inputUrl)) {
            return port;
        }

        String tempURL = inputUrl;
        if (!tempURL.startsWith(PROTO_HTTP_HEAD) && !tempURL.startsWith(PROTO_HTTPS_HEAD)) {
            tempURL = String.format(Locale.getDefault(), "%s%s", PROTO_HTTP_HEAD, tempURL);
        }

        try {
            URL url = new URL(tempURL);
            port = url.getPort();
            Log.info(TAG, "From select url, port:" + port);

            if (port == -1) {
                if (inputUrl.startsWith(PROTO_HTTP_HEAD)) {
                    port = 80;
                }
                if (inputUrl.startsWith(PROTO_HTTPS_HEAD)) {
                    port = 443;
                }
            }

        } catch (MalformedURLException e) {
            Log.error(TAG, "Get host from url fail.", e);
        }

        return port;
    }

    /**
     * An empty cache gives an empty host and two no-argument InfoBlocks; otherwise every field is
     * read with "" as default, so missing keys or blocks become empty strings.
     */
    private static NetworkCacheInfo fromJson(final String cacheJson) {
        NetworkCacheInfo cacheInfo = new NetworkCacheInfo();
        if (TextUtils.isEmpty(cacheJson)) {
            cacheInfo.setHost("")
                    .setWifiInfo(new NetworkCacheInfo.InfoBlock())
                    .setMobileInfo(new NetworkCacheInfo.InfoBlock());
        } else {
            String host = JsonUtils.getString(cacheJson, "Host", "");

            JSONObject wifiJsonObject = JsonUtils.getJSONObject(cacheJson, "WiFi");
            String wifiInfo = JsonUtils.getString(wifiJsonObject, "Info", "");
            String wifiLine = JsonUtils.getString(wifiJsonObject, "Line", "");
            String wifiTime = JsonUtils.getString(wifiJsonObject, "Time", "");
            String wifiCandidate = JsonUtils.getString(wifiJsonObject, "Candidate", "");
            NetworkCacheInfo.InfoBlock wifiInfoBlock = new NetworkCacheInfo.InfoBlock(wifiLine, wifiInfo, wifiCandidate, wifiTime);

            JSONObject mobileJsonObject = JsonUtils.getJSONObject(cacheJson, "Mobile");
            String mobileInfo = JsonUtils.getString(mobileJsonObject, "Info", "");
            String mobileLine = JsonUtils.getString(mobileJsonObject, "Line", "");
            String mobileTime = JsonUtils.getString(mobileJsonObject, "Time", "");
            String mobileCandidate = JsonUtils.getString(mobileJsonObject, "Candidate", "");
            NetworkCacheInfo.InfoBlock mobileInfoBlock = new NetworkCacheInfo.InfoBlock(mobileLine, mobileInfo, mobileCandidate, mobileTime);

            cacheInfo.setHost(host)
                    .setWifiInfo(wifiInfoBlock)
                    .setMobileInfo(mobileInfoBlock);
        }

        return cacheInfo;
    }

    /**
     * Key names here must match the ones read by fromJson and the getters; returns null for null
     * input or when JSONException is thrown.
     */
    private static String toJson(final NetworkCacheInfo cacheInfo) {
        String result = null;
        if (cacheInfo == null) {
            Log.error(TAG, "Network Cache info is null!");
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("Host", cacheInfo.getHost());

                //wifi
                JSONObject wifiJson = new JSONObject();
                wifiJson.put("Line", cacheInfo.getWifiInfo().line);
                wifiJson.put("Info", cacheInfo.getWifiInfo().networkInfo);
                wifiJson.put("Time", cacheInfo.getWifiInfo().time);
                wifiJson.put("Candidate", cacheInfo.getWifiInfo().candidate);
                json.put("WiFi", wifiJson);

                //mobile
                JSONObject mobileJson = new JSONObject();
                mobileJson.put("Line", cacheInfo.getMobileInfo().line);
                mobileJson.put("Info", cacheInfo.getMobileInfo().networkInfo);
                mobileJson.put("Time", cacheInfo.getMobileInfo().time);
                mobileJson.put("Candidate", cacheInfo.getMobileInfo().candidate);
                json.put("Mobile", mobileJson);

                result = json.toString();
            } catch (JSONException e) {
                Log.error(TAG, "Error:", e);
            }
        }
        return result;
    }

    /**
     * 插入String类型值
     *
     * @param key   键
     * @param value 值
     */
    @SuppressLint("ApplySharedPref")
    private void putStringValue(final String key, final String value) {
        // Without a context the write is skipped and nothing reports it to the caller.
        if (isAppContextValid()) {
            SharedPreferences sp = mAppContext.getSharedPreferences(PREFERENCE_NAME,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            editor.putString(key, value);
            // commit writes synchronously on the calling thread, which is why the ApplySharedPref
            // lint warning is suppressed.
            editor.commit();
        }
    }

    /**
     * 获取key值对应的String的value
     *
     * @param key 键
     * @return 如果mAppContext为null或者key值不存在，返回空字符串
     * 否则返回String类型value
     */
    private String getStringValue(final String key) {

        if (!isAppContextValid()) {
            return "";
        }
        SharedPreferences pref = mAppContext.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    /**
     * Clears every key in this preferences file, not just the cache key, and apply writes in the
     * background; mAppContext is used without the null check, so startMonitor or stopMonitor must
     * have run first.
     */
    public void clearSelectLineCache() {

        SharedPreferences sp = mAppContext.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.apply();
            Log.info(TAG, "Clear Select Line Cache.");
        }
    }

    /**
     * 监听网络环境变更接口
     */
    public interface NetworkListener {
        /**
         * 网络类型及其状态发生变化时的回调
         */
        void onNetworkChanged(NetworkInfo networkInfo, boolean noConnectivity);
    }

    public interface WiFiStateListener {
        /**
         * Wi-Fi变更回调
         */
        void onWiFiChanged(int wifiApState, int wifiState);
    }


}
