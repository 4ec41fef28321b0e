/*
 * Dialog for adding or editing an SftpConnection with host, port, user, optional key file and
 * charset, built on NetServerDialogBase like ConnectionDialog. onCreateDialog inflates the form
 * and selects the stored charset. It fills the fields from an existing connection when there is no
 * saved state, or sets port 22 for a new one, and attaches three text watchers. The browse button
 * starts a file picker whose result returns through onActivityResult into the key path field.
 * onClick checks host, port and user, may get a master password, and saves the connection.
 */
package it.medieval.castle.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.servers.SftpConnection;

final public class KeyConnectionDialog extends NetServerDialogBase {

	/**
	 * Key file path; package-visible so KeyFilePathWatcher can read it.
	 */
	EditText               filePathField                       ;
	private ImageButton    browseButton                        ;
	/**
	 * KeyFilePathWatcher enables it only while a path is entered.
	 */
	ImageButton            clearButton                         ;
	private TextView       confirmLabel                        ;
	private EditText       nameField                           ;
	private TextView       nameLabel                           ;
	/**
	 * Holds the port number; a new connection starts with 22.
	 */
	private EditText       sizeField                           ;
	private TextView       sizeLabel                           ;
	/**
	 * Charset choice; position 0 is saved as a null charset.
	 */
	private Spinner        algorithmSpinner                    ;
	private CheckBox       protectCheckBox                     ;
	private TextView       hintLabel                           ;
	private View           nameRow                             ;
	private View           sizeRow                             ;
	private View           fileRow                             ;
	private View           browseRow                           ;
	private View           protectRow                          ;
	private TextView       passphraseLabel                     ;
	private TextView       fileLabel                           ;
	/**
	 * Holds the user name, which onClick requires.
	 */
	private EditText       passphraseField                     ;

	/* ctor */           public KeyConnectionDialog() {}
	public static final KeyConnectionDialog getCharsetNames() { return new KeyConnectionDialog(); }

	/**
	 * The positive button is always enabled; the neutral test button only when host and port text
	 * are both non-empty. Each watcher passes only its own text, and the other is read from its
	 * field. For example, typing a host while the port is empty keeps test disabled.
	 */
	final void enableButtons(CharSequence nameSeq, CharSequence sizeSeq) {

		boolean nonEmpty; Button button;

		nameSeq = (nameSeq != null) ? (nameSeq) : (nameField.getText());
		sizeSeq = (sizeSeq != null) ? (sizeSeq) : (sizeField.getText());
		nonEmpty = ((nameSeq != null) && (sizeSeq != null) && (nameSeq.length() > 0) && (sizeSeq.length() > 0));

		if ((button = positiveButton) != null) { button.setEnabled(true  ); }
		if ((button = neutralButton ) != null) { button.setEnabled(nonEmpty); }
	}

	@Override protected final int getTitleResId (boolean isNew) { return isNew ? R.string.menu_add_sftp : R.string.menu_edit_sftp; }
	@Override protected final int getIconResId  (boolean isNew) { return isNew ? (R.drawable.ic_action_key_add) : (R.drawable.ic_action_key); }

	/**
	 * Only request 49971, the one the browse button starts, is handled. It re-enables browse
	 * whatever the result. On RESULT_OK with data it sets the path from the file_path extra with
	 * the cursor at the end, or clears the field if the extra is missing. A cancelled pick leaves
	 * the path unchanged.
	 */
	@Override public final void onActivityResult(int request, int result, Intent data) {

		String filePath;

		super.onActivityResult(request, result, data);
		if (request == 49971) {
			browseButton.setEnabled(true);
			if (result == Activity.RESULT_OK) {
				if (data != null) {
					filePath = (data.hasExtra("file_path")) ? (data.getStringExtra("file_path")) : (null);
					if (filePath != null) {
						filePathField .setText(filePath);
						filePathField .setSelection(filePath.length());
					} else {
						filePathField .setText("");
						filePathField .setSelection(0);
					}
				}
			}
		}
	}

