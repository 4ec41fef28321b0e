/*
 * Two network record flags, with masks 1 and 2 taken from their ordinals.
 */
package it.medieval.castle.link;

public enum NetworkLinkFlag implements BitFlag
{
	ValidDevice,
	ValidNetType;

	@Override
	public final int getMask()
	{
		return 1 << ordinal();
	}
}
