/*
 * Stored view modes are ordinal positions, so reordering the constants changes how saved rows
 * parse. fromIndex returns null for an out-of-range index.
 */
package it.medieval.castle.gui.viewsettings;

public enum ViewMode {

	VM_LIST,
	VM_GRID;
	
	// === PUBLIC STATIC METHODS ===
	
	public static final ViewMode fromIndex(int i) {
		ViewMode[] a = ViewMode.values();
		
		return i >= 0 && i < a.length ? a[i] : null;
	}
	
	// === PROPERTIES ===
	
	public final int getIndex() {
		return ordinal();
	}
	
}
