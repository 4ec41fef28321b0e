/*
 * Carries four optional view settings: sort, view mode, a hidden-files flag and a file-extension
 * flag, where null means "not set at this level". Configs are parsed from stored JSON and layered
 * with mergeFrom until isIncomplete reports nothing missing. They are written back as JSON through
 * toString, and createDefault supplies a fully set config.
 */
package it.medieval.castle.gui.viewsettings;

import it.medieval.castle.util.MediaUtils;

import org.json.JSONObject;

public class ViewConfig {

	// === DEFAULT CONFIG ===

	private static final ViewMode DEFAULT_VIEW_MODE = ViewMode.VM_LIST;
	private static final Boolean  DEFAULT_HIDDEN    = Boolean.FALSE;
	private static final Boolean  DEFAULT_FILEEXT   = Boolean.TRUE;

	// === MEMBERS ===

	public SortConfig sort;
	public ViewMode   viewMode;
	public Boolean    optsHidden;
	public Boolean    optsFileExt;

	// === CTORS ===

	public ViewConfig() {}

	/**
	 * Shallow copy: the SortConfig reference is shared, so mutating src.sort afterwards also
	 * changes this copy. A null src leaves every field null.
	 */
	public ViewConfig(ViewConfig src) {
		if (src != null) {
			sort        = src.sort;
			viewMode    = src.viewMode;
			optsHidden  = src.optsHidden;
			optsFileExt = src.optsFileExt;
		}
	}

	// === PUBLIC STATIC METHODS ===

	// Creates a default config
	public static final ViewConfig createDefault() {
		ViewConfig     r;
		SortConfig     cs;
		SortCriteriaList cl;

		r = new ViewConfig();

		cs = new SortConfig();

		cl = cs.getForKind(SortMode.SM_BOTH);
		cl.add(new SortCriterion(SortField.SF_NAMEI   , SortCriterion.DESCENDING.booleanValue()));
		cl.add(new SortCriterion(SortField.SF_ITEMTYPE, SortCriterion.DESCENDING.booleanValue()));

		r.sort        = cs;
		r.viewMode    = DEFAULT_VIEW_MODE;
		r.optsHidden  = DEFAULT_HIDDEN;
		r.optsFileExt = DEFAULT_FILEEXT;

		return r;
	}

	// Parses JSON string
	public static final ViewConfig fromJsonString(String v) {
		ViewConfig r = null;

		if (v != null) {
			try {
				r = fromJsonObject(new JSONObject(v));
			} catch (Throwable t) {}
		}

		return r;
	}

	// === PRIVATE STATIC METHODS ===

	// Parses JSON object
	private static ViewConfig fromJsonObject(JSONObject jso) {
		ViewConfig r;

		if (jso == null) {
			r = null;
		} else {
			try {
				r = new ViewConfig();

				// Absent or null keys leave the field null, so a partial stored row parses to a
				// partial config rather than failing.
				if (jso.isNull("sort") == false) {
					r.sort = SortConfig.fromJsonArray(jso.getJSONArray("sort"));
				}
				if (jso.isNull("view_mode") == false) {
					// An index outside the enum range yields null instead of an exception.
					r.viewMode = ViewMode.fromIndex(jso.getInt("view_mode"));
				}

				// A non-Boolean value fails the cast, and the catch below then turns the whole
				// result into null.
				r.optsHidden = (Boolean) jso.opt("opts_hidden");
				r.optsFileExt = (Boolean) jso.opt("opts_fileext");
			} catch (Throwable t) {
				r = null;
			}
		}

		return r;
	}

	// === PUBLIC STATIC METHODS ===

	// Check config for completeness
	public static final boolean isIncomplete(ViewConfig cfg) {
		return cfg == null || cfg.sort == null || cfg.viewMode == null || cfg.optsHidden == null || cfg.optsFileExt == null;
	}

	// === TO <type> ===

	// Converts to JSON object
	private JSONObject toJsonObject() {
		JSONObject r;

		try {
			r = new JSONObject();

			// With org.json, putting a null value removes the key. Unset fields are therefore
			// absent from the output and read back as null.
			r.put("sort"        , sort     == null ? null : sort.toJsonArray());
			r.put("view_mode"   , viewMode == null ? null : viewMode.getIndex());
			r.put("opts_hidden" , optsHidden);
			r.put("opts_fileext", optsFileExt);
		} catch (Throwable t) {
			r = null;
		}

		return r;
	}

	// === PUBLIC METHODS ===

	// Fills any missing values in this config with values from src
	public final void mergeFrom(ViewConfig src) {
		if (src != null) {
			// Only null fields are filled, so the first config merged in wins. readSettings relies
			// on this so that deeper paths override shallower ones.
			if (sort == null)       sort        = src.sort;
			if (viewMode == null)   viewMode    = src.viewMode;
			if (optsHidden == null) optsHidden  = src.optsHidden;
			if (optsFileExt == null) optsFileExt = src.optsFileExt;
		}
	}

	// Checks if empty
	public final boolean isEmpty() {
		return sort == null && viewMode == null && optsHidden == null && optsFileExt == null;
	}

	// === PROTECTED METHODS ===

	// Compares non-sort options (equals helper)
	protected final boolean sameOptionsAs(ViewConfig other) {
		return other != null && viewMode == other.viewMode && optsHidden == other.optsHidden && optsFileExt == other.optsFileExt;
	}

	// === SYSTEM ===

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null) return false;
		if (!(obj instanceof ViewConfig)) return false;

		ViewConfig other = (ViewConfig) obj;

		return MediaUtils.safeEquals(sort, other.sort) && sameOptionsAs(other);
	}

	@Override
	public int hashCode() {
		int hash = 1;

		// viewMode is not mixed in, so configs differing only in view mode share a hash while
		// equals still tells them apart.
		hash = 29 * hash + (sort == null ? 0 : sort.hashCode());
		hash = 29 * hash + (optsHidden == null ? 0 : optsHidden.hashCode());
		hash = 29 * hash + (optsFileExt == null ? 0 : optsFileExt.hashCode());

		return hash;
	}

	@Override
	public final String toString() {
		JSONObject jso = toJsonObject();

		return jso == null ? null : jso.toString();
	}

}
