package it.medieval.castle.link;

/**
 * The FileAttributes bits of a shell link header, in the order of the MS-SHLLINK specification: the
 * mask is 1 << ordinal, so FILE_ATTRIBUTE_DIRECTORY is 0x10. Reordering changes decoding.
 */
public enum FileAttribute implements BitFlag
{
	FILE_ATTRIBUTE_READONLY,
	FILE_ATTRIBUTE_HIDDEN,
	FILE_ATTRIBUTE_SYSTEM,
	RESERVED1,
	FILE_ATTRIBUTE_DIRECTORY;

	@Override
	public final int getMask()
	{
		return 1 << ordinal();
	}
}
