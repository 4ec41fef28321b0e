/*
 * Writes bzip2 data to a file through the native castle-bziptwo library, using int handles. The
 * expected order is create for a destination file and level, then write calls with that handle,
 * then close with the same handle. Load or setup failures are swallowed, so callers should check
 * isLoaded before use.
 */
package it.medieval.castle.jni;

import java.io.File;

/** An unified Native bzip2 helper class. */
public final class bziptwo {
   // ======================================================================
   // SINGLETON DATA
   // ======================================================================
   private static final boolean loaded;
   // ======================================================================
   // STATIC CONSTRUCTOR
   // ======================================================================
   static { boolean load=false; try { System.loadLibrary("castle-bziptwo"); load=initialize(); } catch (Throwable t) { } loaded=load; }
   // ======================================================================
   // STATIC METHODS
   // ======================================================================
   public  static final boolean isLoaded() { return loaded; } 
   private static final native  boolean initialize ();
   public  static final native  boolean close      (int hdl);
   public  static final native  int     create     (File dest, int level);
   /**
    * Takes len bytes of output starting at off, so off plus len should stay within the array.
    */
   public  static final native  boolean write      (int hdl, byte[] output, int off, int len);
}
