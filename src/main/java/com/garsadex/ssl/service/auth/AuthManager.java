package com.garsadex.ssl.service.auth;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Auth管理器
 * 
 */
public final class AuthManager {

	private final static String TAG = "AuthManager";

	public final static String AUTH_URL_KEY = "auth.url.key";
	public final static String AUTH_TICKET_KEY = "auth.ticket.key";
	public final static String AUTH_TWFID_KEY = "auth.twfid.key";
	public final static String AUTH_MOBILEID_KEY = "auth.mobileid.key";
	public final static String AUTH_VERSION_KEY = "auth.version.key";

	/**
	 * 认证结果集合
	 */
	public static class AuthResult {
		public AuthType currAuth;
		public int error;
		public String notes;
		public String twfid;
		public String time;
		public int ticketEnable;
		public int ticketType;
		public int pwdPolicyMask;
		public String aWorkVer;
		public String aWorkStdVer;

		/**
		 * 构造认证结果
		 * 
		 * @param currAuth Auth类型
		 * @param error  错误码
		 * @param notes  说明信息
		 * @param twfid  twfid
		 * @param time
		 * @param ticketEnable
		 * @param ticketType
		 * @param pwdPolicy
		 * @param aWorkVer
		 * @param aWorkStdVer
		 */
		public AuthResult(int currAuth, int error, String notes, String twfid, String time,
						  int ticketEnable, int ticketType, int pwdPolicy, String aWorkVer,
						  String aWorkStdVer) {
			// Throws IllegalArgumentException if currAuth is not one of the codes AuthType.valueOf
			// maps, so a bad code fails at construction.
			this.currAuth = AuthType.valueOf(currAuth);
			this.error = error;
			this.notes = notes;
			this.twfid = twfid;
			this.time = time;
			this.ticketEnable = ticketEnable;
			this.ticketType = ticketType;
			this.pwdPolicyMask = pwdPolicy;
			this.aWorkVer = aWorkVer;
			this.aWorkStdVer = aWorkStdVer;
		}

		@Override
		public String toString() {
			return String.format(
					Locale.getDefault(),
					"\nPwdPolicy:%d \nTime:%s \nTicketEnable:%d \nTicketType:%d \naWorkVer:%s \naWorkStdVer:%s",
					pwdPolicyMask,
					time, ticketEnable, ticketType, aWorkVer, aWorkStdVer);
		}
	}

	/**
	 * 认证结果监听器
	 */
	public interface AuthResultListener {

		/**
		 * 认证成功回调
		 * 
		 * @param currAuth
		 *            当前成功的Auth类型
		 * @param result
		 *            认证结果集合 {@link AuthResult}
		 */
		void onAuthSuccess(AuthType currAuth, AuthResult result);

		/**
		 * 提示切换新的认证
		 * 
		 * @param currAuth
		 *            当前的Auth类型
		 * @param nextAuth
		 *            下一个Auth类型
		 */
		void onShouldNextAuth(AuthType currAuth, AuthType nextAuth);

		/**
		 * 认证失败提示信息
		 * 
		 * @param currAuth
		 *            当前认证类型
		 * @param remainCount
		 *            错误码
		 * @param notes
		 *            认证错误提示信息
		 */
		void onAuthFailed(final AuthType currAuth, final int remainCount, final String notes);
	}

	private final static AuthManager sAuthManager = new AuthManager();

	private List<AuthResultListener> mListeners = new ArrayList<AuthResultListener>();
	private long mNativeListenerPtr = 0;

	/**
	 * 获取AuthManager实例
	 * 
	 * @return AuthManager实例
	 */
	public static AuthManager getInstance() {
		return sAuthManager;
	}

	AuthManager() {

	}

