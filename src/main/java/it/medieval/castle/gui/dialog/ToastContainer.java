/*
 * Stacks several toast views in one inflated container and shows them together as one toast.
 */
package it.medieval.castle.gui.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.medieval.castle.R;

public final class ToastContainer {	
	private final LinearLayout container;

	private final float spacing;
	
	public ToastContainer(Context context) {
		container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.container_layout, null);
		// 16 dp converted to pixels for the current display density.
		spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
	}

	public final void show() {
		// false skips the extra wrapping container that single toasts get.
		Toasts.showView(container, false);
	}

	public final void addView(int titleId, int resId, int icon) {
		final View view = Toasts.createView(container.getContext(), titleId, resId, icon);
		
		try {
			// Only views after the first get top padding, so the stack has no gap above it; a null
			// view from createView makes this throw, and the error is swallowed.
			if (container.getChildCount() > 0) {
				view.setPadding(0, Math.round(spacing), 0, 0);
			}
			container.addView(view);
		} catch (final Throwable t) {
			;
		}
	}
}
