package it.medieval.castle.gui.file_explorer;

/**
 * A row of an explorer list.
 */
public interface ItemView
	{
	void bind( Object item, Boolean showExt, boolean showCheckbox, Boolean checked );

	void setEnabled( boolean enabled );
	}
