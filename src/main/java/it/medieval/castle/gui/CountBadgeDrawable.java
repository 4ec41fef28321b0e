/*
 * Draws a count badge: a filled rectangle sized around the count's text, placed relative to the
 * drawable's centre by subclass offsets, with a subclass fill colour. Sizes scale with the bounds
 * width in units of one sixty-fourth; onBoundsChange recomputes them and caches the digit height
 * that draw uses. Nothing is drawn while the count is null, and a disabled state greys the text
 * and fill.
 */
package it.medieval.castle.gui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

/* package */ abstract class CountBadgeDrawable extends Drawable
{
	private final Paint		fillPaint;
	private final TextPaint textPaint;
	
	/**
	 * Null hides the badge; draw converts the value to text on each call.
	 */
	private Integer count;
	private float scale;
	private float textHeight;
	
	private Rect textBounds = new Rect();
	
	// Constructor
	//
	public CountBadgeDrawable()
	{
		super();
		
		this.fillPaint = new Paint();
		
		this.fillPaint.setColor(this.getBackgroundColor());
		this.fillPaint.setStyle(Paint.Style.FILL);

		this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

		this.textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		this.textPaint.setTextSize(20f);
		this.textPaint.setColor(Color.WHITE);
	}
	
	public final void setCount(final Integer count)
	{
		this.setCount(count, true);
	}
	
	public final void setCount(final Integer count, final boolean invalidate)
	{
		// The reference comparison treats a different Integer object with the same value as a
		// change; passing invalidate as false only stores the count without asking for a redraw.
		if (this.count != count)
		{
			this.count = count;
			
			if (invalidate) this.invalidateSelf();
		}
	}
	
	protected abstract float getOffsetX();
	protected abstract float getOffsetY();
	protected abstract int   getBackgroundColor();
	
	@Override
	public final void draw(final Canvas canvas)
	{
		if (this.count != null)
		{
			final String count = this.count.toString(); 
			
			boolean enabled = false;

			// The drawable counts as enabled only if state_enabled is among its current state
			// attributes.
			for (final int state : this.getState())
			{
				if (state == android.R.attr.state_enabled)
				{
					enabled = true;
					break;
				}
			}

			if (enabled == true)
			{
				this.textPaint.setColor (Color.WHITE);
				this.fillPaint.setColor (this.getBackgroundColor());
			}
			else
			{
				this.textPaint.setColor (Color.LTGRAY);
				this.fillPaint.setColor (0xff555555);
			}	
			
			// Compute metrics
			//
			final float frameWidth  = 8f * this.scale;
			final float frameHeight = 6f * this.scale;
			
			final float offsetX = this.getOffsetX() * this.scale;
			final float offsetY = this.getOffsetY() * this.scale;
			
			final Rect	  bounds = this.getBounds();
			
			// Example: with bounds 64 wide the scale is 1, so the rectangle is 8 pixels wider and
			// 6 taller than the text.
			final float rectWidth  = frameWidth  + this.textPaint.measureText(count);
			final float rectHeight = frameHeight + this.textHeight;
			
			final float xLeft = (bounds.width() - rectWidth) * 0.5f - offsetX;
			// The top is placed so that the rectangle's bottom ends up half the frame height below
			// the text baseline, which is drawn at the vertical centre minus offset Y.
			final float yLeft = ((bounds.height() - frameHeight) * 0.5f - this.textHeight) - offsetY;
			
			this.textBounds.set(Math.round(xLeft), Math.round(yLeft),
					Math.round(xLeft + rectWidth), Math.round(yLeft + rectHeight));
			
			// Paint the background
			//
			canvas.drawRect(this.textBounds, this.fillPaint);
			
			// Paint the text only
			//
			canvas.drawText(count, (bounds.width() * 0.5f - Math.round(offsetX)),
					bounds.height() * 0.5f - offsetY, this.textPaint);
		}
	}

	@Override
	public final int getOpacity()
	{
		return(PixelFormat.TRANSLUCENT);
	}

	@Override
	public boolean isStateful()
	{
		return(true);
	}

	@Override
	protected boolean onStateChange(final int[] state)
	{
		// Returning true reports that appearance may change, so the enabled or disabled colours
		// are reapplied on the next draw.
		return(true);
	}

	@Override
	public final void setAlpha(final int alpha) {}

	@Override
	public final void setColorFilter(final ColorFilter filter) {}

	@Override
	protected final void onBoundsChange(final Rect bounds)
	{
		super.onBoundsChange(bounds);
		
		// Scale is 1 at 64 pixels wide, so a badge 128 pixels wide uses text 40 pixels high.
		this.scale = bounds.width() * (1f / 64f);
		this.textPaint.setTextSize(20f * this.scale);
		
		// Measure the text height with a sample of all digits in the font
		//
		final Rect digits = new Rect();
		
		// Measuring all ten digits gives one height for any count, so the rectangle does not
		// change height with the value.
		this.textPaint.getTextBounds("0123456789", 0, 10, digits);
		
		this.textHeight = digits.height();
	}
}
