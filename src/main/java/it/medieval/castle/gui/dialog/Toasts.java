/*
 * Builds and shows long-duration custom toasts with an icon, a title and a message. The showToast
 * overloads resolve resource ids, use a page's workspace and page name as the title, or join a
 * resource string with extra text, and then pass the view from createToastView to showView.
 * showView wraps the view in a container layout and shows it. Null text becomes a placeholder, and
 * failures while inflating or showing are swallowed, so a null context or a failed view shows
 * nothing.
 */
package it.medieval.castle.gui.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.Page;

public final class Toasts {
	private static final String describe(Page page) {
		// Example: workspace "Home" and page "Main" give "Home > Main".
		return (page == null) ? "(null)" : new StringBuilder(String.valueOf(page.getWorkspace().getName())).append(" > ").append(page.getName()).toString();
	}

	private static final String nonNullString(CharSequence text) {
		return nonNullText(text).toString();
	}

	public static final void showToast(Context context, int titleId, int resId, int icon) {
		showView(createView(context, titleId, resId, icon), true);
	}

	public static final void showToast(Context context, int titleId, int resId, CharSequence message, int icon) {
		View view = null;
		if (context != null) {
			final Resources res = context.getResources();
			// The resource string and the message are joined with no separator, and null on either
			// side becomes the placeholder.
			view = createToastView(context, res.getText(titleId), new StringBuilder(nonNullString(res.getText(resId))).append(nonNullText(message)).toString(), icon);
		}
		showView(view, true);
	}

	public static final void showToast(Context context, int titleId, CharSequence message, int icon) {
		showView((context == null) ? null : createToastView(context, context.getResources().getText(titleId), message, icon), true);
	}

	public static final void showToast(Context context, Page page, int resId, int icon) {
		View view = null;
		if (context != null) {
			final Resources res = context.getResources();
			view = createToastView(context, describe(page), res.getText(resId), icon);
		}
		showView(view, true);
	}

	public static final void showToast(Context context, Page page, int resId, CharSequence message, int icon) { 
		View view = null;
		if (context != null) {
			final Resources res = context.getResources();
			view = createToastView(context, describe(page), new StringBuilder(nonNullString(res.getText(resId))).append(nonNullText(message)).toString(), icon);
		}
		showView(view, true);
	}

	public static final void showToast(Context context, Page page, CharSequence message, int icon) { 
		// A null context goes on to createToastView, whose inflation then fails and returns null,
		// so nothing is shown.
		showView(createToastView(context, describe(page), message, icon), true);
	}

	public static final void showToast(Context context, CharSequence title, int resId, int icon) { 
		showView((context == null) ? null : createToastView(context, title, context.getResources().getText(resId), icon), true);
	}

	public static final void showToast(Context context, CharSequence title, CharSequence message, int icon) {
		showView(createToastView(context, title, message, icon), true);
	}

	/**
	 * external wraps the view in a fresh container layout, the same layout ToastContainer stacks
	 * into; a null view throws inside the try and nothing is shown.
	 */
	protected static final void showView(View view, boolean external) { 
		try {
			if (external) {
				final ViewGroup toastView = (ViewGroup) LayoutInflater.from(view.getContext()).inflate(R.layout.container_layout, null);
				toastView.addView(view);
				view = toastView;
			}
			// The toast is built on the application context rather than on the view's own context.
			final Toast toast = new Toast(view.getContext().getApplicationContext());
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(view);
			toast.show();
		} catch (final Throwable any) {
			;
		}
	}

	protected static final View createView(Context context, int titleId, int resId, int icon) { 
		View view = null;

		if (context != null) {
			final Resources res = context.getResources();
			view = createToastView(context, res.getText(titleId), res.getText(resId), icon);
		}

		return view;
	}

	/**
	 * Returns null on any inflation or lookup failure instead of throwing; callers pass that null
	 * on to showView.
	 */
	private static View createToastView(Context context, CharSequence title, CharSequence message, int icon) {
		try {
			final View view = LayoutInflater.from(context).inflate(R.layout.warning_layout, null);
			final ImageView iconView = (ImageView) view.findViewById(R.id.icon);
			final TextView titleView = (TextView) view.findViewById(R.id.title);
			final TextView messageView = (TextView) view.findViewById(R.id.description);

			messageView.setText(nonNullText(message));
			titleView.setText(nonNullText(title));
			// icon is a drawable resource id.
			iconView.setImageResource(icon);

			return view;
		} catch (final Throwable any) {
			return null;
		}
	}

	private static final CharSequence nonNullText(CharSequence text) {
		return (text == null) ? "(null)" : text;
	}
}
