package it.medieval.castle.category.store;

import java.util.HashMap;
import java.util.Map;

/**
 * Codes are persisted in the category store and resolved by fromCode on load, so changing one
 * makes existing stores fail to read. -1 is reserved in the file for no hot type.
 */
public enum HotCategory {
	// Images category
	HOT_IMAGE(0x00010000),
	
	// Audio category
	HOT_AUDIO(0x00020000),
	
	// Video category
	HOT_VIDEO(0x00030000),
	
	// Android-related category
	HOT_ANDROID(0x00040000),
	
	// Contacts category
	HOT_CONTACT(0x00050000),
	
	// Link files category
	HOT_LINKFILE(0x00060000),
	
	// Checksum-related categories
	HOT_CHECKSUM_CRC(0x00070001),
	HOT_CHECKSUM_MD5(0x00070002),
	HOT_CHECKSUM_SHA(0x00070003),
	
	// Archive formats
	
	// Tar archive
	HOT_ARCHIVE_TAR(0x00080001),
	
	// ZIP archive
	HOT_ARCHIVE_ZIP(0x00080002),
	
	// RAR archive
	HOT_ARCHIVE_RAR(0x00080003),
	
	// GNU ZIP archive
	HOT_ARCHIVE_GZIP(0x00080004),		
	
	// 7ZIP archive
	HOT_ARCHIVE_7ZIP(0x00080005),		
	
	// BZIP2 archive
	HOT_ARCHIVE_BZIP2(0x00080006),		
	
	// ISO-image archive
	HOT_ARCHIVE_ISOIMAGE(0x00080007),
	;
	
	// Code map to be used for canonical factory initialization.
	private final static Map<Integer, HotCategory> valueMap = new HashMap<Integer, HotCategory>();
	static {
		HotCategory[] values = HotCategory.values();
		
		for (HotCategory value: values) {
			// Codes must be unique; a duplicate would replace the earlier constant in the map.
			valueMap.put(value.code, value);
		}
	}	
	
	// The "hot" physical value.
	private final int code;
	
	// Full initialization constructor, initializes "hot" value.
	private HotCategory (int code) {
		this.code = code;
	}
	
	// Return the canonical category of the given hot category code.
	public final static HotCategory fromCode (int code) {
		// Null for any code without a constant, including -1.
		return (valueMap.get(code));
	}
	
	// Returns the hot code.
	public final int getCode () {
		return (this.code);
	}
}
