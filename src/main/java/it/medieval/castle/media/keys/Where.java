package it.medieval.castle.media.keys;

import java.util.List;

/**
 * Filter for a media query: an SQL clause plus the key index it applies to. A null sql means no
 * filtering.
 */
final class Where {

  /**
   * Key index the clause applies to. If -1, it accepts any index.
   */
  public final int index;

  /**
   * Where clause for the statement, or {@code null} if none.
   */
  public final String sql;

  private Where (int index, StringBuilder clause) {
    this.index = index;
    // An empty builder becomes null, so callers never see a blank clause.
    sql = (clause != null) && (clause.length() > 0) ? clause.toString() : null;
  }

  /* SQL: columns[0] IN (Iv...) */
  public static final Where whereIn (String columns[], int index, List Iv) {
    StringBuilder clause = new StringBuilder();
    if ((Iv != null) && (!Iv.isEmpty())) {
      int last;
      clause.append(columns[0]);
      clause.append(" IN (");
      for (String value : (List<String>)Iv)
        if (value != null && !value.isEmpty()) {
          clause.append(value);
          clause.append(',');
        }
      // Turns the trailing comma into the closing parenthesis, e.g. "bucket_id IN (3,7,". With no
      // value written the list is closed empty, "bucket_id IN ()", which matches no row.
      last = clause.length() - 1;
      if (clause.charAt(last) == ',')
        clause.setCharAt(last, ')');
      else
        clause.append(')');
    }
    return new Where(index, clause);
  }

  /* SQL: (columns[1]=BID) AND (columns[0]=IID) */
  public static final Where whereKeys (String columns[], MediaKey bid, MediaKey iid) {
    int index;
    try {
      StringBuilder clause = new StringBuilder();

      if ((bid != null) && (!bid.isAll())) {
        // A column name containing a space, such as an aliased expression, is never filtered on.
        // The index is still taken from the key.
        if (columns[1].indexOf(' ') == -1) {
          clause.append('(');
          clause.append(columns[1]);
          clause.append('=');
          clause.append(bid.id);
          clause.append(')');
        }
        index = bid.kind; // bucket is set
      } else
        index = -1; // bucket is not set

      if (iid != null) {
        // Bucket and item keys must share a kind unless the bucket is unset or "all". Otherwise
        // this throws.
        if ((index != -1) && (index != iid.kind))
          throw new Exception("Where::build> BID and IID indexes are different.");
        if (columns[0].indexOf(' ') == -1) {
          if (clause.length() > 0)
            clause.append(" AND ");
          clause.append('(');
          clause.append(columns[0]);
          clause.append('=');
          clause.append(iid.id);
          clause.append(')');
        }
        index = iid.kind; // item is set
      }
      return new Where(index, clause);
    } catch (Throwable t) {
      // Rethrows the checked exception without wrapping, so callers need not declare it.
      throw sneakyThrow(t);
    }
  }

  public final boolean matches (int index) {
    return (this.index == -1) || (this.index == index);
  }

  @Override
  public final String toString () {
    return sql;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow (Throwable t) throws T {
    throw (T)t;
  }

}
