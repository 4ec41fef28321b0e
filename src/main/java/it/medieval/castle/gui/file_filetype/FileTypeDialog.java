/*
 * Shows a picker for a file type, either from a spinner of string resources or typed into an
 * auto-complete field backed by the fileTypes catalog, and reports the choice to the hosting
 * activity. The choice travels as one signed int: spinner position p is sent as -1 - p, a typed
 * entry as whatever addString returns, and a blank entry as 0. The same encoding seeds the dialog
 * when it opens. Arguments read in onCreate choose flag mode, which calls FileTypeListener, or
 * index mode, which calls IndexSelectionListener. onCreateDialog builds the views that
 * onActivityCreated and the click handlers use later.
 */
package it.medieval.castle.gui.file_filetype;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import it.medieval.castle.R;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.gui.SafeDialogFragment;

public final class FileTypeDialog extends SafeDialogFragment implements DialogInterface.OnClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private ResourceCache fileTypes = null;
	private RadioButton radioSpinner = null;
	private Spinner spinner = null;
	private RadioButton radioText = null;
	private AutoCompleteTextView textInput = null;
	private boolean flagMode = false;
	private boolean allowNeutral = false;
	private int initialSelection = 0;
	
	/**
	 * Index mode: itemIndex uses the signed encoding that onActivityCreated reads. A null
	 * itemIndex leaves the bundle empty, so the dialog opens in text mode with nothing filled in.
	 */
	public static final FileTypeDialog newInstanceWithIndex(final Integer itemIndex) {
		final Bundle arguments = new Bundle();
		
		if (itemIndex != null)
			arguments.putInt("arg_text", itemIndex);
		
		final FileTypeDialog dialog = new FileTypeDialog();
		
		dialog.setArguments(arguments);
		
		return dialog;
	}
	
	/**
	 * arg_flag is stored even when it is false. onCreate tests whether the key is present to enter
	 * flag mode, and reads its value only to decide whether the neutral button is shown.
	 */
	public static final FileTypeDialog newInstanceWithFlag(final boolean allowNeutral) {
		final Bundle arguments = new Bundle();
		
		arguments.putBoolean("arg_flag", allowNeutral);
		
		final FileTypeDialog dialog = new FileTypeDialog();
		
		dialog.setArguments(arguments);
		
		return dialog;
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Only a fresh dialog is seeded from initialSelection. After recreation, each input's
		// enabled state is taken again from whichever radio button is checked.
		if (savedInstanceState == null) {
			// Negative values select spinner mode. Zero and positive values select text mode.
			if (initialSelection < 0) {
				spinner.setEnabled(true);
				textInput.setEnabled(false);
				radioSpinner.setChecked(true);
			}
			else {
				spinner.setEnabled(false);
				textInput.setEnabled(true);
				radioText.setChecked(true);
			}
		
			if (initialSelection != 0) {
				// Both signs map back to a zero-based index. For example, 3 gives item 2 of the
				// auto-complete list, and -3 gives spinner position 2, which undoes the -1 - p
				// used in onClick.
				final int index = Math.abs(initialSelection) - 1;
				
				if (initialSelection > 0) {
					final ArrayAdapter<String> autoCompleteAdapter = (ArrayAdapter<String>)textInput.getAdapter();
					
					if (autoCompleteAdapter != null) {
						// The adapter is detached while the text is set so the assignment does not
						// run completion filtering. It is then reattached for later typing.
						textInput.setAdapter((ArrayAdapter<String>)null);
						textInput.setText(autoCompleteAdapter.getItem(index));
						textInput.setAdapter(autoCompleteAdapter);
					}
				}
				else
					spinner.setSelection(index);
			}
		}
		else {
			spinner.setEnabled(radioSpinner.isChecked());
			textInput.setEnabled(radioText.isChecked());
		}
	}

	@Override
	public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// Each radio button drives only its own input, so every input's enabled state follows its
		// radio's checked state.
		if (buttonView == radioSpinner)
			spinner.setEnabled(isChecked);
		
		if (buttonView == radioText)
			textInput.setEnabled(isChecked);
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Nothing is reported without a catalog. The negative button has no listener, so this runs
		// only for the positive button and, in flag mode, the neutral button.
		if (fileTypes != null) {
			int selectedItem = 0;
			
			// Text mode applies only while the spinner radio is unchecked. Trimmed blank input
			// reports 0 and adds nothing to the catalog.
			if (radioText.isChecked() && radioSpinner.isChecked() == false) {
				final String typed = textInput.getText().toString().trim();
				
				if (!typed.isEmpty())
					selectedItem = fileTypes.addString(typed);
			}
			else {
				// important: we store the selected item as a negative value
				selectedItem = -1 - spinner.getSelectedItemPosition();
			}
			
			// allowAny is true only when neutral is allowed and the neutral button was pressed. A
			// host that lacks the matching listener interface gets no call.
			if (flagMode) {
				if (getActivity() instanceof FileTypeListener)
					((FileTypeListener)getActivity()).onTypeChosen(allowNeutral && (which == DialogInterface.BUTTON_NEUTRAL), selectedItem);
			}
			else {
				if (getActivity() instanceof IndexSelectionListener)
					((IndexSelectionListener)getActivity()).onIndexSelected(selectedItem);
			}
		}
	}

	@Override
	public final void onClick(final View view) {
		// The two radios are switched by hand, each click checking one and clearing the other.
		// onCheckedChanged then enables the matching input.
		if (view == radioSpinner) {
			radioSpinner.setChecked(true);
			radioText.setChecked(false);
		}
		
		if (view == radioText) {
			radioSpinner.setChecked(false);
			radioText.setChecked(true);
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fileTypes = A_FileType.catalog;
		
		final Bundle arguments = getArguments();
		
		if (arguments != null) {
			// here we must use "containsKey()", and not "getBoolean()"
			flagMode = arguments.containsKey("arg_flag") && !arguments.containsKey("arg_text");
			
			allowNeutral = arguments.getBoolean("arg_flag", false);
			
			initialSelection = arguments.getInt("arg_text", 0);
		}
	}

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		final View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_filetype, null);
		
		radioSpinner = (RadioButton)dialogContent.findViewById(R.id.dialog_filetype_spinner_radio);
		spinner = (Spinner)dialogContent.findViewById(R.id.dialog_filetype_spinner);
		
		radioText = (RadioButton)dialogContent.findViewById(R.id.dialog_filetype_text_radio);
		textInput = (AutoCompleteTextView)dialogContent.findViewById(R.id.dialog_filetype_text);
		
		final int[] stringIds = ResourceCache.getStringResIds();
		
		// Spinner entries are the resolved strings of ResourceCache's ids, in the same order, so a
		// spinner position indexes that id list. With no ids, the spinner gets no adapter.
		if ((stringIds != null) && (stringIds.length > 0)) {
			final String[] items = new String[stringIds.length];
			
			for (int i = 0; i < stringIds.length; i++)
				items[i] = getResources().getString(stringIds[i]);
			
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
			
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			spinner.setAdapter(adapter);
		}
		
		if (fileTypes != null) {
			final String[] items = fileTypes.getStrings();
			
			textInput.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items));
		}
		
		radioSpinner.setOnCheckedChangeListener(this);
		radioText.setOnCheckedChangeListener(this);
		
		radioSpinner.setOnClickListener(this);
		radioText.setOnClickListener(this);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
		
		// Both the optional neutral button and the positive button route to onClick, which tells
		// them apart by which.
		if (flagMode) {
			if (allowNeutral)
				builder.setNeutralButton(R.string.dialog_any, this);
			
			builder.setPositiveButton(R.string.dialog_only, this);
			builder.setNegativeButton(R.string.dialog_cancel, null);
			
			builder.setTitle(R.string.dialog_selfilter);
			
			builder.setIcon(R.drawable.actionbar_filter);
		}
		else {
			builder.setPositiveButton(R.string.dialog_ok, this);
			builder.setNegativeButton(R.string.dialog_cancel, null);
			
			builder.setTitle(R.string.dialog_selection);
			
			builder.setIcon(R.drawable.dialog_selection);
		}
		
		builder.setView(dialogContent);
		
		return builder.create();
	}
}
