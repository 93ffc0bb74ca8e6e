/*
 * Singleton front end for line selection. init stores the context, starts the network monitor and
 * registers the network-change handler; after that, tasks are forwarded to the shared
 * LineSelectManager and cancelled by task type. A successful selection is persisted by
 * saveSelectInfo as hosts and addresses in SettingManager global values. Candidate domains come
 * from NetworkMonitor: getCandidates joins them into one string, while postDNSTask resolves them
 * and caches the resolved addresses in mHostAddress before reporting to the caller.
 */
package com.garsadex.ssl;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.line.DNSTask;
import com.garsadex.ssl.service.line.LineResult;
import com.garsadex.ssl.service.line.LineSelectManager;
import com.garsadex.ssl.service.line.LineSelectionTask;
import com.garsadex.ssl.service.line.SelectLineCallback;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;
import com.garsadex.ssl.service.setting.SettingManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LineSelectionModel {

    private static final String TAG = "LineSelectionModel";

    private Context mContext;
    /**
     * Holds the addresses from the latest DNSTask callback. It stays null until the first
     * postDNSTask completes and is overwritten on each later completion.
     */
    private List<String> mHostAddress;

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, without explicit
     * locking.
     */
    private static class SingletonHolder {
        private static final LineSelectionModel INSTANCE = new LineSelectionModel();
    }

    public static final LineSelectionModel getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private LineSelectionModel() {

    }

    /**
     * Must run before selection can follow network changes, because this is what registers
     * NetworkChangeManager with the monitor. The monitor gets the application context, while
     * mContext keeps the context exactly as passed.
     */
    public void init(Context context) {
        mContext = context;
        NetworkMonitor.getInstance().startMonitor(context.getApplicationContext());
        NetworkChangeManager.getInstance().init();
    }

    public void postLineSelectTask(final LineSelectionTask.TaskType type, SelectLineCallback callback) {
        String inputUrl = "";
        if (TextUtils.isEmpty(inputUrl)) {
            Log.error(TAG, "input url is null, no need line selection");
            return;
        }
        postLineSelectTask(inputUrl, type, callback, null);
    }

    /**
     * Only logs and delegates. type must be non-null because its name is logged first, and the
     * callback and handler go to LineSelectManager unchanged.
     */
    public void postLineSelectTask(String inputUrl, LineSelectionTask.TaskType type, SelectLineCallback callback, Handler handler) {
        Log.info(TAG, "start line select task, type:" + type.name() + "  input url:" + inputUrl);
        LineSelectManager.getInstance().doLineSelectTask(inputUrl, type, callback, handler);
    }

    /**
     * type must be non-null, since its name is logged before the cancel is delegated.
     */
    public void doCancelLineTask(final LineSelectionTask.TaskType type) {
        Log.info(TAG, "cancel line select task, type:" + type.name());
        LineSelectManager.getInstance().doCancelLineTask(type);
    }

    /**
     * 保存选路信息，输入地址或选路结果为空、地址格式错误时不保存，并返回false
     *
     * @param inputUrl
     * @param lineResult
     * @return 是否成功保存
     */
    public boolean saveSelectInfo(String inputUrl, LineResult lineResult) {
        if (TextUtils.isEmpty(inputUrl) || lineResult == null
                || TextUtils.isEmpty(lineResult.selectUrl) || TextUtils.isEmpty(lineResult.vpnAddress)
        ) {
            Log.error(TAG, "Select line is empty");
            return false;
        }

        SettingManager settingManager = SettingManager.getInstance();

        try {
            String urlStr = lineResult.vpnAddress;
            if (!(urlStr.startsWith("https://") || urlStr.startsWith("http://"))) {
                urlStr = String.format(Locale.getDefault(), "https://%s", urlStr);
            }

            URL vpnAddr = new URL(urlStr);
            String host = vpnAddr.getHost();

            settingManager.setGlobalValue("key.string.L3VPN_HOST", host);
        } catch (MalformedURLException e) {
            Log.error(TAG, "Malformed URL Error, ", e);
            return false;
        }

        try {
            String urlStr = inputUrl;
            if (!(urlStr.startsWith("https://") || urlStr.startsWith("http://"))) {
                urlStr = String.format(Locale.getDefault(), "https://%s", urlStr);
            }

            URL inputAddr = new URL(urlStr);
            String host = inputAddr.getHost();

            // 可以取到 url 的地址
            settingManager.setGlobalValue("twfid.host", host);
        } catch (MalformedURLException e) {
            Log.error(TAG, "Malformed URL Error, ", e);
            return false;
        }

        // These raw strings are written only after both hosts have parsed, and they are stored as
        // given, without the added scheme. twfid.realLine goes through set, not setGlobalValue.
        settingManager.setGlobalValue("global_url", inputUrl);
        settingManager.setGlobalValue("global_host_domain", lineResult.selectUrl);
        settingManager.setGlobalValue("global_host", lineResult.vpnAddress);
        settingManager.set("twfid.realLine", lineResult.vpnAddress);

        Log.info(TAG, "inputUrl:" + inputUrl + "\nselectUrl:" + lineResult.selectUrl + "\nvpnAddress:" + lineResult.vpnAddress);

        return true;
    }

    /**
     * 拼接候选域名，以分号分隔
     */
    public String getCandidates() {
        StringBuilder sb = new StringBuilder();

        Set<String> domains = NetworkMonitor.getInstance().getCandidateHost();

        // hasNext is checked again after next so the separator goes only between items. {a, b, c}
        // gives "a;b;c", a single item gives "a", and an empty set gives an empty string. Order
        // follows the set's iteration order.
        Iterator<String> iterator = domains.iterator();
        while (iterator.hasNext()) {
            String domain = iterator.next();
            if (iterator.hasNext()) {
                sb.append(domain).append(";");
            } else {
                sb.append(domain);
            }
        }

        return sb.toString();
    }

    private List<String> getHostCandidates() {
        return mHostAddress;
    }

    /**
     * On a null candidate set the callback fires at once with false and no task runs. Otherwise
     * the DNSTask callback stores hostAddress before notifying dnsResult, even when parsing
     * failed, so mHostAddress is already current when afterDNSTask runs. dnsResult must be
     * non-null.
     */
    public void postDNSTask(DNSResult dnsResult) {
        Set<String> domains = NetworkMonitor.getInstance().getCandidateHost();
        if (domains == null) {
            dnsResult.afterDNSTask(false);
            return;
        }
        DNSTask dnsTask = new DNSTask(domains, new DNSTask.DNSCallback() {
            @Override
            public void doAfterDNSTask(boolean dnsParseSuccess, List<String> hostAddress) {
                mHostAddress = hostAddress;
                dnsResult.afterDNSTask(dnsParseSuccess);
            }
        });
        dnsTask.execute();
    }

    /**
     * Carries only the success flag; callers read the resolved addresses from mHostAddress.
     */
    public interface DNSResult {
        void afterDNSTask(boolean success);
    }

}
