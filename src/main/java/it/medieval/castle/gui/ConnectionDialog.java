/*
 * Dialog for adding or editing a SambaServer, built on NetServerDialogBase, which supplies server,
 * resources, the buttons, passwordField, passwordToggle and the save and test helpers.
 * onCreateDialog inflates the form and fills it from an existing server only when there is no
 * saved state. NameTextWatcher drives button enabling from the host text. PassphraseTextWatcher
 * enables the domain, password and encryption controls only while the user text is non-empty.
 * onClick checks host and port, may ask for a master password, copies the form into the
 * SambaServer from resolveServer and passes it to saveServer; the neutral button runs
 * testConnection instead.
 */
package it.medieval.castle.gui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.servers.SambaServer;

final public class ConnectionDialog extends NetServerDialogBase {

	private TextView   nameLabel                               ;
	/**
	 * Holds the host; it is filled from getHost and watched by NameTextWatcher.
	 */
	private EditText   nameField                               ;
	private TextView   hostLabel                               ;
	/**
	 * Holds the domain text: it is filled from getDomain and read as the domain in onClick.
	 */
	private EditText   hostField                               ;
	private TextView   extraLabel                              ;
	/**
	 * Holds the user name; empty text saves the server as anonymous.
	 */
	private EditText   passphraseField                         ;
	private TextView   passphraseLabel                         ;
	private CheckBox   encryptCheckBox                         ;
	private TextView   portLabel                               ;
	/**
	 * Optional port; it is left empty when the server uses the default port.
	 */
	private EditText   portField                               ;
	private View       nameRow                                 ;
	private View       encryptRow                              ;
	private View       portRow                                 ;
	private View       passphraseRow                           ;
	private View       encryptDetailsRow                       ;

	/* ctor */           public ConnectionDialog() {}
	public static final ConnectionDialog getCharsetNames ( ) { return new ConnectionDialog(); }

	/**
	 * Called with the user text. When it is empty, the domain field and label, the password field
	 * and the encryption box are disabled and their hints cleared. This matches onClick, which
	 * drops the password when there is no user.
	 */
	final void updateControls(CharSequence s) {

		boolean nonEmpty;

		// null counts as empty.
		nonEmpty = (s != null) ? (s.toString().isEmpty() == false) : (false);

		if (nonEmpty == false) {
			hostField    .setHint(null);
			passwordField.setHint(null);
		} else {
			hostField    .setHint(R.string.prompt_use_user_and_password);
			passwordField.setHint(R.string.prompt_password);
		}

		hostLabel        .setEnabled (nonEmpty);
		hostField        .setEnabled (nonEmpty);
		passphraseLabel  .setEnabled (nonEmpty);
		encryptCheckBox  .setEnabled (nonEmpty);
		passwordField    .setEnabled (nonEmpty);
	}

	/**
	 * Negative and positive buttons are always enabled; the neutral test button is enabled only
	 * while the host text is non-empty. A null argument falls back to the current host field text,
	 * as onResume does. Buttons can be null before the dialog is shown.
	 */
	final void enableButtons(CharSequence s) {

		Button button;

		s = (s != null) ? (s) : (nameField.getText());
		
		if ((button = negativeButton) != null) { button.setEnabled(true); }
		if ((button = positiveButton) != null) { button.setEnabled(true); }
		if ((button = neutralButton ) != null) { button.setEnabled((s != null) && (s.length() > 0)); }
	}

	@Override protected final int getTitleResId (boolean isNew) { return isNew ? R.string.menu_add_samba : R.string.menu_edit_samba; }
	@Override protected final int getIconResId  (boolean isNew) { return isNew ? (R.drawable.ic_action_add) : (R.drawable.ic_action_edit); }