	@Override public final Dialog onCreateDialog(Bundle state) {

		boolean objReady; LayoutInflater layer; View contentView;
		ArrayAdapter adapter; int index;

		layer                   = LayoutInflater.from (getActivity());
		contentView             = layer     .inflate  (R.layout.servers_key, null);

		nameLabel               = (TextView)        (contentView.findViewById(R.id.servers_key_namelabel          ));
		nameField               = (EditText)        (contentView.findViewById(R.id.servers_key_nametext           ));
		sizeLabel               = (TextView)        (contentView.findViewById(R.id.servers_key_hostlabel          ));
		sizeField               = (EditText)        (contentView.findViewById(R.id.servers_key_hosttext           ));
		fileLabel               = (TextView)        (contentView.findViewById(R.id.servers_key_extralabel         ));
		clearButton             = (ImageButton)     (contentView.findViewById(R.id.servers_key_extraback          ));
		filePathField           = (EditText)        (contentView.findViewById(R.id.servers_key_extratext          ));
		browseButton            = (ImageButton)     (contentView.findViewById(R.id.servers_key_extrabrowse        ));
		passphraseLabel         = (TextView)        (contentView.findViewById(R.id.servers_key_passlabel          ));
		passphraseField         = (EditText)        (contentView.findViewById(R.id.servers_key_password           ));
		hintLabel               = (TextView)        (contentView.findViewById(R.id.servers_key_hintlabel          ));
		protectCheckBox         = (CheckBox)        (contentView.findViewById(R.id.servers_key_protect            ));
		passwordField           = (EditText)        (contentView.findViewById(R.id.servers_key_keypass            ));
		confirmLabel            = (TextView)        (contentView.findViewById(2131231007                           ));
		algorithmSpinner        = (Spinner)         (contentView.findViewById(R.id.servers_key_algorithm          ));
		nameRow                 = (View)            (contentView.findViewById(R.id.servers_key_nameview           ));
		sizeRow                 = (View)            (contentView.findViewById(R.id.servers_key_portview           ));
		fileRow                 = (View)            (contentView.findViewById(R.id.servers_key_passview           ));
		browseRow               = (View)            (contentView.findViewById(R.id.servers_key_extraview          ));
		protectRow              = (View)            (contentView.findViewById(R.id.servers_key_protectview        ));

		// The spinner and the getPosition lookup below share this adapter.
		adapter = createCharsetAdapter();
		algorithmSpinner     .setAdapter(adapter);
		clearButton          .setEnabled(false);
		// Attached before the fields are filled, so the setText below already updates the clear
		// button and the password hint.
		filePathField        .addTextChangedListener(new KeyFilePathWatcher(this, (byte) 0));

		index = -1;
		if (server != null) {
			// getPosition returns -1 when the stored charset is not in the adapter; the spinner
			// then keeps its default selection.
			index = adapter.getPosition(((SftpConnection) server).getCharset());
			if (index != -1) {
				algorithmSpinner.setSelection(index, false);
			}
			// Only without saved state, so text restored after recreation is kept.
			if (state == null) {
				filePathField   .setText(((SftpConnection) server).getFilePath      (     )                               );
				filePathField        .setSelection((filePathField) .length());
				nameField       .setText(((SftpConnection) server).getHost           (     )                               );
				passphraseField .setText(((SftpConnection) server).getUser           (     )                               );
				protectCheckBox .setChecked(((SftpConnection) server).hasEncryptedPassword  (     )                               );
				sizeField       .setText(Integer.toString(((SftpConnection) server).getPort         (     )              )  );
			}
		} else {
			sizeField.setText(Integer.toString(22));
		}
		

		// True only when an existing connection's charset was found in the adapter.
		objReady = (index != -1);
		// Host and port watchers are attached after filling, so they do not fire for the initial
		// text; onResume sets the first button state.
		nameField            .addTextChangedListener(new KeyNameWatcher(this, (byte) 0));
		sizeField            .addTextChangedListener(new KeySizeWatcher(this, (byte) 0));
		browseButton         .setOnClickListener(this);
		clearButton          .setOnClickListener(this);

		return createDialog(createDialogView(layer, objReady), contentView);
	}

	@Override public final void onResume() {
		super.onResume();
		enableButtons(null, null);
	}

