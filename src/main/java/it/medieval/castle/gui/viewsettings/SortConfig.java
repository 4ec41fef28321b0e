/*
 * Holds one sort-criteria list per SortMode, serialized as a JSON array whose positions follow
 * SortMode.values() order. The null key aliases the SM_BOTH list in every map the constructors
 * build, so getForKind(null) and getForKind(SM_BOTH) return the same object.
 */
package it.medieval.castle.gui.viewsettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public final class SortConfig {

	// === MEMBER ===

	private final HashMap byKind; // HashMap<SortMode, SortCriteriaList>

	// === CTORS ===

	public SortConfig() {
		byKind = createDefaultMap();
	}

	public SortConfig(SortConfig cfg) {
		byKind = cfg == null ? createDefaultMap() : copyMap(cfg.byKind);
	}

	// === PUBLIC METHODS ===

	// Parses JSON array
	public static final SortConfig fromJsonArray(JSONArray ja) {
		SortConfig r = null;

		if (ja != null) {
			SortMode[] k = SortMode.values();

			try {
				SortConfig cfg = new SortConfig();
				SortCriteriaList i;
				SortCriteriaList p;
				int c;
				int l;

				for (c = 0, l = ja.length(); c < l; c++) {
					// Array entries past the number of modes are ignored, and a null or empty
					// parsed list leaves that mode's list empty. Any exception makes the whole
					// result null.
					if (c < k.length) {
						i = cfg.getForKind(k[c]);
						p = SortCriteriaList.fromJson(ja.getJSONArray(c));

						if (p != null && p.isEmpty() == false) {
							i.addAll(p);
						}
					}
				}

				r = cfg;
			} catch (Throwable t) {}
		}

		return r;
	}

	// === PRIVATE METHODS ===

	// Copies HashMap<SortMode, SortCriteriaList>
	private static final HashMap copyMap(HashMap v) {
		HashMap r = createDefaultMap();
		Map.Entry e;

		if (v != null) {
			for (Object o:v.entrySet()) {
				e = (Map.Entry) o;

				if (e.getKey() != null) {
					// Each list is deep-copied through a JSON round trip, so edits to the copy do
					// not reach the source. The null-key alias is skipped here and rebuilt below.
					r.put(e.getKey(), SortCriteriaList.fromJson(((SortCriteriaList) e.getValue()).toJson()));
				}
			}
		}

		r.put(null, (SortCriteriaList) r.get(SortMode.SM_BOTH));

		return r;
	}

	// Creates HashMap<SortMode, SortCriteriaList>
	private static final HashMap createDefaultMap() {
		HashMap r = new HashMap(4);

		r.put(SortMode.SM_BOTH, new SortCriteriaList());
		r.put(SortMode.SM_PATH, new SortCriteriaList());
		r.put(SortMode.SM_FILE, new SortCriteriaList());
		r.put(null, (SortCriteriaList) r.get(SortMode.SM_BOTH));

		return r;
	}

	// === PROPERTIES ===

	public final SortCriteriaList getForKind(SortMode k) {
		return (SortCriteriaList) byKind.get(k);
	}

	// === TO <type> ===

	// Converts to JSON array
	public final JSONArray toJsonArray() {
		JSONArray r = null;

		try {
			r = new JSONArray();

			// Writing in values() order is what lets fromJsonArray map position c back to the c-th
			// SortMode.
			for (SortMode k:SortMode.values()) {
				r.put(getForKind(k).toJson());
			}
		} catch (Throwable t) {
			r = null;
		}

		return r;
	}

	// === SYSTEM ===

	@Override
	public final boolean equals(final Object obj) {
		return obj == this ? true : obj == null || obj instanceof SortConfig == false ? false : byKind.equals(((SortConfig) obj).byKind);
	}

	@Override
	public final int hashCode() {
		return byKind.hashCode();
	}

	@Override
	public final String toString() {
		JSONArray ja = toJsonArray();

		return ja == null ? null : ja.toString();
	}

}
