/*
 * Adds login credentials to a network server entry: a user name, an anonymous flag, and a password
 * kept either as an encrypted string, which is stored in JSON and hashed into the UUID, or as a
 * plain string held only in memory. Subclasses call buildHostPart to render the credentials into a
 * URL authority. equals, updateDigest, readJson and writeJson each extend the NetServer versions,
 * so the credential fields join the host, port and type checks. Decrypting needs the same master
 * key that setPassword encrypted with.
 */
package it.medieval.castle.gui.servers;

import it.medieval.castle.gui.dialog.Crypto;
import it.medieval.castle.util.WrongPasswordException;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthServer extends NetServer {
    private String  user;
    private String  encryptedPassword;
    /**
     * Set only through setPlainPassword; it is never read from or written to JSON and takes no
     * part in the digest or equals.
     */
    private String  plainPassword;
    private boolean anonymous;

    AuthServer(final ServerType typ, final UUID uuid) {
        super(typ, uuid);
    }

    public final String decryptPassword(final String masterKey)
    throws WrongPasswordException {
        try {
            // The encrypted form wins over the plain one. An empty encrypted string returns ""
            // without calling Crypto, and with neither set the result is null.
            if (this.encryptedPassword != null) {
                return (
                    this.encryptedPassword.isEmpty() ? "" : Crypto.decrypt(masterKey, this.encryptedPassword)
                );
            }

            else {
                return (this.plainPassword);
            }
        }

        catch (Throwable err) {
            // Any Throwable from Crypto is wrapped as WrongPasswordException with the cause
            // attached.
            throw new WrongPasswordException(err);
        }
    }

    @Override
    protected void updateDigest(final MessageDigest md) {
        super.updateDigest(md);

        md.update(NetServer.stringBytes(this.user));
        // Only the payload part of the encrypted password is hashed, so the UUID never depends on
        // the plain password.
        md.update(NetServer.stringBytes(Crypto.extractPayload(this.encryptedPassword)));
        md.update(NetServer.toByte(this.anonymous));
    }

    @Override
    protected void readJson(final JSONObject json)
    throws JSONException {
        super.readJson(json);

        if (json != null) {
            if (!json.isNull("user")) {
                this.user = json.getString("user");
            }

            if (!json.isNull("pass")) {
                this.encryptedPassword = json.getString("pass");
            }

            if (!json.isNull("anonymous")) {
                this.anonymous = json.getBoolean("anonymous");
            }
        }
    }

    protected final String buildHostPart(final String masterKey) {
        String pref = "";

        if (!this.anonymous) {
            pref += URLEncoder.encode((this.user == null) ? "" : this.user);

            if (this.hasPassword()) {
                // If decryption throws, the placeholder "***" stays in place of the password
                // rather than failing the whole string.
                String pass = "***";

                try {
                    pass = this.decryptPassword(masterKey);
                }
                catch (final Throwable e) {
                    // NO-OP
                }

                if (pass != null) {
                    pref += ":" + URLEncoder.encode(pass);
                }
            }

            pref = pref + "@";
        }

        pref += this.getHost();

        if (!this.isDefaultPort()) {
            return (pref + ":" + Integer.toString(this.getPort()));
        }

        return (pref);
    }

    @Override
    protected void writeJson(final JSONObject json)
    throws JSONException {
        super.writeJson(json);

        if (json != null) {
            json.put("user",      this.user                 );
            json.put("pass",      this.encryptedPassword    );
            json.put("anonymous", this.anonymous);
        }
    }

    public final boolean hasPassword() {
        // Also true for an empty encrypted string, which buildHostPart then renders as
        // "user:@host".
        return ((this.encryptedPassword != null) || (this.plainPassword != null));
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return (true);
        }

        if (!super.equals(obj)) {
            return (false);
        }

        // The cast relies on super.equals having already required the same ServerType.
        final AuthServer that = ((AuthServer)(obj));

        // Two anonymous entries match on type, host and port alone. Otherwise the user is compared
        // ignoring case only when isUserCaseSensitive is false, and passwords are compared by
        // their encrypted payload, ignoring the plain password.
        return (
            (this.anonymous == that.anonymous) &&
            (
                this.anonymous ||
                (
                    NetServer.equalsNullable(this.user, that.user, !this.isUserCaseSensitive()) &&
                    NetServer.equalsNullable(
                                 Crypto.extractPayload(this.encryptedPassword),
                                 Crypto.extractPayload(that.encryptedPassword),
                                 false
                    )
                )
            )
        );
    }

    public final String getUser() {
        return (this.user);
    }

    public boolean isUserCaseSensitive() {
        return (true);
    }

    public final boolean isAnonymous() {
        return (this.anonymous);
    }

    /**
     * True only for a non-empty value that splits on ';' into exactly three parts whose first part
     * is not "plain". For example, "a;b;c" gives true, while "plain;b;c" and "a;b" give false.
     */
    public final boolean hasEncryptedPassword() {
        final String epas = this.encryptedPassword;

        if ((epas != null) && !epas.isEmpty()) {
            final String[] parts = epas.split(";");

            return (
                (parts.length == 3) && !"plain".equals(parts[0])
            );
        }

        return (false);
    }

    public final void setPlainPassword(final String pwd) {
        this.plainPassword = pwd;
    }

    public final void setAnonymous(final boolean val) {
        this.anonymous = val;
    }

    public final void setUser(final String user) {
        this.user = user;
    }

    public final void setPassword(final String pwd, final boolean strong,
                                                     final String mastPass)
    throws WrongPasswordException {
        try {
            // Null or empty input is stored as is, unencrypted, so hasEncryptedPassword stays
            // false for it; other input goes through Crypto.encrypt with the strong flag and the
            // master password.
            this.encryptedPassword = ((pwd == null) || pwd.isEmpty()) ? pwd
                             : Crypto.encrypt(strong, mastPass, pwd);
        }

        catch (final Throwable err) {
            throw new WrongPasswordException(err);
        }
    }
}
