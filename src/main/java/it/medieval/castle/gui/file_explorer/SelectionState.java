/*
 * Summary states a SelectionListener receives: all, none, or some items selected.
 */
package it.medieval.castle.gui.file_explorer;

public enum SelectionState
{
	Selected_All,
	Selected_None,
	Selected_Partial;
}
