/*
 * Turns views and drawables on or off visually: setViewEnabled changes the enabled state, then
 * tints compound drawables or image views with one colour filter, or recurses into the children of
 * a view group. setImageEnabled and setDrawableEnabled add or remove that filter, and
 * refreshImageTint re-syncs an image's tint with its current state.
 */
package it.medieval.castle.gui.dialog;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class ViewEnabler {

	/**
	 * The colour that SRC_ATOP paints over a disabled image's visible pixels; transparent areas
	 * keep their shape.
	 */
	private static final int disabledColor = 0xB0686868;

	public static final void setDrawableEnabled(Drawable drawable, boolean enabled) {
		if (drawable != null) {
			if (enabled) {
				drawable.setColorFilter(null);
			} else {
				drawable.setColorFilter(disabledColor, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}

	public static final void setViewEnabled(View view, boolean enabled) {
		if (view != null) {
			// Custom "setEnabled()" for the widget view:
			if (view.isEnabled() != enabled) {
				if (view instanceof EnabledControl) {
					((EnabledControl) view).setOwnEnabled(enabled);
				} else {
					view.setEnabled(enabled);
				}
			}
			// Tint any text-view compound drawables
			// to match the enabled state:
			if (view instanceof TextView) {
				final Drawable[] drawables = ((TextView) view).getCompoundDrawables();
				for (int index = 0, count = drawables.length; index < count; ++index) {
					final Drawable drawable = drawables[index];
					if (drawable != null) {
						// mutate() gives this drawable its own state, so the tint does not spread
						// to other users of the same drawable resource.
						ViewEnabler.setDrawableEnabled(drawable.mutate(), enabled);
					}
				}
			} else if (view instanceof ImageView) {
				ViewEnabler.setImageEnabled((ImageView) view, enabled);
			} else if (view instanceof ViewGroup) {
				// Recursively apply to all child views:
				final ViewGroup group = (ViewGroup) view;
				// The group is enabled or disabled above, and this loop then applies the same
				// state to each child and to their children in turn.
				for (int index = 0; index < group.getChildCount(); ++index) {
					// Recursion:
					final View child = group.getChildAt(index);
					ViewEnabler.setViewEnabled(child, enabled);
				}
			}
		}
	}

	public static final void refreshImageTint(ImageView view) {
		if (view != null) {
			ViewEnabler.setImageEnabled(view, view.isEnabled());
		}
	}

	public static final void setImageEnabled(ImageView view, boolean enabled) {
		if (view != null) {
			if (enabled) {
				view.clearColorFilter();
			} else {
				view.setColorFilter(disabledColor, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}
}
