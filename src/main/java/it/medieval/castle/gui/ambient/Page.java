/*
 * Describes one page of a workspace, identified by a UUID, with a name, a type and a parameter
 * string that is read as JSON. The constructor picks a BasePage state object from the type and
 * fails when no kind matches. The name, type and parameters sit in atomic references, and release
 * sets them to null and clears the state. save writes all fields to a SharedPreferences store
 * keyed by the page UUID. The static load reads that store back, checks each field and that the
 * stored parent and UUID match the ones asked for, and then builds the page.
 */
package it.medieval.castle.gui.ambient;

import android.content.Context;
import android.content.SharedPreferences;

import it.medieval.castle.gui.A_Ambient;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class Page {

  /**
   * Sole basis of equality: two Page objects with the same UUID are equal even when their other
   * fields differ.
   */
  private final UUID uuid;
  /**
   * Taken from the workspace once, at construction.
   */
  private final Ambient ambient;
  private final Workspace workspace;

  /**
   * These four are set once in the constructor; release later sets the first three to null.
   */
  private AtomicReference <String> name;
  private AtomicReference <PageType> pageType;
  private AtomicReference <String> parms;
  private AtomicReference <BasePage> state;


  /**
   * The workspace must not be null, because it is used before anything else. A null uuid gets a
   * new random one, which creating a page needs; load passes the stored one. A null type fails at
   * type.matches, is caught below and is rethrown as the wrapped Exception.
   */
  Page (Workspace workspace, UUID uuid, String name, PageType pageType, String parms) throws Exception {
    this.ambient   = workspace.getProject ();
    this.workspace = workspace;
    this.uuid      = (uuid != null) ? uuid : UUID.randomUUID ();
    this.name      = new AtomicReference <> (name);
    this.pageType  = new AtomicReference <> (pageType);
    this.parms     = new AtomicReference <> (parms);
    this.state     = new AtomicReference <> ();

    try {
      // Picks the state implementation matching the page type.
      BasePage pageState;
      if (this != null) {
        PageType type = getType ();
        // The first check that passes decides the state kind. A type that matches PT_FILE is then
        // narrowed to local, network or Bluetooth, and if it matches none of those three the state
        // stays null and construction fails.
        if (type.matches (PageType.PT_SERVER)) pageState = new AlternatePage (this); else
        if (type.matches (PageType.PT_LOG))    pageState = new DefaultPage (this); else
        if (type.matches (PageType.PT_SEND))   pageState = new DerivedPage (this); else
        if (type.matches (PageType.PT_FILE)) {
          if (type.matches (PageType.PT_FILE_LOCAL))     pageState = new LocalFilePage (this); else
          if (type.matches (PageType.PT_FILE_NETWORK))   pageState = new NetworkPage (this); else
          if (type.matches (PageType.PT_FILE_BLUETOOTH)) pageState = new BluetoothPage (this); else
            pageState = null;
        } else pageState = null;
      } else pageState = null;
      if (pageState == null) throw new Exception ("Page::createState> PageState is null (factory).");
      state.set (pageState);
    } catch (Throwable err) {
      // All failures, including the null-state case above, come out as one Exception that carries
      // the inner message.
      throw new Exception ("Page::constructor> Error during PageState creation.\n\nReason:\n" + err.getMessage ());
    }
  }


  /**
   * Accepts a Page, a UUID or a UUID string, so page.equals(page.getUuidString()) is true. A
   * malformed string parses to null and compares false, and so does any other type.
   */
  public final boolean equals (Object o) {
    boolean ret = false;
    if (o == this) ret = true; else
    if      (o != null) {
             if (o instanceof Page)   ret = uuid.equals (((Page) o).uuid);
        else if (o instanceof UUID)   ret = uuid.equals ((UUID) o);
        else if (o instanceof String) ret = uuid.equals (Ambient.parseUuid ((String) o));
    }
    return ret;
  }


  public final String toString () {
    return getName ();
  }


  /**
   * After this call getName, getType and getParms return null; the state object is still
   * referenced but has been cleared.
   */
  public final void release () {
    name.set (null);
    pageType.set (null);
    parms.set (null);
    BasePage ps; if ((ps = state.get ()) != null) ps.clearAll ();
  }

  public final String getName () {
    return name.get ();
  }

  public final String getParms () {
    return parms.get ();
  }

  /**
   * Null or malformed parameters give an empty object rather than an exception, so callers can
   * read options with defaults. Each call parses the string again.
   */
  public final JSONObject getParmsJson () {
    JSONObject ret;
    try { ret = new JSONObject (getParms ()); } catch (Throwable t) { ret = new JSONObject (); }
    return ret;
  }

  /**
   * Options of the task result lists shown on this page, kept in the page parameters.
   */
  public static final class Settings {
    /**
     * Holds its own parsed copy, so later changes to the page parameters do not show here; a
     * missing key reads as false.
     */
    private final JSONObject parms;
    Settings (JSONObject parms) { this.parms = parms; }
    // A finished task's lists stay cached after its dialog is closed.
    public final boolean isDataKept () { return parms.optBoolean ("opt_task_keep_data", false); }
    // The selected tab is forgotten when the dialog view goes.
    public final boolean isTabReset () { return parms.optBoolean ("opt_task_reset_tab", false); }
  }

  /**
   * Parses the current parameter string on every call.
   */
  public final Settings getSettings () {
    return new Settings (getParmsJson ());
  }

  public final PageType getType () {
    return pageType.get ();
  }


  public final Ambient getAmbient () {
    return ambient;
  }

  /**
   * Looked up by ambient on every call; the result is not cached.
   */
  public final A_Ambient getAmbientView () {
    return A_Ambient.findByKey (ambient);
  }

  public final Workspace getWorkspace () {
    return workspace;
  }


  public final UUID getUuid () {
    return uuid;
  }

  public final String getUuidString () {
    return uuid.toString ();
  }


  /**
   * Clearing first drops stale keys. The parent UUID is stored so load can check that the page
   * belongs to the workspace asking for it. The type is stored as text and read back by
   * PageType.parseType.
   */
  public final synchronized boolean save (Context ctx) {
    boolean ret = false;
    if (ctx != null) {
      SharedPreferences.Editor editor = ctx.getSharedPreferences ("page_" + uuid.toString (), Context.MODE_PRIVATE).edit ();
      editor.clear ();
      editor.putInt ("version", 256);
      editor.putString ("parent", workspace.getUuidString ());
      editor.putString ("uuid", uuid.toString ());
      editor.putString ("name", getName ());
      editor.putString ("type", getType ().toString ());
      editor.putString ("parms", getParms ());
      ret = editor.commit ();
    }
    return ret;
  }

  /**
   * Locks on the Page class, not on an instance. It returns null when any argument is null or no
   * "version" key exists; otherwise it returns a page or throws.
   */
  public final synchronized static Page load (Context ctx, Workspace workspace, UUID uuid) throws Exception {
    Page ret = null;
    if ((ctx != null) && (workspace != null) && (uuid != null)) {
      SharedPreferences prefs = ctx.getSharedPreferences ("page_" + uuid.toString (), Context.MODE_PRIVATE);
      int r_version; String r_parent, r_uuid, r_name, r_type, r_parms; UUID u_parent, u_uuid; PageType t_type;
      if (prefs.contains ("version")) {
        if ((r_version = prefs.getInt ("version", -1)) < 0)
          throw new Exception ("Page::loadDB> [" + workspace.getProject ().getName () + " » " + workspace.getUuidString () + " » " + uuid.toString () + "] Invalid version number found: " + Integer.toString (r_version));

        if ((r_parent = prefs.getString ("parent", null)) == null)
          throw new Exception ("Page::loadDB> [" + workspace.getProject ().getName () + " » " + workspace.getUuidString () + " » " + uuid.toString () + "] Can't read the parent uuid value.");

        if ((r_uuid = prefs.getString ("uuid", null)) == null)
          throw new Exception ("Page::loadDB> [" + workspace.getProject ().getName () + " » " + workspace.getUuidString () + " » " + uuid.toString () + "] Can't read the uuid value.");

        if ((r_name = prefs.getString ("name", null)) == null)
          throw new Exception ("Page::loadDB> [" + workspace.getProject ().getName () + " » " + workspace.getUuidString () + " » " + uuid.toString () + "] Can't read the name value.");

        // A type that parses to PT_UNKNOWN is rejected before any UUID is parsed.
        if ((t_type = PageType.parseType (r_type = prefs.getString ("type", null))) == PageType.PT_UNKNOWN)
          throw new Exception ("Page::loadDB> [" + workspace.getProject ().getName () + " » " + workspace.getUuidString () + " » " + uuid.toString () + "] Unknown page type loaded: " + r_type);

        // Parameters are the only optional field; a missing value leaves them null, which
        // getParmsJson turns into an empty object.
        r_parms = prefs.getString ("parms", null);

        try {
          if ((u_parent = UUID.fromString (r_parent)) == null) throw new Exception ("r_parent is null.");
        } catch (Throwable err) {
          throw new Exception ("Page::loadDB> [" + workspace.getProject ().getName () + " » " + workspace.getUuidString () + " » " + uuid.toString () + "] Can't format the parent uuid value (\"" + r_parent + "\").\n\nReason:\n" + err.getMessage ());
        }
        try {
          if ((u_uuid = UUID.fromString (r_uuid)) == null) throw new Exception ("r_uuid is null.");
        } catch (Throwable err) {
          throw new Exception ("Page::loadDB> [" + workspace.getProject ().getName () + " » " + workspace.getUuidString () + " » " + uuid.toString () + "] Can't format the uuid value (\"" + r_uuid + "\").\n\nReason:\n" + err.getMessage ());
        }

        // Rejects a store whose recorded parent does not equal the requesting workspace, as judged
        // by Workspace.equals against a UUID, or whose recorded UUID differs from the UUID in its
        // file name.
        if (!workspace.equals (u_parent)) throw new Exception ("Page::loadDB> [" + workspace.getProject ().getName () + " » " + workspace.getUuidString () + " » " + uuid.toString () + "] Invalid parent uuid value loaded (\"" + r_parent + "\")");
        if (!uuid.equals (u_uuid))        throw new Exception ("Page::loadDB> [" + workspace.getProject ().getName () + " » " + workspace.getUuidString () + " » " + uuid.toString () + "] Invalid uuid value loaded (\"" + r_uuid + "\")");

        try {
          // The constructor also builds the state object, so a type with no matching state kind
          // fails here.
          ret = new Page (workspace, u_uuid, r_name, t_type, r_parms);
        } catch (Throwable err) {
          throw new Exception ("Page::loadDB> [" + workspace.getProject ().getName () + " » " + workspace.getUuidString () + " » " + uuid.toString () + "] Can't create the page.\n\nReason:\n" + err.getMessage ());
        }
      }
    }
    return ret;
  }


  /**
   * Never null after construction succeeds, because the constructor throws rather than leave it
   * unset.
   */
  public final BasePage getState () {
    return state.get ();
  }


} // Page
