/*
 * Hint entry that adds a message body to the base title: applyTo first sets the title, then
 * inflates a message layout into the dialog's container and fills its text view from the message
 * resource.
 */
package it.medieval.castle.gui.dialog;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import it.medieval.castle.R;

final class HintTextRecord extends HintRecord {

	public final int messageResId;

	public HintTextRecord(int titleResId, int messageResId) {
		super(titleResId);
		this.messageResId = messageResId;
	}

	@Override
	public final void applyTo(AlertDialog.Builder builder, FrameLayout container, LayoutInflater inflater, Resources res) {
		super.applyTo(builder, container, inflater, res);
		// With attachToRoot true, inflate returns the container itself, so the search below finds
		// the text view inside the newly attached layout.
		final View messageView = inflater.inflate(2130903126, container, true);
		final TextView messageTextView = (TextView) messageView.findViewById(R.id.tvHintMessage);
		messageTextView.setText(this.messageResId);
	}
}
