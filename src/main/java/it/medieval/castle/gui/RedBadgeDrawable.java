/*
 * Count badge with a fixed fill colour, shifted 2 units left and 3 up from the centre, where each
 * unit is the bounds width over 64.
 */
package it.medieval.castle.gui;

/* package */ final class RedBadgeDrawable extends CountBadgeDrawable
{
	/* package */ RedBadgeDrawable()
	{
		super();
	}

	@Override
	protected final float getOffsetX()
	{
		return(2f);
	}

	@Override
	protected final float getOffsetY()
	{
		return(3f);
	}

	@Override
	protected final int getBackgroundColor()
	{
		return(0xffcc0000);
	}
}
