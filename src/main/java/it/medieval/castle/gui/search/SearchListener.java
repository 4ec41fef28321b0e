/*
 * Receives the finished search request from SearchDialog's positive button.
 */
package it.medieval.castle.gui.search;

import java.io.Serializable;

public interface SearchListener {
	public void onSearch(Serializable tagObj, String optionsText, boolean wholeWord, boolean advOptions, int requestId);
}
