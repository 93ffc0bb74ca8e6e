/*
 * Maps each authentication kind to an integer code. intValue yields the code, and the static
 * valueOf(int) maps a code back, throwing IllegalArgumentException for any code not listed.
 */
package com.garsadex.ssl.service.auth;

/**
 * 认证类型
 * 
 */
public enum AuthType {
	AUTH_TYPE_NONE(0),              //免认证
	AUTH_TYPE_LOCAL_PASS(1),        //本地密码认证
	AUTH_TYPE_CERT(2), 	            //证书认证
	AUTH_TYPE_SMS(8),               //短信认证
	AUTH_TYPE_HID(16),              //HID认证
	AUTH_TYPE_TOKEN(32),            //令牌认证
	AUTH_TYPE_EMM(512),             //EMM认证
	AUTH_TYPE_TICKET(2048),         //Ticket认证
	AUTH_TYPE_TWFID(100),           //Twfid认证
	;
	
	public int intValue() {
		return mValue;
	}

	/**
	 * 根据传入的整型参数值{@param value}，返回对应的{@link AuthType}。
	 * 
	 * @param value
	 *            数值类型。
	 * @return {@link AuthType}类型。
	 */
	public static AuthType valueOf(int value) {
		// Cases run in numeric order, so AUTH_TYPE_TWFID (100) sits between TOKEN and EMM here
		// even though it is declared last; for example, valueOf(8) returns AUTH_TYPE_SMS.
		switch (value) {
            case 0:
                return AUTH_TYPE_NONE;
            case 1:
                return AUTH_TYPE_LOCAL_PASS;
            case 2:
                return AUTH_TYPE_CERT;
            case 8:
                return AUTH_TYPE_SMS;
            case 16:
                return AUTH_TYPE_HID;
            case 32:
                return AUTH_TYPE_TOKEN;
            case 100:
                return AUTH_TYPE_TWFID;
            case 512:
                return AUTH_TYPE_EMM;
            case 2048:
                return AUTH_TYPE_TICKET;

		}

		// Reached for any code without a case, such as 3 or 4.
		throw new IllegalArgumentException(
				"AuthType valueOf failed, invalid value = " + value);
	}

	private AuthType(int value) {
		mValue = value;
	}
	
	private int mValue;
	
	


}
