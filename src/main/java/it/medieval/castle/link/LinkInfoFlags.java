/*
 * Decodes the link information flag word into LinkInfoFlag constants.
 */
package it.medieval.castle.link;

public final class LinkInfoFlags extends FlagSet
{
	public LinkInfoFlags()
	{
		super(LinkInfoFlag.class);
	}

	public LinkInfoFlags(final int flags)
	{
		super(LinkInfoFlag.class, flags);
	}
}
