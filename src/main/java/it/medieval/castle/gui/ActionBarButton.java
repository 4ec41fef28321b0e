/*
 * Enumerates the action bar buttons and builds a default flag for each, false for the first three
 * buttons and true for the other five.
 */
package it.medieval.castle.gui;

import java.util.HashMap;

public enum ActionBarButton
{
	ABB_SORT,
	ABB_BOOK,
	ABB_HOME,
	ABB_CLIP,
	ABB_DISK,
	ABB_FIND,
	ABB_VIEW,
	ABB_BACK;

	// Create a set of default flags for all buttons
	//
	public final static HashMap defaultFlags()
	{
		// A new map is built on every call, so each caller gets its own copy to change.
		final HashMap map = new HashMap();
		
		map.put(ActionBarButton.ABB_SORT, false);
		map.put(ActionBarButton.ABB_BOOK, false);
		map.put(ActionBarButton.ABB_HOME, false);

		map.put(ActionBarButton.ABB_CLIP, true);
		map.put(ActionBarButton.ABB_DISK, true);
		map.put(ActionBarButton.ABB_FIND, true);
		map.put(ActionBarButton.ABB_VIEW, true);
		map.put(ActionBarButton.ABB_BACK, true);
		
		return(map);
	}
}
