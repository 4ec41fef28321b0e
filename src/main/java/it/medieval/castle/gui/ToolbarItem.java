/*
 * Holds one row of the toolbar configuration list: a bar enum constant with its mutable enabled
 * flag.
 */
package it.medieval.castle.gui;

final class ToolbarItem {
	public final Enum option;
	public boolean enabled;
	
	// Class members
	final ToolbarConfigDialog owner;

	// Class constructor
	public ToolbarItem(final ToolbarConfigDialog host, final Enum key, final boolean enabled) {
		this.owner  = host;
		this.option = key;
		this.enabled = enabled;
	}

	@Override
	public final String toString() {
		// ArrayAdapter shows this text as the row label, so the owner's resources must be set and
		// the option must be present in titleResIds.
		return this.owner.resources.getString(((Integer)ToolbarConfigDialog.titleResIds.get(this.option)).intValue());
	}
}
