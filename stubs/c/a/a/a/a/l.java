package c.a.a.a.a;

/**
 * Stand-in for the listing filter under its obfuscated name (no library counterpart): a(i) keeps
 * an entry, a() tells whether the listing goes on.
 */
public interface l {
    boolean a();
    boolean a(i entry);
}
