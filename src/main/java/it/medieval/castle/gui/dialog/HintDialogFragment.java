/*
 * Shows one-time hint dialogs whose texts come from a static registry of HintRecord entries, keyed
 * by hint name. showHint skips a hint the user has ticked off in private preferences or that was
 * already shown in this process, then passes the hint name and record (or, for the bootstrap
 * entry, a shuffled deck of all other hint names) to a new fragment through its arguments.
 * onCreateDialog reads those arguments back and lets the record fill the dialog. onClick saves the
 * "don't show" box on the neutral button, and in deck mode the other two buttons open a fresh
 * fragment at the previous or next deck position, wrapping around.
 */
package it.medieval.castle.gui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import it.medieval.castle.R;
import it.medieval.castle.gui.SafeDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HintDialogFragment extends SafeDialogFragment implements DialogInterface.OnClickListener {

	private static final String hintPrefsName = "hint_dialog_fragment";
	/**
	 * Argument keys for the bundle that showHint builds and onCreateDialog and onClick read back.
	 */
	private static final String key_record = "key_record";
	private static final String key_navpos = "key_navpos";
	private static final String key_navdef = "key_navdef";
	private static final String key_check = "key_check";
	private static final String key_name = "key_name";

	///////////////////////////////////////
	// DEFINE HINT RECORDS BELOW:

	private static final HashMap<String, HintRecord> hints = new HashMap<String, HintRecord>();
	static {
		// Bootstrap:
		hints.put("hint_dialog_fragment", new HintRecord(0));
		// General purpose hints:
		hints.put("hint_filetype", new HintTextRecord(2131296896, 2131296897));
		// Page browser hints:
		hints.put("hint_navbarhome", new HintTextRecord(2131296898, 2131296899));
		hints.put("hint_navbarbook", new HintTextRecord(2131296900, 2131296901));
		hints.put("hint_navbarbread", new HintTextRecord(2131296902, 2131296903));
		hints.put("hint_navbarcheck", new HintTextRecord(2131296904, 2131296905));
		hints.put("hint_pagesettings", new HintTextRecord(2131296906, 2131296907));
		hints.put("hint_vssplit", new HintTextRecord(2131296908, 2131296909));
		hints.put("hint_vssortmode", new HintTextRecord(2131296910, 2131296911));
		hints.put("hint_selectquit", new HintTextRecord(2131296912, 2131296913));
		hints.put("hint_searchlink", new HintTextRecord(2131296914, 2131296915));
		// NFC hints:
		hints.put("hint_nfcmaster", new HintTextRecord(2131296916, 2131296917));
	}

	/* *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** */

	// Returns all hint names except the bootstrap one, in random order (Fisher-Yates shuffle):
	private static final ArrayList<String> shuffledHintNames() {
		final ArrayList<String> nlist = new ArrayList<String>(hints.size());
		for (String key : hints.keySet()) {
			if (!"hint_dialog_fragment".equals(key)) {
				nlist.add(key);
			}
		}
		final Random rand = new Random();
		// The loop walks i from the last index down to 1 and swaps slot i with a random slot in
		// 0..i, so every order is equally likely.
		for (int i = nlist.size() - 1; i > 0; i--) {
			final int index = rand.nextInt(i + 1);
			final String temp = nlist.get(i);
			nlist.set(i, nlist.get(index));
			nlist.set(index, temp);
		}
		return nlist;
	}

	/**
	 * A global switch for all hints; when it is false, neither showHint nor deck navigation opens
	 * a dialog.
	 */
	private static final AtomicBoolean enabled = new AtomicBoolean(true);

	private static final void showFragment(Activity activity, Bundle args) {
		if (enabled.get()) {
			final HintDialogFragment hint = new HintDialogFragment();
			hint.setArguments(args);
			hint.showDialog(activity.getFragmentManager());
		}
	}

	public static final void showHint(Activity activity, String hint) {
		if ((activity == null) || (hint == null)) {
			return;
		}
		// The preference is keyed by the hint name and is true once the user has ticked the box
		// for that hint; it defaults to false.
		final boolean checked = activity.getSharedPreferences(hintPrefsName, Context.MODE_PRIVATE).getBoolean(hint, false);
		if (!checked) {
			final HintRecord record = hints.get(hint);
			// The shown flag lives on the shared static record, so each hint opens at most once
			// per process until resetHint clears it.
			if (record != null && !record.shown) {
				final Bundle args = new Bundle();
				args.putBoolean(key_check, checked);
				args.putString(key_name, hint);
				// The bootstrap name opens deck mode, starting at position 0. Every other name
				// passes its own record.
				if ("hint_dialog_fragment".equals(hint)) {
					args.putInt(key_navpos, 0);
					args.putSerializable(key_navdef, shuffledHintNames());
				} else {
					args.putSerializable(key_record, record);
				}
				// This check comes before setting shown, so a hint requested while hints are
				// disabled can still appear after they are re-enabled.
				if (enabled.get()) {
					record.shown = true;
					showFragment(activity, args);
				}
			}
		}
	}

	public static final void resetHint(String hint) {
		final HintRecord record = hints.get(hint);
		if (record != null) {
			record.shown = false;
		}
	}

	/**
	 * Returns the previous value, so a caller can restore it afterwards.
	 */
	public static final boolean setHintsEnabled(boolean enable) {
		return enabled.getAndSet(enable);
	}

	//////////////////////////////////////
	// END HINT DEFINITIONS, LOGIC BELOW:

	private FrameLayout container;
	private CheckBox dontShowCheckBox;
	/**
	 * The box state the dialog opened with; the neutral button compares against it so that an
	 * unchanged box writes nothing outside deck mode.
	 */
	private boolean initialChecked;
	private String hintName;
	private HintRecord record;
	/**
	 * True only when valid deck arguments were found; this enables the previous and next buttons
	 * and their handling.
	 */
	private boolean navigable;
	private ArrayList<String> navDeck;
	private int navPosition;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Save state:
		if (which == DialogInterface.BUTTON_NEUTRAL) {
			final boolean isChecked = this.dontShowCheckBox.isChecked();
			// In deck mode hintName is still the bootstrap name, so the box controls whether the
			// deck itself returns, and it is written even when unchanged.
			if ((this.navigable || (isChecked != this.initialChecked)) && this.hintName != null) {
				final SharedPreferences prefs = this.getActivity().getSharedPreferences(hintPrefsName, Context.MODE_PRIVATE);
				final SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean(this.hintName, isChecked);
				// apply() writes asynchronously, so the call does not block the click handler.
				prefsEditor.apply();
			}
		}
		// Navigate:
		if (this.navigable && (which == DialogInterface.BUTTON_NEGATIVE || which == DialogInterface.BUTTON_POSITIVE)) {
			// Switch---
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				// Backward:
				this.navPosition--;
				// The position wraps around the deck. With the 11 non-bootstrap hints, going back
				// from 0 lands on 10 and going forward from 10 lands on 0.
				if (this.navPosition < 0) {
					this.navPosition = this.navDeck.size() - 1;
				}
			} else {
				// Forward:
				this.navPosition++;
				if (this.navPosition >= this.navDeck.size()) {
					this.navPosition = 0;
				}
			}
			// Launch instance:
			final Bundle args = this.getArguments();
			// The same argument bundle is reused, so the hint name and deck carry over, and only
			// the position and box state change.
			args.putInt(key_navpos, this.navPosition);
			args.putBoolean(key_check, this.dontShowCheckBox.isChecked());
			HintDialogFragment.showFragment(this.getActivity(), args);
		}
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {

		final LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated layout must contain both the message container and the checkbox found
		// below.
		final View view = inflater.inflate(2130903125, null);
		final Resources res = this.getResources();

		this.container = (FrameLayout) view.findViewById(R.id.flMessageContainer);
		this.dontShowCheckBox = (CheckBox) view.findViewById(R.id.cbDontShowHintsAnymore);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setNeutralButton(2131296483, this);
		builder.setIcon(2130837705);
		builder.setView(view);

		final Bundle args;
		if ((args = this.getArguments()) != null) {
			// Copy values into the fragment execution context:
			this.hintName = args.getString(key_name);
			this.initialChecked = args.getBoolean(key_check, false);
			this.record = (HintRecord) args.getSerializable(key_record);
			// If in navigation mode, prepare navigation hints:
			if (args.containsKey(key_navpos) && args.containsKey(key_navdef)) {
				this.navPosition = args.getInt(key_navpos);
				this.navDeck = (ArrayList<String>) args.getSerializable(key_navdef);
				// If the deck or position is invalid, the dialog stays non-navigable and uses the
				// key_record record, which showHint does not set for the bootstrap name.
				if (this.navDeck != null && this.navPosition >= 0 && this.navPosition < this.navDeck.size()) {
					builder.setPositiveButton(2131296895, this);
					builder.setNegativeButton(2131296894, this);
					// In deck mode the record is looked up in the static registry by the name at
					// the current position, not taken from the arguments.
					this.record = hints.get(this.navDeck.get(this.navPosition));
					this.navigable = true;
				}
			}
			if (this.record != null) {
				this.record.applyTo(builder, this.container, inflater, res);
			}
			// Restores the box, so it keeps its state while the user moves through the deck.
			this.dontShowCheckBox.setChecked(this.initialChecked);
		}

		// Can only be dismissed from the neutral button:
		this.setCancelable(false);
		final Dialog dialog = builder.create();

		// Along with setCancelable(false), this also blocks closing the dialog by touching outside
		// it.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
