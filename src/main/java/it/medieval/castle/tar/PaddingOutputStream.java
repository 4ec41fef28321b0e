/*
 * Passes writes through to a wrapped stream and counts the bytes. On close it zero-fills the
 * shortfall up to the expected size the caller passed in.
 */
package it.medieval.castle.tar;

import java.io.IOException;
import java.io.OutputStream;

// This class wraps an outputstream and adds padding bytes at end of stream
final class PaddingOutputStream extends java.io.OutputStream {
 private final long    expectedSize;
 private final OutputStream out;
 private int bytesWritten;

 protected static final byte[] ZERO_BLOCK = new byte[512];

 // Constructor
 public PaddingOutputStream(OutputStream out, long expectedSize) {
  this.out = out;
  this.expectedSize = expectedSize;
 }

 @Override
 public final void close() throws IOException {
  // The (int) cast truncates expectedSize. Example: expected 1024 with 700 bytes written gives 324
  // zero bytes. A gap of 0, a negative gap, or a gap of 512 or more writes nothing.
  int padSize = (int)expectedSize - bytesWritten;

  // Adds padding if needed
  if (padSize > 0 && padSize < 512)
   out.write(ZERO_BLOCK, 0, padSize);

  // Only flushes, so the wrapped stream stays open for further entries.
  out.flush();
 }

 @Override
 public final void write(int b) throws IOException {
  // Single bytes go through the array overload, so bytesWritten is updated in one place.
  write(new byte[]{(byte)b}, 0, 1);
 }

 @Override
 public final void write(byte[] buffer, int offset, int length) throws IOException {
  out.write(buffer, offset, length);
  bytesWritten += length;
 }
}
