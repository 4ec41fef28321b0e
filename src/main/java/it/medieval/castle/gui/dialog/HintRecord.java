/*
 * Base hint entry that holds a title resource and a per-process shown flag. applyTo sets the
 * dialog title to a fixed prefix string followed by the hint's title. The class is Serializable so
 * it can travel in fragment arguments, and subclasses extend applyTo to add content.
 */
package it.medieval.castle.gui.dialog;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.Serializable;

class HintRecord implements Serializable {

	public final int titleResId;
	/**
	 * Mutable, and set and cleared by HintDialogFragment.showHint and resetHint on the registry
	 * instance.
	 */
	public boolean shown;

	public HintRecord(int titleResId) {
		this.titleResId = titleResId;
	}

	public void applyTo(AlertDialog.Builder builder, FrameLayout container, LayoutInflater inflater, Resources res) {
		final String titleText = res.getString(this.titleResId);
		if (titleText != null) {
			// The title is only set when both strings resolve; the result is the prefix followed
			// directly by the hint title.
			final String prefixText = res.getString(2131296893);
			if (prefixText != null) {
				builder.setTitle(new StringBuilder(prefixText).append(titleText).toString());
			}
		}
	}
}
