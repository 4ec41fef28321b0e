package it.medieval.castle.link;

/**
 * The LinkFlags bits of a shell link header, in the order of the MS-SHLLINK specification: the mask
 * is 1 << ordinal, so HasLinkTargetIDList is 0x1 and IsUnicode 0x80. Reordering changes decoding.
 */
public enum LinkFlag implements BitFlag
{
	HasLinkTargetIDList,
	HasLinkInfo,
	HasName,
	HasRelativePath,
	HasWorkingDir,
	HasArguments,
	HasIconLocation,
	IsUnicode;

	@Override
	public final int getMask()
	{
		return 1 << ordinal();
	}
}
