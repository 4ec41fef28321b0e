/*
 * Count badge shifted 3.5 units left and 8.5 down, with one fill colour when selected and another
 * otherwise.
 */
package it.medieval.castle.gui;

/* package */ final class SelectableBadgeDrawable extends CountBadgeDrawable
{
	private boolean	selected;
	
	/* package */ SelectableBadgeDrawable()
	{
		super();
	}

	@Override
	protected final float getOffsetX()
	{
		return(3.5f);
	}

	@Override
	protected final float getOffsetY()
	{
		return(-8.5f);
	}

	@Override
	protected final int getBackgroundColor()
	{
		return(this.isSelected() ? 0xff2222cc : 0xff226622);
	}
	
	//
	// Use a selection indicator
	//
	
	private final synchronized boolean isSelected()
	{
		return(this.selected);
	}
	
	/**
	 * The new colour only shows once draw next reads getBackgroundColor; this setter does not
	 * invalidate the drawable.
	 */
	public final synchronized void setSelected(final boolean selected)
	{
		this.selected = selected;
	}
}
