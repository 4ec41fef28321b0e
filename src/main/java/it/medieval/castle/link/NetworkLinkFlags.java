/*
 * Decodes a network record's flag word into NetworkLinkFlag constants; any other bits are dropped.
 */
package it.medieval.castle.link;

public final class NetworkLinkFlags extends FlagSet
{
	public NetworkLinkFlags()
	{
		super(NetworkLinkFlag.class);
	}

	public NetworkLinkFlags(final int flags)
	{
		super(NetworkLinkFlag.class, flags);
	}
}
