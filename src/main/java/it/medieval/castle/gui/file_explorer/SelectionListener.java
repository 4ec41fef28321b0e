package it.medieval.castle.gui.file_explorer;

/**
 * Receives the overall state and the current size of the selection set.
 */
public interface SelectionListener
{
	// Method called when selection changes
	public abstract void onSelectionChanged(SelectionState state, int selected);
}
