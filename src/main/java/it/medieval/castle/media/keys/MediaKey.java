/*
 * Two-part key, an int kind and a long id, that round-trips through text of the form prefix, kind,
 * comma, id, with the prefix supplied by each subclass; equals and hashCode look only at kind and
 * id.
 */
package it.medieval.castle.media.keys;

public abstract class MediaKey {

  public final int  kind; // first part
  public final long id;   // second part

  public MediaKey (int kind, long id) {
    this.kind = kind;
    this.id = id;
  }

  /* returns [ kind, id ] */
  protected static final Object[] parseParts (String value, String prefix) {
    Object parts[] = null;
    int i;
    if ((value != null) && value.startsWith(prefix) && ((i = value.indexOf(',', prefix.length())) != -1))
      try {
        int kind;
        long id;
        kind = Integer.parseInt(value.substring(prefix.length(), i));
        id = Long.parseLong(value.substring(i + 1));
        parts = new Object[] { kind, id };
      } catch (Throwable t) { }
    return parts;
  }

  public boolean isAll () {
    return false;
  }

  protected abstract String prefix ();

  @Override
  public final boolean equals (Object o) {
    return ((o != null && ((o == this) || ((o instanceof MediaKey)
        && (this.kind == ((MediaKey)o).kind) && (this.id == ((MediaKey)o).id)))));
  }

  @Override
  public int hashCode () {
    return 31 * kind + (int)(id ^ (id >>> 32));
  }

  @Override
  public String toString () {
    return new StringBuilder().append(prefix()).append(Integer.toString(kind)).append(',').append(Long.toString(id)).toString();
  }

}
