/*
 * Base of every saved network server: it holds the type, display name, host and port, and derives
 * a UUID from an MD5 hash of the fields that identify the connection. AuthServer, FtpServer and
 * SambaServer extend updateDigest, readJson, writeJson and equals, each calling the superclass
 * first, so the hash and the JSON grow with each level's fields. The UUID is either given at
 * construction or computed on the first getUuid, and regenerateUuid recomputes it after the
 * content changes.
 */
package it.medieval.castle.gui.servers;

import it.medieval.castle.gui.StringMapper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetServer implements StringMapper {
    /**
     * A single zero byte stands for null, so a null string hashes differently from an empty one,
     * which adds no bytes.
     */
    private final static byte[] EMPTY = new byte[1];
    private UUID uuid;
    private final ServerType type;
    private String name, host;
    private int port;

    protected final static byte toByte(final boolean value) {
        // true hashes as 127 and false as 255 cast to a byte, which is -1.
        return ((byte)(value ? 127 : 255));
    }

    protected final static boolean equalsNullable(final String str0,
                                                  final String str1,
                                                  final boolean ignoreCase) {
        // Exactly one null means unequal, and both null means equal.
        if ((str0 != null) ^ (str1 != null)) {
            return (false);
        }

        return ((str0 == null) && (str1 == null)) ? true :
               ignoreCase ? str0.equalsIgnoreCase(str1) : str0.equals(str1);
    }

    protected final static byte[] enumBytes(final Enum eVal) {
        // A non-null constant hashes as ordinal+1 in four big-endian bytes, so ordinal 1 gives 00
        // 00 00 02 and never collides with null's single zero byte.
        return ((eVal == null) ? NetServer.EMPTY : NetServer.intBytes(eVal.ordinal() + 1));
    }

    private final static byte[] intBytes(final int val) {
        return (new byte[] {
                (byte)(val >> 24),
                (byte)(val >> 16),
                (byte)(val >>  8),
                (byte)(val >>  0)
        });
    }

    protected final static byte[] stringBytes(final String str) {
        return ((str == null) ? NetServer.EMPTY : str.getBytes());
    }

    /**
     * Runs the overridable updateDigest, so subclass fields join the hash, then splits the 128-bit
     * MD5 into the high and low 64 bits of the UUID; any failure yields null.
     */
    private final UUID computeUuid() {
        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");

            this.updateDigest(md5);

            final BigInteger big = new BigInteger(1, md5.digest());

            return (new UUID(big.shiftRight(64).longValue(), big.longValue()));
        }

        catch (final Throwable err) {
            // NO-OP
        }

        return (null);
    }

    NetServer(final ServerType type,
              final UUID   uuid) {
        this.type = type;
        this.uuid = uuid;
    }

    public final ServerType getType() {
        return (this.type);
    }

    protected void updateDigest(final MessageDigest md) {
        // The name is not hashed, so renaming a server keeps its UUID.
        md.update(NetServer.intBytes(0xaabb1122));

        md.update(NetServer.enumBytes(this.type));
        md.update(NetServer.stringBytes(this.host));
        md.update(NetServer.intBytes(this.port));
    }

    public boolean isDefaultPort() {
        return (false);
    }

    protected void readJson(final JSONObject json)
    throws JSONException {
        if (json != null) {
            if (!json.isNull("name")) {
                this.name = json.getString("name");
            }

            if (!json.isNull("host")) {
                this.host = json.getString("host");
            }

            if (!json.isNull("port")) {
                // Goes through setPort, so a stored port outside 1..65535 is ignored and the port
                // set at construction stays.
                this.setPort(json.getInt("port"));
            }
        }
    }

    protected final synchronized UUID regenerateUuid() {
        return (this.uuid = this.computeUuid());
    }

    public final int getPort() {
        return (this.port);
    }

    public final void setHost(final String host) {
        this.host = host;
    }

    @Override
    public final String toString() {
        return (this.name);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return (true);
        }

        if (obj == null) {
            return (false);
        }

        if (obj instanceof NetServer) {
            final NetServer that = ((NetServer)(obj));

            // Host is compared ignoring case, and the name is not compared.
            return (
                (this.type == that.type) &&
                NetServer.equalsNullable(this.host, that.host, true) &&
                (this.port == that.port)
            );
        }

        return (false);
    }

    protected void writeJson(final JSONObject json)
    throws JSONException {
        if (json != null) {
            // getUuid computes the UUID first if none was set.
            json.put("uuid", this.getUuid().toString());
            json.put("type", this.type.ordinal());

            json.put("name", this.name);
            json.put("host", this.host);
            json.put("port", this.port);
        }
    }

    public final boolean setPort(final int port) {
        // Accepts 1 to 65535; anything else leaves the port unchanged and returns false.
        final boolean valid = ((port > 0) && (port < 65536));

        if (valid) {
            this.port = port;
        }

        return (valid);
    }

    public final synchronized UUID getUuid() {
        // A UUID passed to the constructor is kept; otherwise the first call fixes one from the
        // current content.
        return ((this.uuid == null) ? (this.uuid = this.computeUuid()) : this.uuid);
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final String getName() {
        return (this.name);
    }

    public final String getHost() {
        return (this.host);
    }
}
