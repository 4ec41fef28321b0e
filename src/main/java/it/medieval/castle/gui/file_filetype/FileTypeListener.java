package it.medieval.castle.gui.file_filetype;

/**
 * allowAny is true only when the offered neutral button was pressed.
 */
interface FileTypeListener {
	/**
	 * @param allowAny Whether any constraint is allowed.
	 * @param itemIndex The item index of the selected element.
	 */
	void onTypeChosen(boolean allowAny, int itemIndex);
}
