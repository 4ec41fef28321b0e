/*
 * Decides whether an SSH host key is accepted. It compares the key's SHA1 digest with the one
 * stored in the SftpConnection. When they differ or none is stored, it starts A_CertificateSFTP
 * with the MD5 fingerprint, key algorithm, host and port, then reads back the user's choice. The
 * answer is cached in the instance, so later calls return it at once, whatever host or key they
 * pass.
 */
package it.medieval.castle.gui.security;

import android.app.Activity;
import android.content.Intent;

import it.medieval.castle.core.ssh.sftp.HostKeyVerifier;
import it.medieval.castle.gui.A_CertificateSFTP;
import it.medieval.castle.gui.ActivityResultRouter;
import it.medieval.castle.gui.IntResultHandler;
import it.medieval.castle.gui.dialog.UiUtils;
import it.medieval.castle.gui.servers.SftpConnection;
import it.medieval.castle.jni.Hex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;

public final class SftpHostKeyVerifier implements HostKeyVerifier {
    private final Activity       activity;
    private final SftpConnection knownHosts;
    /**
     * Null until decided. Once set, every later call returns it without hashing or prompting.
     */
    private Boolean              accepted;
    
    public SftpHostKeyVerifier(Activity activity, SftpConnection knownHosts) {
        this.activity   = activity;
        this.knownHosts = knownHosts;
    }
    
    @Override
    public final boolean verifyHostKey(String hostname, int port, String algorithm, byte[] hostkey) {
        if (accepted!=null) {
            return accepted.booleanValue();
        }
        else {
            byte[] sha1dig = Digests.digest("MD5",    hostkey);
            byte[] hdig    = Digests.digest("SHA1",   hostkey);
            // With no stored digest, the key counts as unknown and the user is asked.
            boolean stored = knownHosts.hasCertificate() ? Arrays.equals(hdig, knownHosts.getCertificate()) : false;

            if (stored) {
                accepted = Boolean.TRUE;
                return true;
            }
            else {
                String sha1string   = Hex.toHex(sha1dig, ':');

                ArrayList cert = new ArrayList();

                // each value is paired with the string resource id of its label
                cert.add(new AbstractMap.SimpleEntry(2131296313, sha1string));
                cert.add(new AbstractMap.SimpleEntry(2131296314, algorithm));
                cert.add(new AbstractMap.SimpleEntry(2131296315, hostname));
                cert.add(new AbstractMap.SimpleEntry(2131296316, Integer.toString(port)));

                IntResultHandler result = new IntResultHandler();
                int                        code = ActivityResultRouter.register(result);

                Intent intent = new Intent(activity, A_CertificateSFTP.class);

                intent.putExtra("hostinfo", cert); //$NON-NLS-1$

                UiUtils.startActivityForResultOnUi(this.activity, intent, code);

                // 1 stores the fingerprint and falls through to accept, 2 accepts this time only
                switch ((Integer)result.awaitResult()) {
                    case 1: {
                        // Storing replaces any earlier digest, so a changed key that the user
                        // saves is the one matched next time.
                        knownHosts.setCertificate(hdig);
                    }
                    case 2: {
                        accepted = Boolean.TRUE;
                    }
                    break;
                    default: {
                        // Any code other than 1 or 2 rejects, and the rejection is cached just
                        // like an acceptance.
                        accepted = Boolean.FALSE;
                    }
                }

                return accepted.booleanValue();
            }
        }
    }
    
}
