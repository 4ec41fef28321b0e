/*
 * Decides whether a TLS server certificate is accepted, asking the user when its fingerprint is
 * not already stored. checkServerTrusted reads only the first chain entry and computes its MD5 and
 * SHA-1 digests. It then asks the subclass through isStoredCertificate whether the SHA-1 digest is
 * known, and if not, starts A_Certificate with labelled subject, issuer and certificate details
 * and reads back the user's choice. The decision is cached in the instance, so after the first
 * answer later checks skip the prompt. Subclasses decide where the fingerprint is kept.
 */
package it.medieval.castle.gui.security;

import android.app.Activity;
import android.content.Intent;

import it.medieval.castle.gui.A_Certificate;
import it.medieval.castle.gui.ActivityResultRouter;
import it.medieval.castle.gui.IntResultHandler;
import it.medieval.castle.gui.dialog.UiUtils;
import it.medieval.castle.jni.Hex;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public abstract class CertificateTrustManager implements X509TrustManager {
    private final Activity activity;
    /**
     * Null until the first decision. After that, TRUE accepts and FALSE rejects every later check
     * by this instance, whatever certificate it is given.
     */
    private Boolean decision;
    
    public CertificateTrustManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Adds seven label/value pairs in a fixed order, one per name part, so the subject and issuer
     * lists share the same layout.
     */
    private static void addPrincipalFields(X500Principal principal, ArrayList output) {
        PrincipalParts parts = new PrincipalParts(principal);

        // each value is paired with the string resource id of its label
        output.add(new AbstractMap.SimpleEntry(2131296296, parts.commonName()));
        output.add(new AbstractMap.SimpleEntry(2131296297, parts.organization()));
        output.add(new AbstractMap.SimpleEntry(2131296298, parts.organizationalUnit()));
        output.add(new AbstractMap.SimpleEntry(2131296299, parts.country()));
        output.add(new AbstractMap.SimpleEntry(2131296300, parts.state()));
        output.add(new AbstractMap.SimpleEntry(2131296301, parts.locality()));
        output.add(new AbstractMap.SimpleEntry(2131296302, parts.email()));
    }
    
    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
    }
    
    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // An empty or null chain, or a null first entry, is refused before any cached decision is
        // checked.
        if ((chain==null) || (chain.length<=0) || (chain[0]==null)) {
            throw new CertificateException("Invalid input certificate chain."); //$NON-NLS-1$
        }
        else if (decision==Boolean.FALSE) {
            throw new CertificateException("Certificate rejected."); //$NON-NLS-1$
        }
        else if (decision!=Boolean.TRUE) {
            X509Certificate certificate = chain[0];
            boolean expired;
            
            // Any failure of checkValidity, including a certificate that is not yet valid, is
            // shown as expired. The certificate is still offered to the user.
            try {
                certificate.checkValidity();                
                expired = false;
            }
            catch (Throwable e) {
                expired = true;
            }

            // An encoding failure here propagates as a CertificateException.
            byte[] x509Encoded = certificate.getEncoded();
            byte[] sha1dig     = Digests.digest("MD5",    x509Encoded);
            // The stored fingerprint is this SHA-1 digest, held in sha256dig, while sha1dig holds
            // the MD5 digest that is shown next to it.
            byte[] sha256dig   = Digests.digest("SHA-1",  x509Encoded);
            
            if (isStoredCertificate(sha256dig)) {
                decision = Boolean.TRUE;
            }
            else {
                ArrayList subject = new ArrayList();
                ArrayList issuer  = new ArrayList();

                addPrincipalFields(certificate.getSubjectX500Principal(), subject);
                addPrincipalFields(certificate.getIssuerX500Principal(), issuer);

                String sha1string   = Hex.toHex(sha1dig, ':');
                String sha256string = Hex.toHex(sha256dig, ':');                
                BigInteger serial   = certificate.getSerialNumber();
                ArrayList cert      = new ArrayList();
                
                // A null or zero serial is left out. Any other serial is shown through Hex.toHex
                // of its two's-complement bytes, with no separator argument.
                if ((serial!=null) && (!serial.equals(BigInteger.ZERO))) {
                    cert.add(new AbstractMap.SimpleEntry(2131296303, Hex.toHex(serial.toByteArray())));
                }

                cert.add(new AbstractMap.SimpleEntry(2131296304, sha256string));
                cert.add(new AbstractMap.SimpleEntry(2131296305, sha1string));
                cert.add(new AbstractMap.SimpleEntry(2131296306, certificate.getNotBefore().toLocaleString()));
                cert.add(new AbstractMap.SimpleEntry(2131296307, certificate.getNotAfter().toLocaleString()));
                
                IntResultHandler result = new IntResultHandler();
                int                        code = ActivityResultRouter.register(result);

                Intent intent = new Intent(activity, A_Certificate.class);
                
                intent.putExtra("expired", expired); //$NON-NLS-1$
                intent.putExtra("subject", subject); //$NON-NLS-1$
                intent.putExtra("issuer", issuer); //$NON-NLS-1$
                intent.putExtra("cert", cert); //$NON-NLS-1$
                
                UiUtils.startActivityForResultOnUi(activity, intent, code);
                
                // 1 stores the fingerprint and accepts, 2 accepts this time only
                switch ((Integer)result.awaitResult()) {
                    case 1: {
                        saveCertificate(sha256dig);
                        decision = Boolean.TRUE;
                    }
                    break;
                    case 2: {
                        decision = Boolean.TRUE;
                    }
                    break;
                    
                    default: {
                        decision = Boolean.FALSE;
                        // The rejection is cached, so later calls fail at the earlier FALSE check
                        // without prompting again.
                        throw new CertificateException("Certificate rejected."); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    protected abstract boolean isStoredCertificate(byte[] sha256);
    protected abstract void saveCertificate(byte[] sha256);
    
    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }
    
}
