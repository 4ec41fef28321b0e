/*
 * Lists directory entries through the native castle-ioutils library, using int handles. openPath
 * gives a handle for a path, nextItem is then called with it repeatedly, and closePath releases
 * it. isLoaded is true only when the library loaded and initialize returned true; load failures
 * are swallowed.
 */
package it.medieval.castle.jni;

import java.io.File;

/** A native helper used to get io informations */
public final class ioutils {
   // ======================================================================
   // FIELDS
   // ======================================================================
   private static final boolean loaded;
   // ======================================================================
   // SINGLETON CONSTRUCTOR
   // ======================================================================
   static { boolean i = false; try { System.loadLibrary("castle-ioutils"); i = initialize(); } catch (Throwable t) { } loaded = i; }
   // ======================================================================
   // NATIVE METHODS
   // ======================================================================
   public  static final boolean isLoaded     () { return loaded; }
   private static final native boolean initialize ();
   public  static final native boolean closePath (int pth);
   public  static final native int     openPath  (String path);
   public  static final native String  nextItem  (int pth);
   /**
    * Counts a directory's entries in one call, without opening a handle.
    */
   public  static final native int     countItemsFast (File base);
}
