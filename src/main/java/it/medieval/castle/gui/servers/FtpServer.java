/*
 * Holds the FTP settings of a saved server (transport mode, passive flag, charset, secure protocol
 * version and an optional certificate) on top of AuthServer's credentials. The mode drives the
 * rest: it picks the URL scheme in mapString and the default port, and decides whether the
 * protocol version is written, read back and compared. The mode is never null after construction,
 * because setMode turns null into FTP and readJson also goes through setMode.
 */
package it.medieval.castle.gui.servers;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class FtpServer extends AuthServer {
    private boolean   passive;
    private String    charset;
    private FtpMode    mode;
    private FtpSslVersion protocol;
    private byte[]    certificate;

    public FtpServer() {
        this(null);
    }

    /**
     * Starts as plain FTP on the standard port 21; readJson later overwrites both when the stored
     * JSON has them.
     */
    FtpServer(final UUID uuid) {
        super(ServerType.NST_FTP, uuid);

        this.setMode(FtpMode.FTP);
        this.setPort(21);
    }

    /**
     * The certificate is not hashed, so it does not affect the UUID.
     */
    @Override
    protected final void updateDigest(final MessageDigest md) {
        super.updateDigest(md);

        md.update(NetServer.toByte(this.passive));

        md.update(NetServer.stringBytes(this.charset));
        md.update(NetServer.enumBytes   (this.mode));
        md.update(NetServer.enumBytes   (this.protocol));
    }

    @Override
    protected final void readJson(final JSONObject json)
    throws JSONException {
        super.readJson(json);

        if (json != null) {
            // Mode must be read before "prot", because the protocol is only accepted when the mode
            // just read is secure.
            if (!json.isNull("mode")) {
                this.setMode(FtpMode.ofIndex(json.getInt("mode")));
            }

            if (!json.isNull("pasv")) {
                this.passive = json.getBoolean("pasv");
            }

            if (!json.isNull("char")) {
                this.charset = json.getString("char");
            }

            if (!json.isNull("cert")) {
                // Flag 0 is Base64.DEFAULT, matching the encoding used in writeJson.
                this.certificate = Base64.decode(json.getString("cert"), 0);
            }

            // A stored -1, written when no protocol was set, makes ofIndex fall back to
            // FTPS_TLSv1.
            if (!json.isNull("prot") && this.isSecure()) {
                this.protocol = FtpSslVersion.ofIndex(json.getInt("prot"));
            }
        }
    }

    @Override
    protected final void writeJson(final JSONObject json)
    throws JSONException {
        super.writeJson(json);

        if (json != null) {
            json.put("mode", this.getMode().ordinal());
            json.put("pasv", this.passive);
            json.put("char", this.charset);

            // For plain FTP "prot" is omitted, and a secure server with no protocol writes -1.
            if (this.isSecure()) {
                json.put("prot", this.getProtocolOrdinal());
            }

            if (this.hasCertificate()) {
                json.put("cert", Base64.encodeToString(this.certificate, 0));
            }
        }
    }

    @Override
    public final boolean isDefaultPort() {
        // Implicit FTPS defaults to 990; every other mode, explicit TLS and SSL included, defaults
        // to 21.
        return (
            (this.mode == FtpMode.FTPS_IMPLICIT) ? (this.getPort() == 990) : (this.getPort() == 21)
        );
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj == this) {
            return (true);
        }

        if (!super.equals(obj)) {
            return (false);
        }

        final FtpServer that = ((FtpServer)(obj));

        // The protocol counts only for secure modes and the charset is compared ignoring case; the
        // certificate is not compared.
        return (
            (this.mode    == that.mode   ) &&
            (this.passive == that.passive) &&
            NetServer.equalsNullable(this.charset, that.charset, true) &&
            (!this.isSecure() || (this.protocol == that.protocol))
        );
    }

    @Override
    public final boolean isUserCaseSensitive() {
        return (true);
    }

    public final boolean isPassive() {
        return (this.passive);
    }

    public final boolean isSecure() {
        return ((this.mode != null) && (this.mode != FtpMode.FTP));
    }

    public final void setPassive(final boolean passive) {
        this.passive = passive;
    }

    public final String getCharset() {
        return (this.charset);
    }

    public final void setCertificate(final byte[] cert) {
        this.certificate = cert;
    }

    public final void setCharset(final String chSet) {
        this.charset = chSet;
    }

    public final FtpMode getMode() {
        return ((this.mode == null) ? FtpMode.FTP : this.mode);
    }

    public final void setMode(final FtpMode mode) {
        this.mode = ((mode == null) ? FtpMode.FTP : mode);
    }

    public final int getModeOrdinal() {
        return (this.getMode().ordinal());
    }

    public final FtpSslVersion getProtocol() {
        return (this.protocol);
    }

    public final void setProtocol(final FtpSslVersion prot) {
        this.protocol = prot;
    }

    public final int getProtocolOrdinal() {
        return ((this.protocol == null) ? -1 : this.protocol.ordinal());
    }

    public final boolean hasCertificate(
                                                             ) {
        return (this.certificate != null);
    }

    public final boolean hasCharset() {
        return (this.charset != null);
    }

    public final byte[] getCertificate() {
        return (this.certificate);
    }

    @Override
    public final String mapString(final String master) {
        String ftpType = "";

        switch (FtpServer.getModeIndexMap()[this.mode.ordinal()]) {
            case 1:
                ftpType = "ftp://";
                break;

            case 2:
                ftpType = "ftps://";
                break;

            case 3:
            case 4:
                ftpType = "ftpes://";
                break;

            default:
                // NO-OP;
        }

        return (ftpType + this.buildHostPart(master));
    }

    /**
     * Table from FtpMode ordinal to mapString's case number, built on first use and then cached.
     */
    private static int[] modeIndexMap = null;
    private static final int[] getModeIndexMap() {
        int[] map = FtpServer.modeIndexMap;

        if (map == null) {
            map = new int[FtpMode.values().length];

            // Each slot is set in its own try, so a missing enum constant only leaves its slot at
            // 0, which mapString treats as no scheme.
            try {
                map[FtpMode.FTP.ordinal()] = 1;
            }
            catch (final NoSuchFieldError e) {}
            try {
                map[FtpMode.FTPS_EXPLICIT_SSL.ordinal()] = 4;
            }
            catch (final NoSuchFieldError e) {}
            try {
                map[FtpMode.FTPS_EXPLICIT_TLS.ordinal()] = 3;
            }
            catch (final NoSuchFieldError e) {}
            try {
                map[FtpMode.FTPS_IMPLICIT.ordinal()] = 2;
            }
            catch (final NoSuchFieldError e) {}

            FtpServer.modeIndexMap = map;
        }

        return (map);
    }
}
