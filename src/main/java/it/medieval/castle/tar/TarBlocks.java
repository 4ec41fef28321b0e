package it.medieval.castle.tar;

// This class is used to support the 512 blocks structure of the tar archives
final class TarBlocks {
 // Rounds up a byte value to the next block of 512 bytes
 public static final long roundUpToBlock(long value) {
  long roundTo = value % 512;

  return( (roundTo == 0) ? value : (value + (512 - roundTo)) );
 }
}
