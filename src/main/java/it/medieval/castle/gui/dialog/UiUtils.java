/*
 * Static UI helpers for Android: a main-thread check, activity launches posted to the UI thread,
 * minimum-size reads that fall back to reflection on older platforms, setters that take loosely
 * typed values for images, text and tabs, and copying or deleting SharedPreferences data.
 */
package it.medieval.castle.gui.dialog;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.medieval.castle.util.MediaUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

public final class UiUtils extends MediaUtils {

  public static final boolean isMainThread () {
    // A thread without a looper gets null from myLooper, so the result is false.
    return Looper.getMainLooper ().equals (Looper.myLooper ());
  }

  public static final void closeQuietly (ParcelFileDescriptor v) {
    if (v != null) try { v.close (); } catch (Throwable t) {}
  }


  /**
   * A context that is not an Activity is ignored and nothing is launched.
   */
  public static final void startActivityOnUi (Context ctx, Intent intent) {
    if (ctx instanceof Activity) {
      ((Activity) ctx).runOnUiThread (new StartActivityTask (ctx, intent));
    }
  }

  public static final void startActivityForResultOnUi (Context ctx, Intent intent, int code) {
    if (ctx instanceof Activity) {
      ((Activity) ctx).runOnUiThread (new StartActivityForResultTask (ctx, intent, code));
    }
  }


  public static final int getMinWidth (View v) {
    int ret;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      // Before API 16 the value is only reachable through the private field.
      ret = 200;
      // If the reflective read fails, the preset 200 stays as the result.
      try {
        Field f = Class.forName ("android.view.View").getDeclaredField ("mMinWidth");
        f.setAccessible (true);
        ret = f.getInt (v);
      } catch (Throwable t) {}
    } else ret = v.getMinimumWidth ();
    return ret;
  }


  public static final int getMinHeight (View v) {
    int ret;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      // Before API 16 the value is only reachable through the private field.
      ret = 200;
      try {
        Field f = Class.forName ("android.view.View").getDeclaredField ("mMinHeight");
        f.setAccessible (true);
        ret = f.getInt (v);
      } catch (Throwable t) {}
    } else ret = v.getMinimumHeight ();
    return ret;
  }


  /**
   * The checks are not chained with else, but the types are disjoint, so at most one setter runs;
   * an Integer is taken as a resource id, and any other type leaves the view unchanged.
   */
  public static final void setImageValue (ImageView v, Object value) {
    if (v != null) {
      if (value == null)               v.setImageDrawable (null);
      if (value instanceof Bitmap)     v.setImageBitmap ((Bitmap) value);
      if (value instanceof Integer)    v.setImageResource (((Integer) value).intValue ());
      if (value instanceof Drawable)   v.setImageDrawable ((Drawable) value);
    }
  }

  /**
   * An Integer is taken as a string resource id; other non-text types such as Long leave the view
   * unchanged.
   */
  public static final void setTextValue (TextView v, Object value) {
    if (v != null) {
      if (value == null)                 v.setText (null);
      if (value instanceof Integer)      v.setText (((Integer) value).intValue ());
      if (value instanceof CharSequence) v.setText ((CharSequence) value);
    }
  }

  public static final void setTabText (ActionBar.Tab v, Object value) {
    if (v != null) {
      if (value == null)                 v.setText (null);
      if (value instanceof Integer)      v.setText (((Integer) value).intValue ());
      if (value instanceof CharSequence) v.setText ((CharSequence) value);
    }
  }

  public static final void setTabIcon (ActionBar.Tab v, Object value) {
    if (v != null) {
      if (value == null)               v.setIcon (null);
      if (value instanceof Integer)    v.setIcon (((Integer) value).intValue ());
      if (value instanceof Drawable)   v.setIcon ((Drawable) value);
    }
  }


  /**
   * A null value removes the key. Unsupported types such as Double are skipped without notice, and
   * a Set is passed to putStringSet without checking its elements.
   */
  public static final void putPreference (SharedPreferences.Editor editor, String key, Object value) {
    if (editor != null) {
      if (value == null) editor.remove (key); else
      if (value instanceof Boolean) editor.putBoolean (key, ((Boolean) value).booleanValue ()); else
      if (value instanceof Float)   editor.putFloat (key, ((Float) value).floatValue ()); else
      if (value instanceof Integer) editor.putInt (key, ((Integer) value).intValue ()); else
      if (value instanceof Long)    editor.putLong (key, ((Long) value).longValue ()); else
      if (value instanceof String)  editor.putString (key, (String) value); else
      if (value instanceof Set)     editor.putStringSet (key, (Set) value);
    }
  }


  /**
   * The destination is cleared first, so it ends up holding exactly the source entries of
   * supported types; the commit result is ignored.
   */
  public static final void copyPreferences (SharedPreferences src, SharedPreferences dst) {
    if ((src != null) && (dst != null)) {
      SharedPreferences.Editor editor = dst.edit ();
      editor.clear ();
      for (Map.Entry <String, ?> entry : src.getAll ().entrySet ())
        putPreference (editor, entry.getKey (), entry.getValue ());
      editor.commit ();
    }
  }


  /**
   * Two candidate folders are tried, and in each both the .xml file and its .bak copy are deleted.
   * If building a path fails, that entry stays null and is skipped, and every failed delete is
   * ignored.
   */
  public static final void deletePreferenceFiles (Context ctx, String key) {
    if ((ctx != null) && (key != null)) {
      String [] paths = new String [2];
      try {
        paths [0] = "/dbdata/databases/" + ctx.getPackageName () + "/shared_prefs";
        paths [1] = new File (ctx.getFilesDir (), "../shared_prefs").getCanonicalPath ();
      } catch (Throwable t) {}
      for (String path : paths) if (path != null)
        for (String ext : new String [] { ".xml", ".bak" })
          try {
            new File (path, key + ext).delete ();
          } catch (Throwable t) {}
    }
  }


} // UiUtils
