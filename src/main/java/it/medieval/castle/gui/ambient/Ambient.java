/*
 * Keeps a named list of Workspace objects, tells Ambient instances apart by a random UUID made at
 * construction, and saves and restores that list through SharedPreferences. Every read or change
 * of the list locks on the list itself. findPage and getAllPages walk a cloned snapshot, so the
 * calls into each workspace run outside that lock. save writes the workspace count and each
 * workspace's UUID under indexed keys, in a store named after the ambient, and asks each workspace
 * to save itself. load reads the same keys in order and rebuilds each entry through
 * Workspace.load.
 */
package it.medieval.castle.gui.ambient;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.UUID;

public final class Ambient {

  /**
   * Made fresh by every constructor and never restored by load, so two runs give the same saved
   * ambient different UUIDs; hashCode is built from it.
   */
  private final UUID uuid;
  private final String name;

  private final ArrayList <Workspace> workspaces;


  public Ambient (String name) {
    this.name = name;
    this.uuid = UUID.randomUUID ();
    workspaces = new ArrayList <> ();
  }

  
  /**
   * Returns null instead of throwing for null or malformed text, so Page.equals can match String
   * keys without its own exception handling.
   */
  static final UUID parseUuid (String uuid) {
    UUID ret = null;
    try { ret = UUID.fromString (uuid); } catch (Throwable t) {}
    return ret;
  }
  
  
  public final Workspace get (Object key) {
    return (key != null) ? getLocked (key) : null;
  }
  
  /**
   * Each workspace's own equals decides whether it matches the key; the first match in list order
   * wins, and the result is null when none matches.
   */
  private final Workspace getLocked (Object key) {
    synchronized (workspaces) {
      for (Workspace s : workspaces) if (s.equals (key)) return s;
    }
    return null;
  }

  /**
   * A null name adds nothing and returns null; an existing workspace with the same name is not
   * checked for, so a repeated name adds a second entry.
   */
  public final Workspace add (String name) {
    Workspace ret = null;
    if (name != null) {
      ret = new Workspace (this, name);
      synchronized (workspaces) {
        workspaces.add (ret);
      }
    }
    return ret;
  }

  /**
   * Each workspace is cleared before the list drops it, all under one lock, so no reader sees a
   * workspace that is cleared but still listed.
   */
  public final void clearWorkspaces () {
    synchronized (workspaces) {
      for (Workspace ws : workspaces) if (ws != null) ws.clear ();
      workspaces.clear ();
    }
  }
  
  /**
   * A shallow clone: the caller can iterate it without holding the lock, but the Workspace objects
   * in it are the same ones that are listed.
   */
  public final ArrayList <Workspace> copyWorkspaces () {
    synchronized (workspaces) {
      return (ArrayList <Workspace>) workspaces.clone ();
    }
  }

  public final Workspace getFirst () {
    synchronized (workspaces) {
      return (workspaces.size () > 0) ? workspaces.get (0) : null;
    }
  }
  
  public final boolean isEmpty () {
    synchronized (workspaces) {
      return workspaces.isEmpty ();
    }
  }
  
  
  /**
   * Returns the first non-null result of getPage, in workspace order; the result is null when the
   * list is empty or no workspace knows the key.
   */
  public final Page findPage (Object key) {
    Page ret = null;
    for (Workspace ws : copyWorkspaces ())
      if ((ret = ws.getPage (key)) != null) break;
    return ret;
  }
  
  /**
   * Workspaces that return null pages are skipped, so the result is never null and is empty when
   * there are no pages.
   */
  public final ArrayList <Page> getAllPages () {
    ArrayList <Page> ret = new ArrayList <> ();
    ArrayList <Page> pages;
    for (Workspace ws : copyWorkspaces ())
      if ((pages = ws.getPages ()) != null)
        ret.addAll (pages);
    return ret;
  }
  
  
  @Override public final int hashCode () { return uuid.hashCode (); }
  @Override public final String toString () { return "AMBIENT> " + name; }
  

  public final String getName () {
    return name;
  }

  public final String getUuidString () {
    return uuid.toString ();
  }

  
  /**
   * Takes the instance lock and then the list lock. Clearing first removes keys from an earlier,
   * larger save: with 4 saved and 3 now, data_3 would otherwise remain. The result reflects only
   * this store's commit, not each workspace's own save.
   */
  public final synchronized boolean save (Context ctx) {
    boolean ret = false;
    if (ctx != null) {
      SharedPreferences.Editor editor = ctx.getSharedPreferences ("ambient_" + name, Context.MODE_PRIVATE).edit ();
      Workspace ws;
      editor.clear ();
      editor.putInt ("version", 256);
      synchronized (workspaces) {
        int n = workspaces.size (), i;
        editor.putInt ("count", n);
        for (i = 0; i < n; i++) {
          ws = workspaces.get (i);
          editor.putString ("data_" + Integer.toString (i), ws.getUuidString ());
          ws.save (ctx);
        }
      }
      ret = editor.commit ();
    }
    return ret;
  }

  /**
   * Returns false when no "version" key exists, meaning nothing was saved; bad data throws
   * instead. Workspaces are gathered in a local list, so a failure part-way leaves the current
   * list unchanged.
   */
  public final synchronized boolean load (Context ctx) throws Exception {
    boolean ret = false;
    if (ctx != null) {
      SharedPreferences prefs = ctx.getSharedPreferences ("ambient_" + name, Context.MODE_PRIVATE);
      int r_version, r_num_workspaces, i; String r_data; UUID u_data; Workspace r_ws;
      ArrayList <Workspace> loaded_workspaces = new ArrayList <> ();
      if (prefs.contains ("version")) {
        // Save writes 256; only a negative value is rejected here, so any other version number
        // passes.
        if ((r_version = prefs.getInt ("version", -1)) < 0)
          throw new Exception ("Ambient::loadDB> [" + name + "] Invalid version number found: " + Integer.toString (r_version));

        if ((r_num_workspaces = prefs.getInt ("count", -1)) < 0)
          throw new Exception ("Ambient::loadDB> [" + name + "] Wrong number of workspaces: " + Integer.toString (r_num_workspaces));

        for (i = 0; i < r_num_workspaces; i++) {

          // Indexes run from 0 to count-1, matching the data_i keys written by save.
          if ((r_data = prefs.getString ("data_" + Integer.toString (i), null)) == null)
            throw new Exception ("Ambient::loadDB> [" + name + "] Can't get data value for workspace " + Integer.toString (i));
          try {
            if ((u_data = UUID.fromString (r_data)) == null) throw new Exception ("r_data is null.");
          } catch (Throwable err) {
            throw new Exception ("Ambient::loadDB> [" + name + "] Can't format the data value (\"" + r_data + "\") for workspace " + Integer.toString (i) + ".\n\nReason:\n" + err.getMessage ());
          }

          try {
            if ((r_ws = Workspace.load (ctx, this, u_data)) == null) throw new Exception ("loaded_workspace is null.");
            loaded_workspaces.add (r_ws);
          } catch (Throwable err) {
            throw new Exception ("Ambient::loadDB> [" + name + "] Can't load workspace " + Integer.toString (i) + ".\n\nReason:\n" + err.getMessage ());
          }

        }
        // The loaded workspaces are appended, not swapped in, so calling load on an ambient that
        // already has workspaces keeps the earlier ones too.
        synchronized (workspaces) {
          workspaces.addAll (loaded_workspaces);
        }
        ret = true;
      }
    }
    return ret;
  }


} // Ambient
