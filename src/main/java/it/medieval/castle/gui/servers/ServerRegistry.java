/*
 * Keeps the process-wide lists of saved servers, one Vector per ServerType indexed by ordinal, and
 * persists them in the private SharedPreferences file "net_servers" as JSON strings under keys
 * such as "ftp_count" and "ftp_value_0". load fills the lists once per process, and save writes
 * only after that load, so a save before load cannot wipe stored entries. Each add, remove, clear
 * or replace that changes a list notifies the registered adapters. Lookups compare servers with
 * NetServer equals, which checks content rather than identity.
 */
package it.medieval.castle.gui.servers;

import android.content.Context;
import android.content.SharedPreferences;

import it.medieval.castle.util.MediaUtils;

import java.util.ArrayList;
import java.util.UUID;
import java.util.Vector;

public final class ServerRegistry {
    private static ServerRegistry instance = null;
    /**
     * Set by the first load call that has a context, and checked by save; it is never reset.
     */
    private static boolean        loaded   = false;

    /**
     * Every slot is filled in the constructor, so serversOf never returns null for a non-null
     * type.
     */
    private final Vector[]           servers = new Vector[ServerType.values().length];
    private final ArrayList<ServerListAdapter> listeners;

    public final static synchronized ServerRegistry getInstance() {
        return (
            (ServerRegistry.instance == null) ? (ServerRegistry.instance = new ServerRegistry())
                                              : ServerRegistry.instance
        );
    }

    private ServerRegistry() {
        final int siz = this.servers.length;

        this.listeners = new ArrayList<ServerListAdapter>();

        for (int i=0; i<siz; i++) {
            this.servers[i] = new Vector<NetServer>();
        }
    }

    private final static void loadVector(final SharedPreferences pref,
                                         final String           key,
                                         final Vector           vect) {
        if ((pref != null) && (key != null) && (vect != null)) {
            final int count;

            // Existing entries are dropped before reading. Entries that are missing, fail to parse
            // or have an unknown type are skipped, so the later ones shift down.
            vect.clear();
            count = pref.getInt(key + "count", 0);

            for (int i=0; i<count; i++) {
                try {
                    final NetServer serv =
                                        ServerJson.fromJson(
                                            pref.getString(
                                                key + "value_" + Integer.toString(i),
                                                null
                                            )
                                        );

                    if (serv != null) {
                        vect.add(serv);
                    }
                }

                catch (final Throwable err) {
                    // NO-OP
                }
            }
        }
    }

    public final static synchronized boolean load(final Context ctx) {
        if (ctx != null) {
            final ServerRegistry reg = ServerRegistry.getInstance();

            // Only the first call reads storage and returns true; later calls return false and
            // keep the in-memory edits.
            if (!ServerRegistry.loaded) {
                final SharedPreferences pref = ctx.getSharedPreferences("net_servers", Context.MODE_PRIVATE);

                ServerRegistry.loadVector(pref, "samba_", reg.serversOf(ServerType.NST_SAMBA));
                ServerRegistry.loadVector(pref, "ftp_",   reg.serversOf(ServerType.NST_FTP  ));
                ServerRegistry.loadVector(pref, "sftp_",  reg.serversOf(ServerType.NST_SFTP ));

                ServerRegistry.loaded = true;

                return (true);
            }
        }

        return (false);
    }

    private final static void saveVector(final SharedPreferences.Editor edit,
                                         final String                   key,
                                         final Vector                   vect) {
        if ((edit != null) && (key != null) && (vect != null)) {
            int          count = 0;
            final int    size  = vect.size();
            final String name  = key + "value_";

            // The count is the list size even when an entry fails to serialise; that key is then
            // left unset, and load skips it.
            edit.putInt(key + "count", size);

            for (final Object obj : vect) {
                try {
                    // count++ runs before toJson, so a failed entry still uses up its index.
                    edit.putString(name + Integer.toString(count++), ServerJson.toJson((NetServer)(obj)));
                }

                catch (final Throwable err) {
                    // NO-OP
                }
            }
        }
    }

    public final static synchronized void save(final Context ctx) {
        // Saving before load would clear the stored servers and write empty lists, so nothing is
        // done.
        if (ServerRegistry.loaded) {
            final ServerRegistry reg = ServerRegistry.getInstance();

            if ((ctx != null) && (reg != null)) {
                final SharedPreferences        pref  = ctx.getSharedPreferences("net_servers", Context.MODE_PRIVATE);
                final SharedPreferences.Editor edit  = pref.edit();

                // Clearing first removes value_ keys left over from a longer list.
                edit.clear();

                ServerRegistry.saveVector(edit, "samba_", reg.serversOf(ServerType.NST_SAMBA));
                ServerRegistry.saveVector(edit, "ftp_",   reg.serversOf(ServerType.NST_FTP  ));
                ServerRegistry.saveVector(edit, "sftp_",  reg.serversOf(ServerType.NST_SFTP ));

                // apply writes to disk in the background and reports no failure.
                edit.apply();
            }
        }
    }

