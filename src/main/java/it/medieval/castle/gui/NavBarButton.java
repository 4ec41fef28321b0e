package it.medieval.castle.gui;

import java.util.HashMap;

public enum NavBarButton
{
	NBB_SORT,
	NBB_BOOK,
	NBB_HOME;
	
	// Create a set of default flags for all buttons
	//
	public final static HashMap defaultFlags()
	{
		// Each call builds a fresh map with all three buttons set to true.
		final HashMap map = new HashMap();
		
		map.put(NavBarButton.NBB_SORT, true);
		map.put(NavBarButton.NBB_BOOK, true);
		map.put(NavBarButton.NBB_HOME, true);
		
		return(map);
	}
}
