package it.medieval.castle.jni;

/** A native CRC64 digest helper used to create a crc64 digest of a byte array */
public final class crc64 {
   // ======================================================================
   // FIELDS
   // ======================================================================
   private static final boolean loaded;
   // ======================================================================
   // SINGLETON CONSTRUCTOR
   // ======================================================================
   static { boolean i; try { System.loadLibrary("castle-crc64"); i = true; } catch (Throwable t) { i = false; } loaded = i; }
   // ======================================================================
   // NATIVE METHODS
   // ======================================================================
   public  static final native  long    digest     (byte[] bytes);
}
