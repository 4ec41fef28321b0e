/*
 * A String-keyed map with getters that cast stored values to a type; a value stored under another
 * type throws ClassCastException.
 */
package it.medieval.castle.gui.dialog;

import java.util.HashMap;
import java.util.Map;

public final class TypedPreferences
extends HashMap <String, Object> {

  public TypedPreferences () {
    super ();
  }

  /**
   * Copies the entries of the given map without checking their types.
   */
  public TypedPreferences (Map m) {
    super (m);
  }


  public final Boolean   getBoolean (String key) { return (Boolean) get (key); }
  public final Boolean   getBooleanOrDefault (String key, boolean dflt) {
    Boolean ret = getBoolean (key);
    return (ret != null) ? ret.booleanValue () : dflt;
  }

  public final String    getString (String key) { return (String) get (key); }
  public final String    getStringOrDefault (String key, String dflt) {
    String ret = getString (key);
    return (ret != null) ? ret : dflt;
  }

  public final Long      getLong (String key) { return (Long) get (key); }
  /**
   * Unlike the Boolean and String versions, the fallback is fixed at 30000, used when the key is
   * absent or maps to null.
   */
  public final Long      getLongOrDefault (String key) {
    Long ret = getLong (key);
    return (ret != null) ? ret.longValue () : 30000L;
  }

  public final Integer   getInt (String key) { return (Integer) get (key); }
  /**
   * Fixed fallback of -1, used when the key is absent or maps to null.
   */
  public final Integer   getIntOrDefault (String key) {
    Integer ret = getInt (key);
    return (ret != null) ? ret.intValue () : -1;
  }

} // TypedPreferences
