/*
 * Span that draws a "%..." tag as a readable label. formatTag maps each letter to a string
 * resource, draw paints the label in a fixed colour, and getSize measures the same label so the
 * layout reserves a matching width. Text that does not start with '%' is drawn and measured
 * unchanged.
 */
package it.medieval.castle.gui.worker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/******************************************************************************
**
**	Replacement renderer
**
******************************************************************************/
final class TagFormatSpan
			extends ReplacementSpan
{	//--------------------------
	private final Resources resources;

	//--------------------------
	public TagFormatSpan(final Context context)
	{	resources = context.getResources();
	}

	//--------------------------
	/**
	 * Turns a "%..." code into "<name: name ...>", reading the
	 * tag letters from the last character back to the one after '%'
	 */
	private static final String
	formatTag(final Resources resources, final String text)
	{	if (resources != null && text != null &&
		    !text.isEmpty() && text.charAt(0) == '%')
		{	final StringBuffer sb =
			    new StringBuffer("<");

			// Example: "%ab" gives start 2. At i=2 the string for 'b' is appended, and at i=1 ": "
			// plus the string for 'a' follows, yielding "<[b]: [a]>".
			int i, start = (text.length() - 1),
			    count = 0;

			// The loop stops before index 0, so the '%' itself is never looked up, and "%" alone
			// yields "<>".
			for (i = start; i > 0; --i)
			{	if (count > 0) sb.append(": ");
				int resId = 0;
				// Letters outside this table append nothing but still count. For example, "%ax"
				// yields "<: [a]>" with an empty first entry.
				switch (text.charAt(i))
				{
					case 'B': resId = 2131296433; break;
					case 'E': resId = 2131296431; break;
					case 'F': resId = 2131296434; break;
					case 'P': resId = 2131296428; break;
					case 'a': resId = 2131296426; break;
					case 'b': resId = 2131296432; break;
					case 'c': resId = 2131296440; break;
					case 'd': resId = 2131296437; break;
					case 'e': resId = 2131296430; break;
					case 'f': resId = 2131296435; break;
					case 'i': resId = 2131296443; break;
					case 'l': resId = 2131296441; break;
					case 'm': resId = 2131296438; break;
					case 'n': resId = 2131296429; break;
					case 'p': resId = 2131296427; break;
					case 't': resId = 2131296436; break;
					case 'u': resId = 2131296442; break;
					case 'y': resId = 2131296439; break;
				}	if (resId != 0)
				{	sb.append(resources.getString(resId));
				}	++count;
			}	sb.append(">");
			return (sb.toString());
		}   else return (text);
	}

	//--------------------------
	@Override
	public final void
	draw(final Canvas canvas, final CharSequence text,
	    int start, int end, float x, int top, int y, int bottom, Paint paint)
	{	final CharSequence part = text.subSequence(start, end);
		final String label = formatTag(resources, part.toString());
		// The paint is the caller's, so its colour is saved and restored to keep later text from
		// being drawn in the span's colour.
		final int oldColor = paint.getColor();
		paint.setColor(0xFF0055FF);
		canvas.drawText(label, x, y, paint);
		paint.setColor(oldColor);
	}

	//--------------------------
	@Override
	public final int
	getSize(final Paint paint, CharSequence text,
	    int start, int end, Paint.FontMetricsInt fontMetrics)
	{	if (fontMetrics != null && fontMetrics.top == 0 &&
		    	fontMetrics.bottom == 0) paint.getFontMetricsInt(fontMetrics);

		// Font metrics are filled from the paint only when the caller passed zeroed ones. The
		// returned width is the rounded measured width of the formatted label, not of the raw tag.
		final CharSequence part = text.subSequence(start, end);
		return (Math.round(paint.measureText(formatTag(resources, part.toString()))));
	}
}
