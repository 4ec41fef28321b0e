/*
 * An immutable, serializable copy of ten numbers taken from a ProgressTracker; DEFAULT, with -1 in
 * every field, stands for no data.
 */
package it.medieval.castle.gui.dialog;

import java.io.Serializable;

public final class PageSnapshot implements Serializable {

  /**
   * Shared instance for the no-data case; itemCount comes from an array length and is otherwise
   * never negative, so -1 marks it.
   */
  public static final PageSnapshot DEFAULT = new PageSnapshot();
  
  public final int itemCount;
  public final int rowCount;
  
  public final long startTime;
  public final long endTime;
  
  public final long startOffset;
  public final long endOffset;
  
  public final double scaleX;
  public final double scaleY;
  
  public final double posX;
  public final double posY;
  
  
  private PageSnapshot () {
    itemCount   = -1;
    rowCount    = -1;
    startTime   = -1L;
    endTime     = -1L;
    startOffset = -1L;
    endOffset   = -1L;
    scaleX      = -1D;
    scaleY      = -1D;
    posX        = -1D;
    posY        = -1D;
  }

  /**
   * The values are stored under other names: itemCount is the length of sizes, rowCount the index,
   * startTime and endTime the total and transferred counts, the offsets the chunk progress and
   * bytes, scaleX and scaleY the speeds, and posX and posY the ETAs.
   */
  private PageSnapshot (ProgressTracker data) {
    itemCount   = data.sizes.length;
    rowCount    = data.index;
    startTime   = data.total;
    endTime     = data.transferred;
    startOffset = data.chunkProgress;
    endOffset   = data.chunkBytes;
    scaleX      = data.speed;
    scaleY      = data.averageSpeed;
    posX        = data.eta;
    posY        = data.averageEta;
  }

  // Package-visible entry point to the private constructor.
  PageSnapshot (ProgressTracker data, byte unused) {
    // The byte argument is ignored.
    this (data);
  }

} // PageSnapshot
