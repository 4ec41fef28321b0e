/*
 * A horizontal row that inflates the server-list title layout into itself and shows a single title
 * text.
 */
package it.medieval.castle.gui.servers;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.EnabledControl;
import it.medieval.castle.gui.dialog.ViewEnabler;

final class TitleRow extends LinearLayout implements EnabledControl {
	private final TextView titleView;

	TitleRow(Context ctx) {
		super(ctx);
		setOrientation(HORIZONTAL);
		LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (li != null)
			li.inflate(R.layout.servers_list_title_row, this, true);
		titleView = (TextView)findViewById(R.id.TITLE);
	}

	/**
	 * A null title leaves the current text in place.
	 */
	public final void setTitle(String title) {
		if (title != null)
			titleView.setText(title);
	}

	@Override
	public final void setEnabled(boolean enabled) { ViewEnabler.setViewEnabled(this, enabled); }

	/**
	 * Calls LinearLayout's own setEnabled directly, which changes only this view, while setEnabled
	 * above hands the work to ViewEnabler.
	 */
	@Override
	public final void setOwnEnabled(boolean enabled) { super.setEnabled(enabled); }
}
