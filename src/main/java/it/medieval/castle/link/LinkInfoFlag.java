/*
 * Masks come from the ordinal, giving 1 and 2, so reordering the constants changes decoding.
 */
package it.medieval.castle.link;

public enum LinkInfoFlag implements BitFlag
{
	VolumeIDAndLocalBasePath,
	CommonNetworkRelativeLinkAndPathSuffix;

	@Override
	public final int getMask()
	{
		return 1 << ordinal();
	}
}
