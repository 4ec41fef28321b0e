/*
 * Immutable pair of a saved query string and flag, built only inside this package, as
 * SortPreferences.getLastSearch does.
 */
package it.medieval.castle.gui.viewsettings;

// Classe ultima ricerca eseguita
public final class LastSearch {
    public final String query;
    public final Boolean lastBadVersion;

    LastSearch(String jsonQuery, Boolean badVer) {
        query = jsonQuery;
        lastBadVersion = badVer;
    }
}
