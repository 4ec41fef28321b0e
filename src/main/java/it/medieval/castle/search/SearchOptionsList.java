/*
 * Keeps an ordered Vector of SearchOptions and converts it to and from JSON array text. Parsing
 * skips entries that are not objects or that SearchOptions.fromJson rejects; text that is not a
 * valid array yields null. Serializing omits null elements and entries whose toJson fails.
 */
package it.medieval.castle.search;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SearchOptionsList extends Vector<SearchOptions> {
	
	private static SearchOptionsList fromJsonArray(final JSONArray ja) {
		if (ja==null) return null;
		try {
			final SearchOptionsList result=new SearchOptionsList();
			for (int ii=0; ii<ja.length(); ii++) {
				final JSONObject jo=ja.optJSONObject(ii);
				if (jo!=null) {
					final SearchOptions so=SearchOptions.fromJson(jo);
					if (so!=null) result.add(so);
				}
			}
			return result;
		}
		catch (Throwable e) { }
		return null;
	}

	public static final SearchOptionsList fromJsonText(final String s) {
		SearchOptionsList result=null;
		if (s!=null) {
			try {
				result=fromJsonArray( new JSONArray(s) );
			}
			catch (Throwable e) { }
		}
		return result;
	}
	
	/**
	 * Locks the list, which is the same monitor Vector's own methods use, while it iterates.
	 */
	private synchronized final JSONArray toJsonArray() {
		try {
			final JSONArray result=new JSONArray();
			final Iterator it0=this.iterator();
			while (it0.hasNext()) {
				final SearchOptions so=(SearchOptions)it0.next();
				if (so!=null) {
					final JSONObject jo=so.toJson();
					if (jo!=null) result.put(jo);
				}
			}
			return result;
		}
		catch (Throwable e) { }
		return null;
	}
	
	public final String toString() {
		final JSONArray ja=toJsonArray();
		return ((ja!=null)? ja.toString() : null);
	}
	
	public SearchOptionsList() {
		super();
	}

	/**
	 * Copies the element references, so both lists share the same SearchOptions objects.
	 */
	public SearchOptionsList(final SearchOptionsList inst) {
		super(inst);
	}

}
