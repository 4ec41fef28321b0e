/*
 * Snapshots a FileItem's metadata into a record and converts it to and from JSON text, which
 * BookCache keeps in an entry's meta field. fromEntry reads the item, toString serializes it
 * through toJson, and fromString parses it back through parseJson; a failure on either side yields
 * null instead of an exception. Feature flags travel as one 64-bit long and extras as a JSON array
 * ordered like extraKeys.
 */
package it.medieval.castle.cache2;

import it.medieval.castle.cache.FileAttributes;
import it.medieval.castle.cache.FileItem;

import java.io.File;
import java.util.Arrays;
import java.util.BitSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class CacheItem {
	
	/**
	 * extras[i] belongs to extraKeys[i], and JSON keeps extras by position, so reordering this
	 * array changes how stored records read back.
	 */
	private static final int[] extraKeys = new int[] { 
		57344, 
		57347, 
		57352 
	};
	
	public String extension;
	public File file;
	public BitSet features;
	public final Object[] extras;
	public long size;
	public long date;
	public CachePolicy policy;

	/**
	 * -1 marks size and date as unknown; fromEntry(null) returns exactly these defaults.
	 */
	private CacheItem () {
		this.extension = "";
		this.features = new BitSet ();
		this.size = -1;
		this.date = -1;
		this.extras = new Object[extraKeys.length];
	}
	
	public final static CacheItem fromEntry (FileItem entry) {
		final CacheItem ret = new CacheItem ();
		// Update item fields
		if (entry != null) {
			// Read basic fields
			final FileAttributes attr = entry.getInfo ();
			ret.extension = entry.getExtension ();
			ret.file = entry.getLocalFile ();
			ret.size = entry.getContentLength ();
			ret.date = entry.getContentDate ();
			ret.policy = attr == null ? null : new CachePolicy (attr);
			// Read extra fields
			int i;
			for (i = 0; i < extraKeys.length; i++) {
				ret.extras[i] = entry.getExtra (extraKeys[i]);
			}
			// Read feature flags
			for (i = 0; i < 64; i++) {
				ret.features.set (i, entry.hasFlagBit (61440 + i));
			}
		}
		// Return built record
		return ret;
	}	
	
	public final static CacheItem fromString (String txt) {
		try {
			return txt == null ? null : parseJson (new JSONObject (txt));
		} catch (Throwable ex) {
		}
		return null;
	}
	
	/**
	 * Absent or JSON-null keys keep the constructor defaults, extras beyond extraKeys.length are
	 * dropped, and any parse error returns null.
	 */
	private static CacheItem parseJson (JSONObject root) {
		if (root != null) {
			try {
				final CacheItem ret = new CacheItem ();
				if (!root.isNull ("extension")) {
					ret.extension = root.getString ("extension");
				}
				if (!root.isNull ("localfile")) {
					ret.file = new File (root.getString ("localfile"));
				}
				if (!root.isNull ("features")) {
					ret.features = unpackFeatures (root.getLong ("features"));
				}
				if (!root.isNull ("size")) {
					ret.size = root.getLong ("size");
				}		
				if (!root.isNull ("date")) {
					ret.date = root.getLong ("date");
				}
				if (!root.isNull ("attr")) {
					ret.policy = CachePolicy.fromString (root.getString ("attr"));
				}				
				final JSONArray extraArray = root.optJSONArray ("extras");
				if (extraArray != null) {
					int i;
					for (i = 0; i < extraArray.length (); i++) {
						if (i < extraKeys.length) {
							ret.extras[i] = extraArray.isNull (i) ? null : extraArray.get (i);
						}
					}
				}
				return ret;
			} catch (Throwable ex) {
			}
		}
		return null;
	}
	
	/**
	 * Bit i becomes 1L << i, so bits {0, 3} pack to 9; bit 63 makes the long negative, and
	 * unpackFeatures reverses it exactly.
	 */
	private final static long packFeatures (BitSet bits) {
		long bc = 0;
		if (bits != null) {
			for (int i = 0; i < 64; i += 1) {
				if (bits.get (i)) {
					bc |= (1L << i);
				}
			}
		}
		return bc;
	}
	
	private final static BitSet unpackFeatures (long bc) {
		final BitSet ret = new BitSet ();
		for (int i = 0; i < 64; i += 1) {
			if ((bc & (1L << i)) != 0) {
				ret.set (i);
			}
		}
		return ret;
	}		

	private JSONObject toJson () {
		try {
			final JSONObject root = new JSONObject ();
			root.put ("extension", this.extension);
			// org.json omits a key put with null, and parseJson then leaves file null.
			root.put ("localfile", this.file == null ? null : this.file.getPath ());
			root.put ("features", CacheItem.packFeatures (this.features));
			root.put ("extras", new JSONArray (Arrays.asList (this.extras)));
			root.put ("size", this.size);
			root.put ("date", this.date);
			root.put ("attr", this.policy == null ? null : this.policy.serialize ());
			return root;
		} catch (Throwable ex) {
		}
		return null;
	}
	
	public final static String toText (FileItem entry) {
		return fromEntry (entry).toString ();
	}
	
	public final static boolean isExtraKey (int key) {
		return indexOfExtraKey (key) != -1;
	}
	
	private final static int indexOfExtraKey (int key) {
		for (int i = 0; i < extraKeys.length; i += 1) {
			if (key == extraKeys[i]) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * For example, 61442 reads bit 2; keys outside 61440 to 61503 return false.
	 */
	public final boolean hasFeature (int key) {
		key -= 61440;
		return key >= 0 && key < 64 ? this.features.get (key) : false;
	}
	
	public final Object getExtra (int key) {
		final int idx = indexOfExtraKey (key);
		return idx == -1 ? null : this.extras[idx];
	}
	
	@Override
	public final String toString () {
		final JSONObject root = toJson ();
		return root == null ? null : root.toString ();
	}
}
