package it.medieval.castle.gui.viewsettings;

import android.content.Context;
import android.content.SharedPreferences;

import it.medieval.castle.cache.FileSystemOps;
import it.medieval.castle.gui.dialog.UiUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * All instances and static methods share one preferences file, so a single static lock serializes
 * access within this class.
 */
public final class SortPreferences implements FileSystemOps {

    // Costanti specifiche
    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock();

    // Campi dell'oggetto
    private final boolean parseLinks;
    private final boolean generateThumb;
    private final boolean animatedThumb;
    private final SharedPreferences prefs;
    /**
     * Every key is namespaced as the UUID text plus '='. For example, "time_conn" is stored under
     * id.toString() + "=time_conn". A null id uses "(null)=".
     */
    private final String prefix;

    // Costruisce l'oggetto preliminare
    public SortPreferences(Context context, UUID id, boolean defParseLinks, boolean defGenerateThumb, boolean defAnimatedThumb) {
        prefs = context.getSharedPreferences("FileSettings", Context.MODE_PRIVATE);
        prefix = prefixFor(id);
        parseLinks = defParseLinks;
        generateThumb = defGenerateThumb;
        animatedThumb = defAnimatedThumb;
    }

    // Ritorna il prefisso delle chiavi per l'identificativo indicato
    private static final String prefixFor(UUID id) {
        String uuid = (id != null) ? id.toString() : "(null)";
        return uuid + "=";
    }

