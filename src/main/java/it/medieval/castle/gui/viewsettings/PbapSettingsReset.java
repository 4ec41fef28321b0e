/*
 * Writes a type 0 row and a type 1 row for the path made of the device UUID plus a fixed segment,
 * both with an empty uuid column. The config turns file extensions off and has empty sort lists.
 */
package it.medieval.castle.gui.viewsettings;

import java.util.UUID;

public final class PbapSettingsReset {
	
	// === METHODS ===
	
	public static final void resetPbap(UUID uuid) {
		String       sfx;
		String c;
		ViewConfig val;
		
		if (uuid != null) {
			val = new ViewConfig();
			val.optsFileExt = Boolean.FALSE;
			val.sort = new SortConfig();
			c = val.toString();
			
			sfx  = uuid.toString() + '/' + "\ufdd0bt-pbap/";
			ViewSettingsDatabase.getInstance().insertRow(null, false, sfx, c);
			ViewSettingsDatabase.getInstance().insertRow(null, true , sfx, c);
		}
	}
	
}