	@Override public final Dialog onCreateDialog(Bundle state) {

		LayoutInflater layoutInflater; View contentView; String domain; boolean objReady;

		layoutInflater           = LayoutInflater.from (getActivity());
		contentView              = layoutInflater    .inflate (R.layout.servers_server, null);

		nameLabel                = (TextView)        (contentView.findViewById(R.id.servers_server_namelabel    ));
		nameField                = (EditText)        (contentView.findViewById(R.id.servers_server_nametext     ));
		hostLabel                = (TextView)        (contentView.findViewById(R.id.servers_server_hostlabel    ));
		hostField                = (EditText)        (contentView.findViewById(R.id.servers_server_hosttext     ));
		extraLabel               = (TextView)        (contentView.findViewById(R.id.servers_server_extralabel   ));
		passphraseField          = (EditText)        (contentView.findViewById(R.id.servers_server_passphrase   ));
		passphraseLabel          = (TextView)        (contentView.findViewById(R.id.servers_server_passlabel    ));
		encryptCheckBox          = (CheckBox)        (contentView.findViewById(R.id.servers_server_encrypt      ));
		passwordField            = (EditText)        (contentView.findViewById(R.id.servers_server_password     ));
		portLabel                = (TextView)        (contentView.findViewById(R.id.servers_server_portlabel    ));
		portField                = (EditText)        (contentView.findViewById(R.id.servers_server_porttext     ));
		nameRow                  = (View)            (contentView.findViewById(R.id.servers_server_nameview     ));
		encryptRow               = (View)            (contentView.findViewById(R.id.servers_server_encryptview  ));
		portRow                  = (View)            (contentView.findViewById(R.id.servers_server_portview     ));
		passphraseRow            = (View)            (contentView.findViewById(R.id.servers_server_passview     ));
		encryptDetailsRow        = (View)            (contentView.findViewById(R.id.servers_server_detailsview  ));

		objReady                 = (server != null);
		domain                   = (objReady) ? (((SambaServer) server).getDomain()) : (null);

		// Filling only when state is null keeps the text the framework restores after recreation;
		// a default port leaves the port field empty.
		if ((objReady == true) && (state == null)) {
			hostField       .setText    (        ((SambaServer) server).getDomain         (     )     );
			nameField       .setText    (        ((SambaServer) server).getHost           (     )     );
			passphraseField .setText    (        ((SambaServer) server).getUser           (     )     );
			encryptCheckBox .setChecked (        ((SambaServer) server).hasEncryptedPassword  (     )     );
			if (((SambaServer) server).isDefaultPort() == false) {
				portField .setText    (Integer .toString(((SambaServer) server).getPort()     )           );
			}
		}

		// Sets the initial enabled state from the user text before the watchers are attached.
		updateControls(passphraseField.getText());
		// True only for an existing server that has a domain or a non-default port; the value goes
		// to createDialogView.
		objReady = (objReady) && ((domain != null) || (((SambaServer) server).isDefaultPort() == false));
		nameField       .addTextChangedListener(new NameTextWatcher(this, (byte) 0));
		passphraseField .addTextChangedListener(new PassphraseTextWatcher(this, (byte) 0));

		return createDialog(createDialogView(layoutInflater, objReady), contentView);
	}

	@Override public final void onResume() {
		super.onResume();
		// The buttons exist only once the dialog is shown, so their state is set here from the
		// current host text.
		enableButtons(null);
	}

	@Override public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		int newValue;

		// The encryption rows are visible only while the password toggle is checked.
		if (buttonView == passwordToggle) {
			newValue = (isChecked == false) ? (View.GONE) : (View.VISIBLE);
			encryptRow    .setVisibility(newValue);
			encryptDetailsRow .setVisibility(newValue);
		}
	}

	@Override public final void onClick(View view) {

		String password, confirm, host, domain, user; int port; SambaServer sambaServer; boolean useCryptoKey;

		if ((positiveButton != null) && (view == positiveButton)) {

			host        = nameField                .getText().toString().trim();
			domain      = hostField                .getText().toString().trim();
			user        = passphraseField          .getText().toString(); if (user.isEmpty()) { user = null; }
			password    = passwordField            .getText().toString(); if (password.isEmpty()) { password = null; }
			confirm     = portField                .getText().toString();
			
			// Encryption applies only when the box is checked and both a user and a password are
			// given.
			useCryptoKey = ((encryptCheckBox.isChecked() == true) && (user != null) && (password != null));
			
			// port check
			try { port = Integer.parseInt(confirm); } catch (Throwable t) {  port = -1; }

			if (host.isEmpty()) {
				confirm = String.format(resources.getString(R.string.failure_n_not_specified), nameLabel.getText());
				Toasts.showToast(view.getContext(), R.string.dialog_bluetooth_hint, confirm, R.drawable.ic_stat_warning);
				return;
			}

			// Empty or non-numeric port text parses to -1 and means the default port. Any other
			// value must lie in 1..65535, e.g. 0 or 70000 is rejected with a warning toast.
			if ((port != -1) && ((port <= 0) || (port >= 65536))) {
				confirm = String.format(resources.getString(R.string.failure_nrange_not_specified), portLabel.getText());
				Toasts.showToast(view.getContext(), R.string.dialog_bluetooth_hint, confirm, R.drawable.ic_stat_warning);
				return;
			}

			if (useCryptoKey == true) {
				// A null result means no master password was obtained, so nothing is saved.
				confirm = requestMasterPassword(45602);
				if (confirm == null) {
					return;
				}
			} else {
				confirm = null;
			}

			// Every field of the object returned by resolveServer is then set from the form.
			sambaServer = (SambaServer) resolveServer(new SambaServer(), host);
			sambaServer.setHost     (host);
			sambaServer.setAnonymous(user == null);
			sambaServer.setDomain   ((domain.isEmpty() == false) ? (domain) : (null));
			sambaServer.setUser     ((user != null) ? (user) : (null));
			sambaServer.setPort     ((port != -1) ? (port) : (SambaServer.getDefaultPort()));
			
			try {
				// A password is kept only together with a user. If setPassword throws, an error
				// toast is shown and nothing is saved.
				sambaServer.setPassword(((user == null) || (password == null)) ? (null) : (password), useCryptoKey, confirm);
			} catch (Throwable t) {
				Toasts.showToast(view.getContext(), R.string.dialog_encryption_hint, ThrowableMessages.describe(t), R.drawable.ic_stat_error);
				return;
			}
			
			saveServer(sambaServer);

		} else if ((neutralButton != null) && (view == neutralButton)) {

			// Tests with the typed host and port text, with the Samba default port as the third
			// argument.
			testConnection(nameField.getText().toString(), portField.getText().toString(), SambaServer.getDefaultPort());
		}
	}
}
