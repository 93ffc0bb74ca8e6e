/*
 * Maps certificate kinds to integer codes; valueOf turns 0 and 1 into BUS and GM, folds -1 to -4
 * into CERT_TYPE_NONE and throws for anything else.
 */
package com.garsadex.ssl.service.https;

/**
 * 获取证书类型：
 * BUS, GM
 * 
 */
public enum CertType {
	CERT_TYPE_NONE(-1),
	CERT_TYPE_BUS(0), 
	CERT_TYPE_GM(1);

	private int mValue;

	private CertType(int value) {
		this.mValue = value;
	}

	public int intValue() {
		return this.mValue;
	}
	
	public static CertType valueOf(int value) {
		switch (value) {
		case 0:
			return CERT_TYPE_BUS;
		case 1:
			return CERT_TYPE_GM;
		// valueOf(-3) gives CERT_TYPE_NONE, whose intValue is -1, so -2 to -4 do not round-trip.
		case -4:
		case -3:
		case -2:
		case -1:
			return CERT_TYPE_NONE;
		default:
			break;
		}
		throw new IllegalArgumentException(
				"CertType valueOf failed, invalid value = " + value);
	}
}
