/*
 * One sparse chunk: its offset, its byte count, and that count rounded up to 512 bytes (700 gives
 * 1024).
 */
package it.medieval.castle.tar;

final class SparseBlock {
 protected final long offset, numBytes, paddedLength;

 public SparseBlock(long offset, long numBytes) {
  this.offset = offset;
  this.numBytes = numBytes;
  paddedLength = TarBlocks.roundUpToBlock(numBytes);
 }
}