	/**
	 * 初始化认证服务
	 * 
	 * @param url
	 *            认证URL，必须以http://或https://开头
	 * @param para
	 *            附加信息，可为空
	 */
	public void initAuthInfo(final String url, final Map<String, String> para) {
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("url cannot be empty");
		} else {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				throw new IllegalArgumentException("url must start with https:// or http://.");
			}
		}

		// A null or empty map reaches native code as two null arrays, not as empty arrays.
		if (para != null && (!para.isEmpty())) {
			// Keys and values go to native code as parallel arrays: index i of keyList pairs with
			// index i of valueList, in the map's iteration order.
			String[] keyList = new String[para.size()];
			String[] valueList = new String[para.size()];
			Set<Map.Entry<String, String>> entrys = para.entrySet();
			int i = 0;
			for (Map.Entry<String, String> item : entrys) {
				keyList[i] = item.getKey();
				valueList[i] = item.getValue();
				i++;
			}
			nativeInitAuthInfo(url, keyList, valueList);
		} else {
			nativeInitAuthInfo(url, null, null);
		}
	}

	/**
	 * 初始化认证服务
	 * @param url 登录URL
	 */
	public void initAuthInfo(final String url) {
		initAuthInfo(url, null);
	}

	/**
	 * 开始Auth认证
	 * 
	 * @param type
	 *            认证类别 由{@link AuthType} 定义
	 * @param info
	 *            附加信息，不能为空
	 */
	public void startAuth(final AuthType type, final Map<String, String> info) {
		// Unlike initAuthInfo, an empty map is rejected here before any native call.
		if (info == null || info.size() == 0) {
			throw new IllegalArgumentException("info cannot be empty, type = " + type);
		}

		String[] keyList = new String[info.size()];
		String[] valueList = new String[info.size()];
		Set<Map.Entry<String, String>> entrys = info.entrySet();
		int i = 0;
		for (Map.Entry<String, String> item : entrys) {
			keyList[i] = item.getKey();
			valueList[i] = item.getValue();
			i++;
		}

		// A false return is turned into an IllegalArgumentException, so callers see native
		// rejection and bad Java arguments the same way.
		boolean ret = nativeStartAuth(type.intValue(), keyList, valueList);
		if (!ret) {
			Log.error(TAG, "start auth failed, invalid argumenst, type =" + type);
			throw new IllegalArgumentException("");
		}
	}

	/**
	 * 取消Auth认证
	 */
	public void cancel() {
		nativeCancel();
	}

	/**
	 * 退出Auth认证
	 */
	public void quit() {
		// Listeners are cleared and the native listener freed under the same lock, so no dispatch
		// can run against a freed pointer; nativeQuit runs after the lock is released.
		synchronized (mListeners) {
			mListeners.clear();

			if (mNativeListenerPtr != 0) {
				nativeDestroyGlobalListener(mNativeListenerPtr);
				mNativeListenerPtr = 0;
			}
		}
		nativeQuit();
	}

	/**
	 * 注册监听者
	 * 
	 * @param listener
	 *            监听者
	 */
	public void registerAuthListener(final AuthResultListener listener) {
		synchronized (mListeners) {
			boolean exists = mListeners.contains(listener);
			if (exists) {
				Log.warn(TAG, "listener:" + listener.toString() + " already register, noting to do.");
			} else {
				mListeners.add(listener);
			}

			// One native listener serves all Java listeners; it is created on the first
			// registration, even when the listener was a duplicate.
			if (mNativeListenerPtr == 0) {
				mNativeListenerPtr = nativeCreateGlobalListener();
			}
		}
	}

	/**
	 * 反注册监听者
	 * 
	 * @param listener
	 *            监听者
	 */
	public void unregisterAuthListener(AuthResultListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
			// When the last listener goes, the native listener is destroyed and the pointer reset
			// so the next registration creates a fresh one. This also runs if the list was already
			// empty and the pointer is already 0.
			if (mListeners.size() == 0) {
				nativeDestroyGlobalListener(mNativeListenerPtr);
				mNativeListenerPtr = 0;
			}
		}
	}

	/**
	 * 认证成功，派发并回调给各监听者
	 * 
	 * @param currAuth
	 *            当前成功的Auth类型 由{@link AuthType} 定义
	 * @param result
	 *            认证最终结果 {@link AuthResult}
	 */
	protected void dispatchAuthSuccess(int currAuth, AuthResult result) {
		// Callbacks run while holding the listener lock, so a listener that registers or
		// unregisters from inside a callback re-enters the same monitor on this thread; the loop
		// runs over a copy, so such a change reaches the next dispatch.
		synchronized (mListeners) {
			for (AuthResultListener listener : new ArrayList<AuthResultListener>(mListeners)) {
				if (listener != null) {
					// AuthType.valueOf throws on an unknown code, and this happens inside the
					// loop, so an unmapped code stops delivery to the remaining listeners.
					listener.onAuthSuccess(AuthType.valueOf(currAuth), result);
				}
			}
		}
	}

	/**
	 * 提示切换下一个认证，派发并回调给各监听者
	 * 
	 * @param currAuth
	 *            当前的Auth类型 由{@link AuthType} 定义
	 * @param nextAuth
	 *            下一个Auth类型 由{@link AuthType} 定义
	 */
	protected void dispatchShouldNextAuth(int currAuth, int nextAuth) {
		synchronized (mListeners) {
			for (AuthResultListener listener : new ArrayList<AuthResultListener>(mListeners)) {
				if (listener != null) {
					listener.onShouldNextAuth(AuthType.valueOf(currAuth), AuthType.valueOf(nextAuth));
				}
			}
		}
	}

	/**
	 * 认证失败，派发并回调给各监听者
	 * 
	 * @param currAuth
	 *            当前失败的Auth类型 由{@link AuthType} 定义
	 * @param error
	 *            错误码
	 * @param notes
	 *            认证错误提示信息
	 */
	protected void dispatchAuthFailed(int currAuth, int error, String notes) {
		synchronized (mListeners) {
			for (AuthResultListener listener : new ArrayList<AuthResultListener>(mListeners)) {
				if (listener != null) {
					listener.onAuthFailed(AuthType.valueOf(currAuth), error, notes);
				}
			}
		}
	}

	private static void dispatchAuthEvent(int e) {
	}

    /**
     * 用RSA加密数据
     * @param pwd 加密数据
     * @return 加密后的数据
     */
	public String encryptWithRSA(String pwd) {
		/*
		 * 从SystemConfiguration读取RSA公钥及指数，未配置公钥时原样返回；
		 * eFlag为"close"时置空后再进行加密
		 */
		SystemConfiguration conf = SystemConfiguration.getInstance();  
    	// Both values are read from configuration group 2 with "" as the default, so an unset key
    	// comes back as an empty string.
    	String encryptKey = (String)conf.get(2, "RSA_ENCRYPT_KEY","");
    	String exponent = (String)conf.get(2, "RSA_ENCRYPT_EXP","");
        if (TextUtils.isEmpty(encryptKey)) {
            Log.info(TAG, "encrypt key is empty");
        } else {
        	String eFlag = SystemConfiguration.getInstance().getConfigEFlag();
        	// The "close" flag is passed on as an empty string, not the literal value.
        	if(TextUtils.equals(eFlag, "close")){
        		Log.info(TAG, "flag is close");
        		eFlag = "";
        	}

            // An empty exponent falls back to 0x10001 (65537). A non-numeric exponent makes
            // Integer.parseInt throw NumberFormatException.
            pwd = nativeRSAEncryptWithKeyAndExponet(pwd, eFlag, encryptKey,(TextUtils.isEmpty(exponent) ? 0x10001 : Integer.parseInt(exponent)));
        }
		return pwd;
	}
	
	private native long nativeCreateGlobalListener();
	
	private native void nativeDestroyGlobalListener(long ptr);
	public native void nativeUpdateEFlagAndMessageDigest(String strLocalEflag, String strLocalMessageDigest);
	private native boolean nativeInitAuthInfo(String url, String[] key, String[] value);
	private native boolean nativeStartAuth(int service, String[] key, String[] value);
	private native void nativeCancel();
	private native void nativeQuit();
	private native String nativeGetTwfid();
	private native String nativeRSAEncryptWithKeyAndExponet(String text, String eflag, String key,int exponent);
}
