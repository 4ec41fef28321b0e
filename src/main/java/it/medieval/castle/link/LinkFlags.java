/*
 * Wraps the header's link flag bits as a set of LinkFlag constants.
 */
package it.medieval.castle.link;

public final class LinkFlags extends FlagSet
{
	public LinkFlags()
	{
		super(LinkFlag.class);
	}

	public LinkFlags(final int flags)
	{
		super(LinkFlag.class, flags);
	}
}
