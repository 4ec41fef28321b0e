/*
 * Represents an SMB server: AuthServer credentials plus an optional domain, default port 445, and
 * user names compared without case. The domain joins the hash, the JSON and equals. mapString puts
 * the domain before the authority for non-anonymous servers.
 */
package it.medieval.castle.gui.servers;

import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class SambaServer extends AuthServer {
    private String domain;

    public SambaServer() {
        this(null);
    }

    SambaServer(final UUID uuid) {
        super(ServerType.NST_SAMBA, uuid);

        // Sets the default before readJson can replace it with a stored port.
        this.setPort(SambaServer.getDefaultPort());
    }

    @Override
    protected final void updateDigest(final MessageDigest md) {
        super.updateDigest(md);

        md.update(NetServer.stringBytes(this.domain));
    }

    @Override
    protected final void readJson(final JSONObject json)
    throws JSONException {
        super.readJson(json);

        if ((json != null) && !json.isNull("domain")) {
            this.domain = json.getString("domain");
        }
    }

    @Override
    public final boolean isDefaultPort() {
        return (this.getPort() == SambaServer.getDefaultPort());
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj == this) {
            return (true);
        }

        if (!super.equals(obj)) {
            return (false);
        }

        final SambaServer that = ((SambaServer)(obj));

        // The domain is compared ignoring case, after all inherited checks have passed.
        return (
            NetServer.equalsNullable(this.domain, that.domain, true)
        );
    }

    @Override
    public final boolean isUserCaseSensitive() {
        return (false);
    }

    @Override
    protected final void writeJson(final JSONObject json)
    throws JSONException {
        super.writeJson(json);

        if (json != null) {
            json.put("domain", this.domain);
        }
    }

    public final String getDomain() {
        return (this.domain);
    }

    @Override
    public final String mapString(final String master) {
        String smbType = "smb://";

        if (!this.isAnonymous() && (this.domain != null)) {
            smbType += (this.domain + ";");
        }

        return (smbType + this.buildHostPart(master));
    }

    public final static int getDefaultPort() {
        return (445);
    }

    public final void setDomain(final String domain) {
        this.domain = domain;
    }
}
