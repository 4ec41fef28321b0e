package it.medieval.castle.gui.file_filetype;

/**
 * itemIndex is negative for spinner positions, positive from addString, and zero for none.
 */
interface IndexSelectionListener {
	/**
	 * Called by the {@link FileTypeDialog} dialog with the chosen item.
	 * 
	 * @param itemIndex The selected item.
	 */
	void onIndexSelected(int itemIndex);
	
	void onIndexRemoved(int itemIndex);
}
