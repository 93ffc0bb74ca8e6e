/*
 * Holds the certificate text and message digest of a TLS session handed to a certificate verifier,
 * and parses the text into an X509Certificate on demand. The no-argument constructor leaves both
 * fields null.
 */
package com.garsadex.ssl.service.https;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SSLSession {
    private static final String TAG = "SSLSession";

    private String mX509;           // 证书文本
    private String mMessageDigest;  // 消息摘要

    public SSLSession() {
    }

    public SSLSession(final String x509, final String messageDigest) {
        this.mX509 = x509;
        this.mMessageDigest = messageDigest;
    }

    /**
     * 获取证书
     * @return 证书，解析失败时为null
     */
    public X509Certificate getX509Certificate() {
        X509Certificate x509Certificate = null;

        // Null or empty certificate text logs an error and returns null without calling the
        // factory.
        if (TextUtils.isEmpty(mX509)) {
            Log.error(TAG, "mX509 is invalid");
            x509Certificate = null;
        } else {
            // The text is converted to bytes with the platform default charset before parsing.
            final InputStream byteArrayInputStream = new ByteArrayInputStream(mX509.getBytes());

            try {
                // A new X.509 factory is created on each call. A CertificateException is logged
                // and turned into null, so callers see null for both missing and malformed
                // certificates.
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                x509Certificate = (X509Certificate) certificateFactory.generateCertificate(byteArrayInputStream);
            } catch (CertificateException e) {
                Log.error(TAG, "Create X509 cert fail.", e);
                x509Certificate = null;
            }
        }

        return x509Certificate;
    }

    /**
     * 获取消息摘要
     * @return 消息摘要
     */
    public String getMessageDigest() {
        return this.mMessageDigest;
    }
}
