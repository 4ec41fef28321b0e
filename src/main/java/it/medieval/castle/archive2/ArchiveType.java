package it.medieval.castle.archive2;

/**
 * Archive formats, passed to ArchiveTypes to create handlers and list archive parts.
 */
public enum ArchiveType {
	/** TAR archive type */
	AFT_TAR,
	/** ZIP archive type */
	AFT_ZIP,
	/** RAR archive type */
	AFT_RAR,
	/** GZIP archive type */
	AFT_GZIP,
	/** 7ZIP archive type */
	AFT_7ZIP,
	/** bzip2 archive type */
	AFT_BZIP2,
	/** iso image type */
	AFT_ISOIMAGE
}
