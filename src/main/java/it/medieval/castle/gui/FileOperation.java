/*
 * Lists the sixteen file operations that can be toggled. The first nine form the default set, and
 * the map built from them holds Boolean.TRUE for each.
 */
package it.medieval.castle.gui;

import java.util.HashMap;

// Configurable operations
public enum FileOperation {

  FO_CLIPBOARD, FO_ADDBOOK, FO_DELETE, FO_RENAME, FO_COMPRESS, FO_EXTRACT, FO_SHARE, FO_INFO, FO_HIDE,
  FO_NEWFILE, FO_NEWPATH, FO_REFRESH, FO_JUMPTO, FO_OPENAS, FO_SETHOME, FO_SPARMS;

  // Create default enabled operations
  public static final FileOperation[] defaultOperations() {
    return new FileOperation[] { FO_CLIPBOARD, FO_ADDBOOK, FO_DELETE, FO_RENAME, FO_COMPRESS, FO_EXTRACT, FO_SHARE,
        FO_INFO, FO_HIDE };
  }

  // Create default enabled as key:value tuple
  public static final HashMap defaultEnabledMap() {
    // The other seven constants get no entry at all, rather than a FALSE value.
    HashMap map = new HashMap();
    for (FileOperation op : FileOperation.defaultOperations()) {
      map.put(op, Boolean.TRUE);
    }
    return map;
  }
}
