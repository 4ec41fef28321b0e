package it.medieval.castle.link;

/**
 * This class models the <i>LinkTargetInfo</i> structure within the Shell Link Binary File Format.
 *
 */
public final class LinkTargetInfo {
	// -------- Instance fields --------

	public DriveType idList;
	/**
	 * No initializers: size starts at 0 and the references at null.
	 */
	public long size;
	public String displayName;
}
