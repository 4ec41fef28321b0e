/*
 * Lists the three ways a search compares its name text against an item's full name.
 */
package it.medieval.castle.search;

public enum NameMatchType {

	SNT_IGNORECASE,
	SNT_CASESENSITIVE,
	SNT_REGULAREXPRESSION;
	
}
