/*
 * Callback contract for views that show a Page, handle its events and refresh.
 */
package it.medieval.castle.gui.ambient;

public interface PageHolder {

  void onEvent (Object what, Object arg);

  void update (boolean full);

  void update (boolean full, boolean notify);

  boolean isReady ();

  Page getPage ();

} // PageHolder
