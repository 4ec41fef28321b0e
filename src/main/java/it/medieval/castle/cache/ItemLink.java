/*
 * Immutable pair of a target item and a base item. isBaseOf accepts the same object or any item
 * with an equal path key.
 */
package it.medieval.castle.cache;

public final class ItemLink {
  public final FileItem target;
  public final FileItem base;

  public ItemLink(final FileItem t, final FileItem b) {
    target = t;
    base = b;
  }

  public ItemLink(final ItemLink link) {
    target = link.target;
    base = link.base;
  }

  public final boolean isBaseOf(final FileItem linkRoot) {
    return base == linkRoot || (linkRoot != null && base.getPathKey().equals(linkRoot.getPathKey()));
  }
}
