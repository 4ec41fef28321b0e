package it.medieval.castle.gui.ambient;

/**
 * A view that shows a page's title, icon and busy state (a tab or the flat screen's page button);
 * attached to its page with BasePage.attachResult, it receives the page's updates.
 */
public interface PageHost {

  Page getCurrentPage ();

  void onValueChanged (Object data, Object extra);

  void onStateChanged (boolean lockView, boolean isActive);

  boolean isActive ();

  void onVisibilityChanged (boolean visible);

} // PageHost
