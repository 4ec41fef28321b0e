package it.medieval.castle.gui;

/**
 * Single-method contract turning one string into another; how null is handled is up to each
 * implementation.
 */
public interface StringMapper {

  // Map a string into another
  public String mapString(String source);
}
