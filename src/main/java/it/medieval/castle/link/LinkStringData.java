package it.medieval.castle.link;

/**
 * This class holds the StringData values of a file in the Shell Link Binary File Format.
 * 
 */
public final class LinkStringData {
	// -------- Instance fields --------

	public String	nameString, relativePath, workingDir, commandLine, iconLocation;
}
