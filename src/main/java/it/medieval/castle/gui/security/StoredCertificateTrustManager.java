/*
 * Keeps the trusted certificate fingerprint in an FtpServer. Saving overwrites it, and a check
 * matches only when a fingerprint is stored and its bytes equal the given digest.
 */
package it.medieval.castle.gui.security;

import android.app.Activity;

import it.medieval.castle.gui.servers.FtpServer;

import java.util.Arrays;

public final class StoredCertificateTrustManager extends CertificateTrustManager {
    private final FtpServer store;
    
    public StoredCertificateTrustManager(Activity activity, FtpServer store) {
        super(activity);
        this.store = store;
    }

    @Override
    protected final void saveCertificate(byte[] sha256dig) {
        store.setCertificate(sha256dig);
    }
    
    @Override
    protected final boolean isStoredCertificate(byte[] sha256dig) {
        return (store.hasCertificate() ? Arrays.equals(sha256dig, store.getCertificate()) : false);
    }
    
}
