/*
 * Converts saved servers to and from JSON strings. fromJson reads "type" to pick the concrete
 * class, builds it with the stored UUID, and lets that object's readJson write the remaining
 * fields over the constructor defaults. toJson lets the server's writeJson fill a fresh object.
 */
package it.medieval.castle.gui.servers;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerJson {
    /**
     * Table from ServerType ordinal to the case number used by fromJson, built on first use and
     * cached; unset slots stay 0 and fall to default.
     */
    private static int[] indexMap = null;

    private static final int[] getIndexMap() {
        final int[] map = ServerJson.indexMap;

        if (map == null) {
            final int[] temp = new int[ServerType.values().length];

            try {
                temp[ServerType.NST_FTP.ordinal()] = 2;
            }
            catch (final NoSuchFieldError e) {
                // NO-OP
            }

            try {
                temp[ServerType.NST_SAMBA.ordinal()] = 1;
            }
            catch (final NoSuchFieldError e) {
                // NO-OP
            }

            try {
                temp[ServerType.NST_SFTP.ordinal()] = 3;
            }
            catch (final NoSuchFieldError e) {
                // NO-OP
            }

            return (ServerJson.indexMap = temp);
        }

        return (map);
    }

    public final static NetServer fromJson(final String json) throws JSONException {
        if (json != null) {
            final NetServer result;
            final JSONObject         obj = new JSONObject(json);
            // A missing "type" throws JSONException; an out-of-range value gives null, and the
            // method then returns null.
            final ServerType         typ = ServerType.ofIndex(obj.getInt("type"));

            UUID uuid = null;

            // A missing or malformed "uuid" leaves null, so the UUID is later computed from the
            // content.
            try {
                uuid = UUID.fromString(obj.getString("uuid"));
            }
            catch (final Throwable err) {
                // NO-OP
            }

            if (typ != null) {
                switch (ServerJson.getIndexMap()[typ.ordinal()]) {
                    case 1:
                        result = new SambaServer(uuid);
                        break;

                    case 2:
                        result = new FtpServer(uuid);
                        break;

                    case 3:
                        result = new SftpConnection(uuid);
                        break;

                    default:
                        result = null;
                }

                if (result != null) {
                    // Runs after construction so that stored values replace defaults such as FTP's
                    // port 21.
                    result.readJson(obj);

                    return (result);
                }
            }
        }

        return (null);
    }

    public final static String toJson(final NetServer serv) throws JSONException {
        if (serv == null) {
            return (null);
        }

        else {
            final JSONObject obj = new JSONObject();

            serv.writeJson(obj);

            return (obj.toString());
        }
    }
}
