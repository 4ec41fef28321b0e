/*
 * Unchecked Error that signals cancellation out of a listing filter.
 */
package it.medieval.castle.samba;

final class CancelledException extends Error {
  // Constructor.
  public CancelledException() {
    super("Operation cancelled.");
  }
}