    // Sposta un set di impostazioni da un identificativo ad un altro
    public static final void moveSettings(Context context, UUID srcId, UUID dstId) {
        // Controlla gli identificativi
        if (context == null || srcId == null || dstId == null || srcId.equals(dstId))
            return;
        // Sposta le impostazioni dall'identificativo al nuovo, esiste un lock e il metodo e' statico
        SharedPreferences prefs = context.getSharedPreferences("FileSettings", Context.MODE_PRIVATE);
        String srcPrefix = prefixFor(srcId);
        String dstPrefix = prefixFor(dstId);
        // The whole rename runs in one editor and one synchronous commit, under the write lock.
        LOCK.writeLock().lock();
        try {
            // Crea un editor per rimappare tutte le impostazioni
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, ?> setting : prefs.getAll().entrySet()) {
                // Scarta gli elementi che non appartengono all'identificativo di origine
                String  prefKey = setting.getKey();
                if (prefKey == null || !prefKey.startsWith(srcPrefix))
                    continue;
                // Crea l'elemento ed eliminalo dall'editor
                String   newKey = dstPrefix + prefKey.substring(srcPrefix.length());
                Object   object = setting.getValue();
                // A key that already exists under the destination prefix is overwritten. Other
                // destination keys are kept.
                UiUtils.putPreference(editor, newKey, object);
                editor.remove(prefKey);
            }
            editor.commit();
        } finally {
            LOCK.writeLock().unlock();
        }
    }

    // Controlla se e' memorizzato un tempo di connessione per l'identificativo indicato
    public static final boolean isConnectionKnown(Context context, UUID id) {
        boolean known;
        try {
            SortPreferences prefs = new SortPreferences(context, id, false, false, false);
            // Any failure, for example a null context, is reported as "not known".
            known = prefs.hasConnectionTime();
        } catch (Throwable exc) {
            known = false;
        }
        return known;
    }

    // Inserisce il valore indicato nelle Preferences
    private final boolean putString2(String name, String value) {
        boolean success = false;
        LOCK.writeLock().lock();
        try {
            // apply() writes asynchronously, so true means the change was queued. Any exception is
            // swallowed and reported as false.
            prefs.edit().putString(prefix + name, value).apply();
            success = true;
        } catch (Throwable exc) {
            // Nulla
        } finally {
            LOCK.writeLock().unlock();
        }
        return success;
    }

    // Legge un valore booleano
    private final boolean getBoolean(String name, boolean defaultValue) {
        LOCK.readLock().lock();
        try {
            return prefs.getBoolean(prefix + name, defaultValue);
        } finally {
            LOCK.readLock().unlock();
        }
    }

    // Elimina le impostazioni relative all'identificativo indicato
    public static final void clearSettings(Context context, UUID id) {
        // Controlla l'identificativo
        if (context == null || id == null)
            return;
        // Compone il nome del campo da rimuovere, esiste un lock e il metodo e' statico
        SharedPreferences prefs = context.getSharedPreferences("FileSettings", Context.MODE_PRIVATE);
        String prefix = prefixFor(id);
        LOCK.writeLock().lock();
        try {
            // Crea un editor per eliminare le impostazioni da rimuovere
            SharedPreferences.Editor editor = prefs.edit();
            for (String prefKey : prefs.getAll().keySet()) {
                // Scarta gli elementi che non appartengono all'identificativo
                if (prefKey == null || !prefKey.startsWith(prefix))
                    continue;
                // Rimuovi l'impostazione dall'editor
                editor.remove(prefKey);
            }
            // A synchronous commit, so the removal is stored before the lock is released.
            editor.commit();
        } finally {
            LOCK.writeLock().unlock();
        }
    }

    // Inserisce il valore indicato nelle Preferences
    private final boolean putLong2(String name, long value) {
        boolean success = false;
        LOCK.writeLock().lock();
        try {
            prefs.edit().putLong(prefix + name, value).apply();
            success = true;
        } catch (Throwable exc) {
            // Nulla
        } finally {
            LOCK.writeLock().unlock();
        }
        return success;
    }

    // Inserisce il valore indicato nelle Preferences
    private final boolean putBoolean2(String name, boolean value) {
        boolean success = false;
        LOCK.writeLock().lock();
        try {
            prefs.edit().putBoolean(prefix + name, value).apply();
            success = true;
        } catch (Throwable exc) {
            // Nulla
        } finally {
            LOCK.writeLock().unlock();
        }
        return success;
    }

    // Ritorna la chiave relativa al percorso indicato
    private static final String findKey(String path) {
        // A null path maps to the same key as the path "null".
        return "time_find_" + ((path != null) ? path : "null");
    }

    // Controlla presenza di una chiave
    private final boolean hasKey(String name) {
        LOCK.readLock().lock();
        try {
            return prefs.contains(prefix + name);
        } finally {
            LOCK.readLock().unlock();
        }
    }

    // Rimuovi la chiave indicata
    private final boolean removeKey(String name) {
        boolean success = false;
        LOCK.writeLock().lock();
        try {
            prefs.edit().remove(prefix + name).apply();
            success = true;
        } catch (Throwable exc) {
            // Nulla
        } finally {
            LOCK.writeLock().unlock();
        }
        return success;
    }

    // ALTRI CAMPI --------------------------------------------------------------------------------

    // Legge le informazioni di ultima ricerca dalle Preferences
    public final LastSearch getLastSearch() {
        String query = getString("last_search_json");
        Boolean bver = getBoolean("last_search_badv", false);
        // This always returns an object. With nothing saved, the query is null and the flag is
        // false.
        return new LastSearch(query, bver);
    }

    // Ritorna il valore richiesto
    private final String getString(String name) {
        LOCK.readLock().lock();
        try {
            return prefs.getString(prefix + name, null);
        } finally {
            LOCK.readLock().unlock();
        }
    }

    // Ritorna il valore richiesto, -1 se assente
    private final long getLong(String name) {
        LOCK.readLock().lock();
        try {
            // A stored value of -1 cannot be told apart from a missing key.
            return prefs.getLong(prefix + name, -1);
        } finally {
            LOCK.readLock().unlock();
        }
    }

    // Controlla la presenza di un tempo di connessione
    public final boolean hasConnectionTime() {
        return hasKey("time_conn");
    }

    // Salva le informazioni di ultima ricerca nelle Preferences
    public final boolean saveLastSearch(String query, Boolean lastVersioned) {
        boolean ok = putString2("last_search_json", query);
        // Two separate writes. When the first fails the second is skipped, and nothing is rolled
        // back.
        if (ok) ok = putBoolean2("last_search_badv", lastVersioned);
        return ok;
    }

    // Operazioni di lettura o scrittura nelle Preferences
    public final boolean setConnectionTime(long conntime) {
        // -1 removes the key, so afterwards hasConnectionTime returns false.
        return (conntime == -1) ? removeKey("time_conn") : putLong2("time_conn", conntime);
    }
    public final boolean setParseLinks(boolean value) {
        return putBoolean2("parse_links", value);
    }
    public final boolean setGenerateThumb(boolean value) {
        return putBoolean2("generate_thumb", value);
    }
    public final boolean setAnimatedThumb(boolean value) {
        return putBoolean2("animated_thumb", value);
    }

    // IMPLEMENTAZIONE DELL'INTERFACCIA -----------------------------------------------------------

    // Salva l'istante corrente come tempo di ricerca per il percorso indicato
    @Override
    public final boolean isDirectory(String path) {
        // Stores the current time as the search time for the path.
        return setTime(path, System.currentTimeMillis());
    }

    // Impostazione "generate_thumb"
    @Override
    public final boolean canRead() {
        // Each of these getters returns the stored value, or the default passed to the constructor
        // when none is stored.
        return getBoolean("generate_thumb", generateThumb);
    }

    // Impostazione "parse_links"
    @Override
    public final boolean canWrite() {
        return getBoolean("parse_links", parseLinks);
    }

    // Impostazione "animated_thumb"
    @Override
    public final boolean isOpen() {
        return getBoolean("animated_thumb", animatedThumb);
    }

    // Rimuove il tempo di ricerca per il percorso indicato
    @Override
    public final boolean exists(String path) {
        return removeKey(findKey(path));
    }

    // Ritorna il tempo di connessione memorizzato, -1 se assente
    @Override
    public final long getFreeSpace() {
        return getLong("time_conn");
    }

    // Ritorna il tempo di ricerca per il percorso indicato, -1 se assente
    @Override
    public final long sizeOf(String path) {
        return getLong(findKey(path));
    }

    // Salva il tempo di ricerca per il percorso indicato, solo se positivo
    @Override
    public final boolean setTime(String path, long time) {
        // Zero or negative times are rejected with false and not stored.
        return (time <= 0) ? false : putLong2(findKey(path), time);
    }
}
