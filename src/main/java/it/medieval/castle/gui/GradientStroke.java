/*
 * Applies a stroke of a fixed colour to a gradient drawable; widths of zero or less are ignored,
 * so the constructor's call with 0 leaves the drawable unchanged.
 */
package it.medieval.castle.gui;

import android.graphics.drawable.GradientDrawable;

/* package */ final class GradientStroke
{
	private final GradientDrawable	drawable;
	private final int color;
	
	// Constructor
	//
	public GradientStroke(final GradientDrawable drawable, final int color)
	{
		super();
		
		this.drawable = drawable;
		this.color = color;
		
		this.setStrokeWidth(0);
	}
	
	public final void setStrokeWidth(final int width)
	{
		if (width > 0) this.drawable.setStroke(width, this.color);
	}
}
