/*
 * Resolves a collection of host names to IP address strings on an AsyncTask worker thread, then
 * reports to a DNSCallback from onPostExecute. doInBackground fills mAddresses and remembers the
 * last resolved InetAddress, and onPostExecute turns those into one success or one failure call.
 */
package com.garsadex.ssl.service.line;

import android.os.AsyncTask;

import com.garsadex.bugreport.logger.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 用于对域名进行DNS解析的任务类
 */

public class DNSTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "DNSTask";
    private Collection<String> mDomains;
    // callback function which
    // will call after dns parse done
    private DNSCallback mCallback = null;

    private InetAddress mInetAddress = null;
    private List<String> mAddresses = new ArrayList<>();
    // 在worker线程中执行dns解析任务，并返回解析结果
    // 因为Android中不允许在main线程中进行dns解析
    public DNSTask(Collection<String> domains, DNSCallback callback) {
        mDomains = domains;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // parse host name to ip address

        try {
                // Names are resolved in iteration order, and one unresolvable name fails the whole
                // task. The catch returns false, and any addresses already collected are never
                // handed to the callback.
                for (String domain : mDomains) {
                    InetAddress inetAddress = InetAddress.getByName(domain);
                    mInetAddress = inetAddress;
                    if (inetAddress != null) {
                        mAddresses.add(inetAddress.getHostAddress());
                    }
                }
        } catch (UnknownHostException e) {
            Log.error(TAG, "Unknown Host. ", e);
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.info(TAG, "DNS parse over, result is:" + mInetAddress);
        // Success needs a true result and at least one resolved name. An empty collection returns
        // true from doInBackground but leaves mInetAddress null, so the callback gets false and a
        // null list.
        if (result && mInetAddress != null && mAddresses != null) {
            mCallback.doAfterDNSTask(true, mAddresses);
        } else {
            mCallback.doAfterDNSTask(false, null);
        }
    }

    public interface DNSCallback {

        /**
         * 在DNS解析结束之后的回调方法
         *
         * @param success 是否成功
         * @param  address 返回的ip地址
         */
        void doAfterDNSTask(boolean success, List<String> address);
    }

}
