/*
 * Adds or edits one extension-to-MIME-type pair in A_MimeType's static map. The arguments choose
 * the mode: with both an extension and a type present it edits, with the extension field disabled;
 * otherwise it adds. Typed extensions pass through normalizeExtension, and a text watcher keeps OK
 * enabled only while both fields are non-empty. On OK the pair is stored, the list reloads and
 * scrolls to it. Adding an extension that already exists only warns and scrolls to the existing
 * entry.
 */
package it.medieval.castle.gui.file_mimetype;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import it.medieval.castle.R;
import it.medieval.castle.gui.SafeDialogFragment;
import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.dialog.ViewEnabler;

import java.util.TreeSet;

public final class MimeTypeEditDialog extends SafeDialogFragment implements DialogInterface.OnClickListener, TextWatcher {
	private AutoCompleteTextView mimeInput;
	private AutoCompleteTextView extensionInput;
	/**
	 * Saved across recreation, because the arguments are read only on a fresh create.
	 */
	private boolean isEditMode = false;
	/**
	 * Null until onResume finds it, and afterTextChanged does nothing before then.
	 */
	private Button positiveButton = null;
	private AlertDialog dialog = null;
	
	/**
	 * Called when adding an entry.
	 */
	public static final MimeTypeEditDialog newInstance() {
		return newInstanceWithTypes((String)null, (String)null);
	}
	
	/**
	 * Called when editing an entry.
	 */
	public static final MimeTypeEditDialog newInstanceWithTypes(final String extension, final String mimeType) {
		final Bundle arguments = new Bundle();
		
		// Empty strings are left out, so they count as absent when onCreateDialog decides on edit
		// mode.
		if ((extension != null) && !extension.isEmpty())
			arguments.putString("arg_fext", extension);
		
		if ((mimeType != null) && !mimeType.isEmpty())
			arguments.putString("arg_mime", mimeType);
		
		final MimeTypeEditDialog dialog = new MimeTypeEditDialog();
		
		dialog.setArguments(arguments);
		
		return dialog;
	}
	
	/**
	 * Trims, lowercases, strips all leading dots and trims again. For example, " .TXT " gives
	 * "txt", "..tar.gz" gives "tar.gz" and ". md" gives "md"; null or only dots gives "".
	 */
	private static final String normalizeExtension(final String rawExtension) {
		final String extension;
		
		if (rawExtension == null)
			extension = "";
		else {
			final String trimmed = rawExtension.trim().toLowerCase();
			int i = 0;
			
			// skip leading '.' characters
			while ((i < trimmed.length()) && (trimmed.charAt(i) == '.'))
				i++;
			
			if (i == 0)
				extension = trimmed;
			else
				extension = trimmed.substring(i).trim();
		}
		
		return extension;
	}
	
	@Override
	public final void afterTextChanged(final Editable s) {
		// The Editable argument is not used, so onResume can pass null to sync the button with the
		// current text.
		if (positiveButton != null) {
			final String key = normalizeExtension(extensionInput.getText().toString());
			final String value = mimeInput.getText().toString().trim();
			
			positiveButton.setEnabled((key != null) && (value != null) && !key.isEmpty() && !value.isEmpty());
		}
	}
	
	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		// we *have to* define this method, to avoid compilations errors
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int pos) {
		if ((A_MimeType.instance != null) && (A_MimeType.mimeTypes != null)) {
			final String key = normalizeExtension(extensionInput.getText().toString());
			final String value = mimeInput.getText().toString().trim();
			
			// keys and values should always be non-null and non-empty,
			// since the positive button is disabled otherwise.
			if ((key != null) && (value != null) && !key.isEmpty() && !value.isEmpty())
				// only add an entry when creating a new element,
				// otherwise always overwrite existing values
				if (isEditMode || !A_MimeType.mimeTypes.containsKey(key)) {
					A_MimeType.mimeTypes.put(key, value);
					A_MimeType.instance.adapter.reload();
					
					final int selectedIndex = A_MimeType.instance.adapter.indexOfEntry(key, value);
					
					if (selectedIndex != -1)
						A_MimeType.instance.listView.setSelection(selectedIndex);
				}
				else {
					// Adding an existing extension leaves the map unchanged: a warning shows and
					// the list scrolls to the pair already stored.
					Toasts.showToast(getActivity(), R.string.dialog_add, R.string.activity_mimetypes_duplicated, R.drawable.toast_warn);
					
					final int selectedIndex = A_MimeType.instance.adapter.indexOfEntry(key, A_MimeType.mimeTypes.get(key));
					
					if (selectedIndex != -1)
						A_MimeType.instance.listView.setSelection(selectedIndex);
				}
		}
	}
	
	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
		final View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_mimetype, null);
		
		mimeInput = (AutoCompleteTextView)dialogContent.findViewById(R.id.dialog_mimetype_mime);
		extensionInput = (AutoCompleteTextView)dialogContent.findViewById(R.id.dialog_mimetype_ext);
		
		extensionInput.addTextChangedListener(this);
		mimeInput.addTextChangedListener(this);
		
		// On recreation the fields are not refilled from the arguments; only the mode comes back,
		// from the saved bundle.
		if (savedInstanceState == null) {
			final Bundle arguments = getArguments();
			
			if (arguments != null) {
				final String key = arguments.getString("arg_fext");
				final String value = arguments.getString("arg_mime");
				
				if (key != null)
					extensionInput.setText(key);
				
				if (value != null)
					mimeInput.setText(value);
				
				isEditMode = ((key != null) && (value != null) && !key.isEmpty() && !value.isEmpty());
			}
		}
		else
			isEditMode = savedInstanceState.getBoolean("arg_flag", false);
		
		if (A_MimeType.mimeTypes != null) {
			// The TreeSet yields sorted, distinct MIME types for suggestions, while the map's keys
			// are already sorted and unique.
			final TreeSet<String> allValues = new TreeSet<String>(A_MimeType.mimeTypes.values());
			
			mimeInput.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, allValues.toArray(new String[0])));
			extensionInput.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, A_MimeType.mimeTypes.keySet().toArray(new String[0])));
		}
		
		if (isEditMode) {
			mimeInput.requestFocus();
			
			// In edit mode the extension wrapper is disabled so the key being edited stays fixed,
			// and focus starts in the MIME field.
			ViewEnabler.setViewEnabled((View)dialogContent.findViewById(R.id.dialog_mimetype_extwrapper), false);
		}
		
		builder.setNegativeButton(R.string.dialog_cancel, null);
		builder.setPositiveButton(R.string.dialog_ok, this);
		
		if (isEditMode)
			builder.setTitle(R.string.dialog_modify);
		else
			builder.setTitle(R.string.dialog_add);
		
		builder.setIcon(R.drawable.dialog_mimetype);
		builder.setView(dialogContent);
		
		// The dialog is kept so onResume can look up its positive button.
		return (dialog = builder.create());
	}
	
	@Override
	public final void onResume() {
		// we have to initialize "positiveButton" here,
		// and not inside "onCreateDialog".
		if (positiveButton == null) {
			// button1 is the AlertDialog's positive button. Its view exists only after the dialog
			// has been shown, which has happened by onResume.
			positiveButton = (Button)dialog.findViewById(android.R.id.button1);
			
			// sync the OK button state with the current input
			afterTextChanged(null);
		}
		
		super.onResume();
	}
	
	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("arg_flag", isEditMode);
	}
	
	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		// we *have to* define this method, to avoid compilations errors
	}
}
