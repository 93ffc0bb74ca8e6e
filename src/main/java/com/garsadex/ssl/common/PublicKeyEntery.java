/*
 * Encodes a public key as an uppercase hex string and derives a 16-character key from it with MD5.
 * A key can come from a JKS keystore file, found by path, password and alias, or from the app's
 * first signing certificate, read through PackageManager. The file variants recompute on every
 * call. The Context variants compute once and keep the result in volatile static fields under the
 * class lock, and getCryptKey(Context) builds on getPublicKey(Context). getFormattedText is the
 * shared hex encoder for both the key bytes and the MD5 digest.
 */
package com.garsadex.ssl.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.garsadex.bugreport.logger.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class PublicKeyEntery {

	private static final String TAG = "PublicKeyEntery";

	/**
	 * Any exception is printed and null is returned. This covers a wrong password, and an unknown
	 * alias too, because getCertificate then returns null and the next line throws
	 * NullPointerException.
	 */
	private static String getPublicKey(File keyStoreFile,String keyStorePassword, String alias) {
		FileInputStream in=null;
		try {
			KeyStore ks = KeyStore.getInstance("JKS");

			in = new FileInputStream(keyStoreFile);
			ks.load(in, keyStorePassword
					.toCharArray());

			Certificate certificate = ks.getCertificate(alias);
			byte[] encodedKey = certificate.getPublicKey().getEncoded();
			return getFormattedText(encodedKey);
		} catch (Exception e) {
			e.printStackTrace();
			
		}finally{
			// The stream is closed whether or not the load succeeded. A failure to close is only
			// printed.
			if (in!=null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}


	/**
	 * Each byte becomes two characters, high nibble first; for example 0x3C gives "3C". Masking
	 * with 0x0f after the shift drops sign extension, so byte -1 gives "FF" rather than a negative
	 * index.
	 */
	private static String  getFormattedText(byte[] bytes){
		// 转为大写十六进制字符串
		final char[] HEX_DIGITS="0123456789ABCDEF".toCharArray();
        final int len=bytes.length;
        StringBuilder buf=new StringBuilder(len*2);
        for(int i=0;i<len;i++){
            buf.append(HEX_DIGITS[(bytes[i]>>4)&0x0f]);
            buf.append(HEX_DIGITS[bytes[i]&0x0f]);
        }
        return buf.toString();
	}

	public static String getPublicKey(String keyStorePathname,String keyStorePassword, String alias) {

		File keyStoreFile= new File(keyStorePathname);
		// A missing file prints the path to standard error and returns "" rather than null.
		if (!keyStoreFile.exists()) {
			System.err.println(keyStorePathname);
			return "";
		}else {
			return getPublicKey(keyStoreFile,keyStorePassword, alias);
		}
	}

	public static String getCryptKey(String keyStorePathname,String keyStorePassword, String alias) {
		String cryptKey="";
		try {
			// A failed load gives a null publicKey, and then the crypt key stays "".
			String publicKey = getPublicKey(keyStorePathname,keyStorePassword,alias);
			if (publicKey == null) {
				return cryptKey;
			}
		//  MD5算法得到一个16进制数表示的字符串，取其前16位,设为cryptKey
			MessageDigest md5 = MessageDigest.getInstance("MD5");
	        md5.update(publicKey.getBytes());
			// The MD5 digest is 16 bytes, which gives 32 hex characters. substring(0, 16) keeps
			// the hex of the first 8 digest bytes.
			String md5Hex = getFormattedText(md5.digest());
			cryptKey=md5Hex.substring(0, 16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return cryptKey;
	}

    /**
     * null means the value has not been computed yet, and "" means it was computed and failed.
     */
    private static volatile String sPublicKey = null;
    private static volatile String sCryptoKey = null;

    /**
     * 获取公钥
     * @param context 上下文
     * @return 应用签名证书公钥的十六进制字符串，失败时为空串
     */
    @NonNull
    public static String getPublicKey(@NonNull Context context) {
        // Double-checked lazy init on volatile fields. It is published only once the attempt is
        // over, "" on failure, so a failure is cached and never retried.
        if (null == sPublicKey) {
            synchronized(PublicKeyEntery.class) {
                if (null == sPublicKey) {
                    String publicKey = "";
                    try {
                        PackageManager pm = context.getPackageManager();
                        // Only the first signature is used, even if the package lists more than
                        // one.
                        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                        CertificateFactory certfactory = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate) certfactory.generateCertificate(new ByteArrayInputStream(pi.signatures[0].toByteArray()));
                        PublicKey pubKey = cert.getPublicKey();
                        byte[] key = pubKey.getEncoded();
                        publicKey = getFormattedText(key);
                    } catch (Exception e) {
                        Log.error(TAG, "getPublicKey failed", e);
                    }
                    sPublicKey = publicKey;
                }
            }
        }

        return sPublicKey;
    }


    /**
     * 获取加密用的密钥
     * @param context 上下文
     * @return 公钥MD5值的前16位，失败时为空串
     */
    @NonNull
    public static String getCryptKey(@NonNull Context context) {
        if (null == sCryptoKey) {
            synchronized(PublicKeyEntery.class) {
                if (null == sCryptoKey) {
                    String cryptKey = "";
                    try {
                        // The nested call takes the same class lock, which is reentrant. A ""
                        // public key from a failed lookup is hashed like any other, so here the
                        // crypt key stays "" only when MD5 is unavailable.
                        String publicKey = getPublicKey(context);
                        MessageDigest md5 = MessageDigest.getInstance("MD5");
                        md5.update(publicKey.getBytes());
                        String md5Hex = getFormattedText(md5.digest());
                        cryptKey = md5Hex.substring(0, 16);
                    } catch (NoSuchAlgorithmException e) {
                        Log.error(TAG, "getCryptKey failed", e);
                    }
                    sCryptoKey = cryptKey;
                }
            }
        }

        return sCryptoKey;
    }
}
