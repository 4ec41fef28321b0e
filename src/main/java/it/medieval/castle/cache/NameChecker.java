package it.medieval.castle.cache;

/**
 * Looks up a name from its case-sensitive form, and tests whether two names count as the same.
 */
public interface NameChecker {
	String lookup(String caseSensitiveName);
	boolean isSame(String aName, String bName);
}
