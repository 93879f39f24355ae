/*
 * An X509 trust manager that takes its decisions from a TrustManagerFactory using the default
 * algorithm, initialized with a KeyStore the caller supplies. The constructor keeps the first
 * manager the factory produces. Every trust check and the accepted-issuer list are forwarded to
 * that manager unchanged.
 */
package com.calvorix.realresults;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertTrustManager implements X509TrustManager {
    private X509TrustManager trustManager = null;

    /**
     * An empty manager array is reported as NoSuchAlgorithmException, so callers handle it
     * together with the other construction failures.
     */
    public CertTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }

        // use the first TrustManager as the X509TrustManager
        this.trustManager = (X509TrustManager) trustManagers[0];
    }

    @Override
    public void checkClientTrusted(
            X509Certificate[] chain, String authType)
            throws CertificateException {

        this.trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(
            X509Certificate[] chain, String authType)
            throws CertificateException {
        // The delegate's CertificateException passes straight to the caller when the server chain
        // fails validation against its store.
        this.trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return this.trustManager.getAcceptedIssuers();
    }
}
