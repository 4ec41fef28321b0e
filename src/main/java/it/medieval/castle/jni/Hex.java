/*
 * Offers hex formatting of single bytes, ints, longs and byte arrays through the native castle-hex
 * library, which the static initializer loads once when the class is loaded and then sets up with
 * initialize. Any failure there is swallowed, so loading the class still succeeds; if the library
 * never loaded, each native call throws UnsatisfiedLinkError.
 */
package it.medieval.castle.jni;

/** A native wrapper helper used to convert binary data to hex strings */
public final class Hex {
   // ======================================================================
   // FIELDS
   // ======================================================================
   private static final boolean loaded;
   // ======================================================================
   // SINGLETON CONSTRUCTOR
   // ======================================================================
   static { boolean i = false; try { System.loadLibrary("castle-hex"); i = initialize(); } catch (Throwable t) { } loaded = i; }
   // ======================================================================
   // NATIVE METHODS
   // ======================================================================
   private static final native boolean initialize ();
   public  static final native String  toHex     (byte   val);
   public  static final native String  toHex     (int    val);
   public  static final native String  toHex     (long   val);
   public  static final native String  toHex     (byte[] data);
   /**
    * Same as the single-argument array form, plus a separator character whose placement is left to
    * the native code.
    */
   public  static final native String  toHex     (byte[] data, char sep);
}