    private final Vector serversOf(final ServerType typ) {
        return ((typ == null) ? null : this.servers[typ.ordinal()]);
    }

    public final void addListener(final ServerListAdapter adp) {
        if (adp != null) {
            synchronized (this.listeners) {
                if (!this.listeners.contains(adp)) {
                    this.listeners.add(adp);
                }
            }
        }
    }

    public final void removeListener(final ServerListAdapter adp) {
        if (adp != null) {
            synchronized (this.listeners) {
                this.listeners.remove(adp);
            }
        }
    }

    private final void notifyListeners() {
        synchronized (this.listeners) {
            for (final ServerListAdapter adp : this.listeners) {
                adp.notifyDataSetChanged();
            }
        }
    }

    public final int countOf(final ServerType typ) {
        return ((typ == null) ? 0 : this.serversOf(typ).size());
    }

    public final NetServer getServerAt(final ServerType       typ,
                                       final int        index) {
        final Vector vect = this.serversOf(typ);

        if (vect != null) {
            if ((index >= 0) && (index < vect.size())) {
                return ((NetServer)(vect.get(index)));
            }
        }

        return (null);
    }

    public final boolean addServer(final NetServer serv) {
        if (serv != null) {
            final Vector vect = this.serversOf(serv.getType());

            if (vect != null) {
                // contains uses equals, so an entry with the same type, host, port, credentials
                // and subclass fields is rejected even when it is a different object.
                if (!vect.contains(serv)) {
                    vect.add(serv);
                    this.notifyListeners();

                    return (true);
                }
            }
        }

        return (false);
    }

    public final ArrayList getAllServers() {
        final ArrayList result = new ArrayList();

        for (final Vector vect : this.servers) {
            result.addAll(vect);
        }

        return (result);
    }

    public final ArrayList getUuids(final ServerType typ) {
        if (typ != null) {
            final Vector vect = this.serversOf(typ);

            // An empty list gives null, not an empty result.
            if ((vect != null) && !vect.isEmpty()) {
                final ArrayList result = new ArrayList();

                for (final Object obj : vect) {
                    result.add(((NetServer)(obj)).getUuid());
                }

                return (result);
            }
        }

        return (null);
    }

    public final UUID removeServer(final NetServer serv) {
        if (serv != null) {
            final Vector vect = this.serversOf(serv.getType());

            // Removes the first entry equal by content, which need not be serv itself; the
            // returned UUID is serv's.
            if ((vect != null) && vect.remove(serv)) {
                this.notifyListeners();

                return (serv.getUuid());
            }
        }

        return (null);
    }

    public final ArrayList clearUuids(final ServerType typ) {
        if (typ != null) {
            final Vector vect = this.serversOf(typ);

            if ((vect != null) && !vect.isEmpty()) {
                final ArrayList result = new ArrayList();

                for (final Object obj : vect) {
                    result.add(((NetServer)(obj)).getUuid());
                }

                // The UUIDs are collected before the entries are removed; an empty list returns
                // null without notifying.
                vect.removeAllElements();
                this.notifyListeners();

                return (result);
            }
        }

        return (null);
    }

    public final UUID replaceServer(final NetServer serv) {
        if (serv != null) {
            // uOrg is taken before regenerating and locates the stored entry; uNew is the hash of
            // serv's current content. serv's UUID is replaced even when no entry matches.
            final UUID uOrg = serv.getUuid();
            final UUID uNew = serv.regenerateUuid();
            final Vector vect = this.serversOf(serv.getType());

            if (vect != null) {
                for (int i=0; i<vect.size(); i++) {
                    final NetServer that = ((NetServer)(vect.get(i)));

                    if ((that != null) && uOrg.equals(that.getUuid())) {
                        // Unchanged content, and for credential servers an unchanged encryption
                        // state, means there is nothing to replace, so null is returned. A change
                        // only in whether the password is encrypted still counts as a replacement.
                        if (MediaUtils.safeEquals(uOrg, uNew)) {
                            if ((serv instanceof AuthServer) && (that instanceof AuthServer)) {
                                if (((AuthServer)(serv)).hasEncryptedPassword() == ((AuthServer)(that)).hasEncryptedPassword()) {
                                    return (null);
                                }
                            }

                            else {
                                return (null);
                            }
                        }

                        // Listeners are notified only when the slot held a different object; the
                        // new UUID is returned either way.
                        if (vect.set(i, serv) != serv) {
                            this.notifyListeners();
                        }

                        return (uNew);
                    }
                }
            }
        }

        return (null);
    }

    public final boolean refresh(final NetServer serv) {
        if (serv != null) {
            final Vector vect = this.serversOf(serv.getType());

            // Notifies only when a stored entry equals serv; nothing in the list is changed.
            if ((vect != null) && vect.contains(serv)) {
                this.notifyListeners();

                return (true);
            }
        }

        return (false);
    }
}
