/*
 * Dialog fragment that shows a countdown. It inflates a progress bar and a counter text into the
 * base dialog's content, then refreshes the counter each time setData delivers a "counter" value.
 * When that value reaches zero or below, the dialog swaps in a fixed text and hides the bar. The
 * negative button calls validate.
 */
package it.medieval.castle.gui.worker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.UUID;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

/******************************************************************************
**
**	Dialog countdown
**
******************************************************************************/
public final class CountdownDialog
			extends BaseFragment
{	//--------------------------
	/**
	 * Both view fields stay null until inflateContent runs, so setData checks them before using
	 * them.
	 */
	private ProgressBar progressBar;
	private TextView counterView;

	//--------------------------
	/**
	 * Create dialog
	 */
	public static final CountdownDialog
	newInstance(final UUID uuid, final Page ambient, final TypedPreferences args)
	{	CountdownDialog dialog = new CountdownDialog();
		dialog.setArguments(createArguments(uuid, ambient, args));
		return dialog;
	}

	//--------------------------
	@Override
	public final Float inflateContent(final LayoutInflater inflater,
	    final ViewGroup container, final ViewGroup view, final Bundle state)
	{	View w = inflater.inflate(2130903121, view, true);
		progressBar = (ProgressBar) w.findViewById(2131231107);
		counterView = (TextView) w.findViewById(2131231108);
		// Returns a dimension resource value, in pixels as getDimension gives it, to the base
		// class.
		return (getResources().getDimension(
		            2131427359));
	}

	//--------------------------
	@Override
	protected final void setData(final TypedPreferences prefs, final boolean changed)
	{
		super.setData(prefs, changed);
		// Prefs without a "counter" key, or with a null value for it, leave the display unchanged.
		if (counterView != null && prefs.containsKey("counter"))
		{	Long id = prefs.getLong("counter");
			if (id != null)
			{
				if (id <= 0)
				{
					counterView.setText(2131296792);
					if (progressBar != null) progressBar.setVisibility(View.GONE);
				}   else
				{	// remaining milliseconds shown as seconds
					// Integer division truncates here. For example, 5999 shows as "5", and 999
					// shows as "0" while the bar stays visible.
					counterView.setText(Long.toString(id / 1000));
				}
			}
		}
	}

	//--------------------------
	@Override
	protected final void onButtonClick(final DialogButton button)
	{
		if (button == DialogButton.BTN_NEGATIVE) validate();
	}

	//--------------------------
	@Override
	public final void onActivityCreated(final Bundle state)
	{	super.onActivityCreated(state);
		showProgress(2130837708);
		setMessageRes(2131296791);
		setButtonText(DialogButton.BTN_NEGATIVE, 2131296504);
	}
}
