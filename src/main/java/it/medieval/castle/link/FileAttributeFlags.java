/*
 * Holds the set of FileAttribute constants whose mask bits are set in an integer.
 */
package it.medieval.castle.link;

public final class FileAttributeFlags extends FlagSet
{
	public FileAttributeFlags()
	{
		super(FileAttribute.class);
	}

	public FileAttributeFlags(final int flags)
	{
		super(FileAttribute.class, flags);
	}
}
