package it.medieval.castle.gui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image of an item (its thumbnail or icon) with an optional small overlay icon drawn in the
 * bottom-left corner.
 */
public class ThumbView extends ImageView {

	private Drawable overlay;

	public ThumbView(final Context context) { super(context); }
	public ThumbView(final Context context, final AttributeSet attrs) { super(context, attrs); }

	/** Shows a resource id (Integer) or a Drawable; anything else clears the image. */
	public final void setThumb(final Object thumb) {
		if (thumb instanceof Integer)
			setImageResource(((Integer) thumb).intValue());
		else
			setImageDrawable((thumb instanceof Drawable) ? (Drawable) thumb : null);
	}

	public final void setThumbResource(final int resId) {
		setImageResource(resId);
	}

	public final void setImage(final Drawable image) {
		setImageDrawable(image);
	}

	/** Opacity of the image, from 0 to 1. */
	public final void setImageAlpha(final float alpha) {
		setImageAlpha(Math.round(alpha * 255));
	}

	/** Drops what an item's binding set: the overlay and the transparency. */
	public final void unbind() {
		setOverlay(null);
		setImageAlpha(1.0f);
	}

	public final void setOverlay(final Drawable overlay) {
		if (this.overlay != overlay) {
			this.overlay = overlay;
			invalidate();
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (overlay != null) {
			final int side = Math.min(getWidth(), getHeight()) / 2;
			overlay.setBounds(0, getHeight() - side, side, getHeight());
			overlay.draw(canvas);
		}
	}
}
