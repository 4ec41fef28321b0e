/*
 * Pairs a resolved view config with the folder's LUT record and its loaded hash list, and
 * redefines equality so that an enabled LUT takes the place of the sort config in the comparison.
 */
package it.medieval.castle.gui.viewsettings;

import it.medieval.castle.gui.cache.LutRecord;
import it.medieval.castle.util.MediaUtils;

import java.util.ArrayList;

public final class FolderViewConfig extends ViewConfig {

	// === MEMBERS ===

	public final LutRecord     folder;
	public final ArrayList files;

	// === CTORS ===

	public FolderViewConfig(ViewConfig cfg, LutRecord folder, ArrayList files) {
		super(cfg);

		this.folder = folder;
		this.files  = files;
	}

	// === PUBLIC METHODS ===

	// Checks if an enabled LUT is set
	public final boolean isLutEnabled() {
		return folder != null && folder.enabled;
	}

	// === SYSTEM ===

	@Override
	public final boolean equals(final Object obj) {
		boolean r;
		FolderViewConfig fc;
		boolean a;
		boolean b;

		if (obj == this) {
			r = true;
		} else if (obj == null) {
			r = false;
		} else if (obj instanceof FolderViewConfig == false) {
			r = super.equals(obj);
		} else {
			fc = (FolderViewConfig) obj;
			a  = isLutEnabled();
			b  = fc.isLutEnabled();

			// Both sides must agree on LUT state. With LUTs enabled the folder records are
			// compared, otherwise the sort configs, and the other options are checked in either
			// case. E.g. one side enabled and the other disabled gives false whatever the sort.
			r = !(a ^ b) && (!b || MediaUtils.safeEquals(folder, fc.folder)) && (b || MediaUtils.safeEquals(sort, fc.sort)) && sameOptionsAs(fc);
		}

		return r;
	}

	@Override
	public final int hashCode() {
		int h = super.hashCode();

		h = h * 31 + (folder != null && folder.hash != null && folder.enabled ? folder.hash.hashCode() : 0);

		return h;
	}

}
