package com.garsadex.ssl.service.https;

/**
 * Decides whether the server certificate of an https request is accepted; set with
 * HttpRequest.setCertificateVerifier.
 */
public interface CertificateVerifier {
    /**
     * @param session the server certificate and its message digest
     * @return true to accept the certificate, false to fail the request
     */
    boolean verify(SSLSession session);
}
