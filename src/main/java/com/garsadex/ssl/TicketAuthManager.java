/*
 * Holds ticket-based login data: the VPN address, the ticket code and an enable flag. They are
 * kept in memory and optionally in the ticketInfo SharedPreferences, with the code encrypted by
 * VpnCommon. saveTicketInfo copies the values from GarsadexAuthForward and the global_url setting,
 * init loads them back from preferences, and clearTicketInfo wipes both copies.
 * ticketAuthAvailable loads lazily, using mInited, and reports whether all three values are
 * usable.
 */
package com.garsadex.ssl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.VpnCommon;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.service.setting.SettingManager;

public class TicketAuthManager {

    private static final String TAG = "TicketAuthManager";

    private static final String TICKET_SP_NAME = "ticketInfo";
    private static final String TICKET_VPN_ADDRESS = "ticketVpnAddress";
    private static final String TICKET_ENABLE = "ticketEnable";
    private static final String TICKET_CODE = "ticketCode";
    private static final String SSL_ALGOR = "sslALgor";
    private static final String CIPHER_SUITE = "sslCipherSuite";
    private static final String GM_VERSION = "gmVersion";

    private Context mContext = null;
    /**
     * True once values are loaded or saved; ticketAuthAvailable checks it to decide whether to
     * read preferences.
     */
    private boolean mInited = false;
    private String mVpnAddress = null;
    public String getmVpnAddress() {
        return mVpnAddress;
    }

    public String getmTicketCode() {
        return mTicketCode;
    }

    public boolean ismTicketEnable() {
        return mTicketEnable;
    }

    private String mTicketCode = null;
    private boolean mTicketEnable = false;

    private TicketAuthManager() {
    }

    public static TicketAuthManager getInstance() {
     return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final TicketAuthManager INSTANCE = new TicketAuthManager();
    }

    /**
     * Sets mInited first. Missing keys give an empty address and a false flag, and decryption is
     * skipped. When no code is stored, mTicketCode keeps its current value instead of being reset,
     * and the stored context is always the application context.
     */
    public void init(Context context) {
        mInited = true;
        mContext = context.getApplicationContext();
        SharedPreferences spInstance = mContext.getSharedPreferences(TICKET_SP_NAME, Context.MODE_PRIVATE);
        mVpnAddress = spInstance.getString(TICKET_VPN_ADDRESS, "");
        mTicketEnable = spInstance.getBoolean(TICKET_ENABLE, false);
        String encryptedTicketCode = spInstance.getString(TICKET_CODE, "");
        if (!TextUtils.isEmpty(encryptedTicketCode)) {
            mTicketCode = VpnCommon.decryptInfo(encryptedTicketCode, mContext);
        }
    }

    /**
     * Resets mInited, so the next ticketAuthAvailable call before a save reloads from preferences,
     * which are now empty. commit() writes synchronously.
     */
    public void clearTicketInfo() {
        mInited = false;
        mTicketEnable = false;
        mVpnAddress = null;
        mTicketCode = null;

        if (mContext != null) {
            SharedPreferences spInstance = mContext.getSharedPreferences(TICKET_SP_NAME, Context.MODE_PRIVATE);
            spInstance.edit().clear().commit();
        }
    }

    /**
     * Captures the ticket from the forwarder and the current global_url. With persistentSave
     * false, or before init, the values live only in memory; either way they count as loaded, so
     * ticketAuthAvailable does not reload over them.
     */
    public void saveTicketInfo(boolean persistentSave) {
        Log.info(TAG, "save ticket info");

        // The enable flag counts as true only for the exact string "1"; null or any other value
        // gives false.
        mTicketCode = GarsadexAuthForward.getInstance().getTicketInfo("auth.ticket.key");
        String enableTemp = GarsadexAuthForward.getInstance().getTicketInfo("auth.ticketEnable.key");
        mVpnAddress = (String) SettingManager.getInstance().getGlobalValue("global_url");
        mTicketEnable = "1".equals(enableTemp);
        mInited = true;

        if (persistentSave&& (null != mContext)) {
            SharedPreferences sp = mContext.getSharedPreferences(TICKET_SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            String encryptedTicketCode = VpnCommon.encryptInfo(mTicketCode, mContext);
            editor.putString(TICKET_VPN_ADDRESS, mVpnAddress);
            editor.putBoolean(TICKET_ENABLE, mTicketEnable);
            editor.putString(TICKET_CODE, encryptedTicketCode);
            // apply writes in the background, unlike the synchronous commit in clearTicketInfo.
            editor.apply();
        }
    }

    /**
     * context is used only when nothing has been loaded yet. The result is true only with a
     * non-empty address, a non-empty code and the flag set; a saved address and code with flag "0"
     * still give false.
     */
    public boolean ticketAuthAvailable(Context context) {
        if (!mInited) {
            init(context);
        }
        return !TextUtils.isEmpty(mVpnAddress) && !TextUtils.isEmpty(mTicketCode) && mTicketEnable;
    }
}