	@Override public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if (buttonView == passwordToggle) { protectRow.setVisibility((isChecked == false) ? (View.GONE) : (View.VISIBLE)); }
	}

	@Override public final void onClick(View view) {

		String password, confirm, host, keyFile, user, algorithm; int port; SftpConnection sftpConnection; boolean useCryptoKey;

		if ((positiveButton != null) && (view == positiveButton)) {

			// Position 0 maps to a null charset; any other position stores the item text.
			algorithm    = (algorithmSpinner                .getSelectedItemPosition() > 0) ? ((String) algorithmSpinner.getSelectedItem()) : (null);

			host         = nameField                   .getText().toString().trim();
			keyFile      = filePathField                  .getText().toString();
			user         = passphraseField                 .getText().toString();
			password     = passwordField             .getText().toString(); if (password.isEmpty()) { password = null; }
			confirm      = sizeField             .getText().toString();
			
			// port check
			try { port = Integer.parseInt(confirm); } catch (Throwable t) { port = -1; }

			if (host.isEmpty()) {
				confirm = String.format(resources.getString(R.string.failure_n_not_specified), nameLabel.getText());
				Toasts.showToast(view.getContext(), R.string.dialog_bluetooth_hint, confirm, R.drawable.ic_stat_warning);
				return;
			}
			// Here the port is required: -1 from empty or non-numeric text, or any value outside
			// 1..65535 such as 0 or 65536, shows a warning.
			if ((port == -1) || (port <= 0) || (port >= 65536)) {
				confirm = String.format(resources.getString(R.string.failure_nrange_not_specified), sizeLabel.getText());
				Toasts.showToast(view.getContext(), R.string.dialog_bluetooth_hint, confirm, R.drawable.ic_stat_warning);
				return;
			}
			// A user is always required, so the connection is always saved as not anonymous.
			if (user.isEmpty()) {
				confirm = String.format(resources.getString(R.string.failure_n_not_specified), passphraseLabel.getText());
				Toasts.showToast(view.getContext(), R.string.dialog_bluetooth_hint, confirm, R.drawable.ic_stat_warning);
				return;
			}

			// Encryption applies when the box is checked and a password was typed; the key file
			// does not affect this.
			useCryptoKey = ((protectCheckBox.isChecked() == true) && (password != null));
			
			if (useCryptoKey == true) {
				confirm = requestMasterPassword(45602);
				if (confirm == null) {
					return;
				}
			} else {
				confirm  = null;
			}

			// Every field of the object returned by resolveServer is then set from the form; the
			// key path is stored as typed, without trimming.
			sftpConnection = (SftpConnection) resolveServer(new SftpConnection(), host);
			sftpConnection.setFilePath (keyFile);
			sftpConnection.setHost     (host);
			sftpConnection.setPort     (port);
			sftpConnection.setAnonymous(false);
			sftpConnection.setUser     (user);
			sftpConnection.setCharset  (algorithm);
			
			try {
				// null is passed when no password was typed. If setPassword throws, an error toast
				// is shown and nothing is saved.
				sftpConnection.setPassword((password != null) ? (password) : (null), useCryptoKey, confirm);
			} catch (Throwable t) {
				Toasts.showToast(view.getContext(), R.string.dialog_encryption_hint, ThrowableMessages.describe(t), R.drawable.ic_stat_error);
				return;
			}
			
			saveServer(sftpConnection);

		} else if ((neutralButton != null) && (view == neutralButton)) {

			// Tests with the typed host and port text, with -1 as the third argument.
			testConnection(nameField.getText().toString(), sizeField.getText().toString(), -1);
		}

		// These checks stand apart from the button chain above, so browse and clear clicks are
		// handled too. Browse stays disabled until onActivityResult, so it cannot start a second
		// picker. The current path, or null when the field is empty, is passed to the picker.
		if (view == browseButton) {
			browseButton.setEnabled(false);
			startActivityForResult(
				A_AmbientSelectFile.createIntent(
					getActivity(), "|pub|pem|dsa|rsa", (filePathField.length() > 0) ? (filePathField.getText().toString()) : (null)
				), 49971
			);

		}

		// Clearing fires KeyFilePathWatcher, which disables this button and sets the password hint
		// back to required.
		if (view == clearButton) {
			filePathField.setText("");
			filePathField.setSelection(0);
		}
	}
}
