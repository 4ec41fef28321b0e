/*
 * Reports fixed attributes for archive entries: Windows FAT type, top deflate level, never
 * writable, shown as "read-only".
 */
package it.medieval.castle.archive2;

import it.medieval.castle.cache.FatType;
import it.medieval.castle.cache.FileAttributes;

import java.util.zip.Deflater;

final class ReadOnlyChain extends FileAttributes
{
 @Override
 public final FatType getFatType()
 {
  return FatType.FAT_WINDOWS;
 }

 @Override
 public final int getCompressionLevel()
 {
  // Deflater.BEST_COMPRESSION is level 9, the highest standard deflate level.
  return Deflater.BEST_COMPRESSION;
 }

 @Override
 public final boolean isWritable()
 {
  return false;
 }

 @Override
 public final String toString()
 {
  return "read-only";
 }
}
