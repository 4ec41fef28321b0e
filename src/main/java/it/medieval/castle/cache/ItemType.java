/*
 * Four item kinds, each tied to a seven-character scheme prefix. parseType maps a prefix to its
 * constant and toString maps it back. isContainer and isLeaf split the four constants into two
 * disjoint pairs.
 */
package it.medieval.castle.cache;

public enum ItemType {
	IT_FSYS,
	IT_PATH,
	IT_FILE,
	IT_NONE;
	
	ItemType() { ; }
	
	/////////////////////////
	// Static method/s //
	/////////////////////////
	
	public static final ItemType parseType(String uri, ItemType def) {
		// Strings shorter than seven characters, such as "fsys:/", return the default unchanged.
		if ((uri != null) && (uri.length() >= 7)) {
			final String pfx = uri.substring(0, 7);
			ItemType xtype = null;
			switch ((pfx != null) ? 
					 pfx.length() : 0) {
			case 7:
				if ("fsys://".equals(pfx))
					xtype = ItemType.IT_FSYS;
				else if ("path://".equals(pfx))
					xtype = ItemType.IT_PATH;
				else if ("file://".equals(pfx))
					xtype = ItemType.IT_FILE;
				else if ("none://".equals(pfx))
					xtype = ItemType.IT_NONE;
				else
					xtype = null;
				break;
			default:
				xtype = null;
				break;
			}
			if (xtype != null)
				def = xtype;
		}
		return def;
	}
	
	public static final String stripPrefix(String uri) {
		return stripPrefixOr(uri, uri);
	}
	
	public static final String stripPrefixOr(String uri, String def) {
		return ((uri != null) && (uri.length() >= 7) ? 
			    uri.substring(7) : def);
	}
	
	public static final ItemType typeOf(String uri) {
		// Unrecognised or short strings count as IT_NONE.
		return parseType(uri, IT_NONE);
	}
	
	/////////////////////////
	// Public method/s //
	/////////////////////////
	
	public final boolean isContainer() {
		return ((this == ItemType.IT_PATH) || 
				(this == ItemType.IT_FSYS));
	}
	
	public final boolean isLeaf() {
		return ((this == ItemType.IT_FILE) || 
				(this == ItemType.IT_NONE));
	}
	
	public final boolean isPackage() {
		// An installed application's package file.
		return (this == ItemType.IT_FILE);
	}
	
	public final boolean isArchive() {
		// A folder holding entries of its own, which go first when it can't be deleted whole.
		return (this == ItemType.IT_PATH);
	}
	
	/////////////////////////
	// Interface override //
	////////////////////////
	
	@Override
	public final String toString() {
		String str;
		switch (this) {
		case IT_FSYS: str = "fsys://"; break;
		case IT_PATH: str = "path://"; break;
		case IT_FILE: str = "file://"; break;
		case IT_NONE: str = "none://"; break;
		default:
			str = null;
			break;
		}
		return str;
	}
}
