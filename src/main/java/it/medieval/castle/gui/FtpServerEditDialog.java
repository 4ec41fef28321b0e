package it.medieval.castle.gui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.servers.FtpMode;
import it.medieval.castle.gui.servers.FtpServer;
import it.medieval.castle.gui.servers.FtpSslVersion;

/**
 * Editor for FTP servers. anonymousCheck holds the passive-mode flag and is shown only while the
 * title toggle is on. portEdited tells whether a protocol change may swap the port between 21 and
 * 990.
 */
public final class FtpServerEditDialog extends NetServerDialogBase implements AdapterView.OnItemSelectedListener
{
    /// Host row holder
    private TextView hostLabel;
    private EditText hostField;
    private TextView portLabel;
    private EditText portField;
    /// Password row
    private TextView passwordLabel;
    private CheckBox passwordCheck;
    /// Extended row
    private View timeoutRow;
    /// Charset row
    private TextView charsetLabel;
    private Spinner charsetSpinner;
    private View charsetRow;
    /// Protocol row
    private TextView protocolLabel;
    /**
     * Package visible because PortTextWatcher reads its selected position.
     */
    Spinner protocolSpinner;
    /// FTPS version row
    private TextView optionsLabel;
    private Spinner versionSpinner;
    private View optionsRow;
    /// Extended rows
    private View modeRow;
    private View sambaRow;
    /// User row and extended check row
    private TextView userLabel;
    private EditText userField;
    private CheckBox anonymousCheck;
    private View anonymousRow;
    
    /// Was port value edited or updated?
    boolean portEdited;
    
    public static final FtpServerEditDialog newInstance(final FtpServer server, final boolean isNew)
    {
        // Create the dialog and assign arguments
        final FtpServerEditDialog dialog = new FtpServerEditDialog();
        dialog.setArguments(createArguments(server, isNew));
        
        // Return the dialog
        return dialog;
    }
    
    /**
     * Create the dialog without arguments
     * 
     * @return the created dialog
     */
    public static final FtpServerEditDialog newEmptyInstance()
    {
        // Without arguments no server is loaded, so the dialog edits a new server with port 21.
        return new FtpServerEditDialog();
    }
    
    /**
     * Change the password enabling state
     * 
     * @param userName
     *            current user name (may be null)
     */
    final void updatePasswordState(final CharSequence userName)
    {
        // If the user name is not available
        final boolean anonymous = (userName == null || userName.toString().isEmpty());
        
        // Update the password hint
        if (anonymous)
            this.passwordField.setHint(null);
        else
            this.passwordField.setHint(2131296540);
        
        // Enable or disable controls
        this.passwordLabel.setEnabled(!anonymous);
        // An empty user name means anonymous, and onClick then drops the password, so these inputs
        // are disabled.
        this.passwordCheck.setEnabled(!anonymous);
        this.passwordField.setEnabled(!anonymous);
    }
    
    /**
     * Update the test and save buttons
     * 
     * @param host
     *            host name or null to get current value
     * @param port
     *            port field or null to get current value
     */
    final void updateSaveButtons(final CharSequence host, final CharSequence port)
    {
        // Get host if it's not available
        final CharSequence expectedHost = (host == null ? this.hostField.getText() : host);
        
        // Get port if it's not available
        final CharSequence expectedPort = (port == null ? this.portField.getText() : port);
        
        // Enable or disable buttons
        if (this.negativeButton != null)
            this.negativeButton.setEnabled(true);
        // The buttons are null until onResume finds them, while the watchers can call this
        // earlier. Save is always enabled because onClick validates the input and reports problems
        // by toast.
        if (this.positiveButton != null)
            this.positiveButton.setEnabled(true);
        // Test needs both host and port non-empty; a host with an empty port keeps it disabled.
        if (this.neutralButton != null)
            this.neutralButton.setEnabled(expectedHost != null && expectedPort != null && expectedHost.length() > 0 && expectedPort.length() > 0);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final int getTitleResId(final boolean isNew)
    {
        // Return the correct descriptor title
        return (isNew ? 2131296929 : 2131296930);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final int getIconResId(final boolean isNew)
    {
        // Return the correct server icon
        return (isNew ? 2130837827 : 2130837828);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
    {
        // First reached from createDialogView before the listener exists, so anonymousCheck and
        // anonymousRow must be found before that call.
        if (buttonView == this.passwordToggle)
        {
            // Set the optimal visibility
            final int visible = isChecked ? View.VISIBLE : View.GONE;
            
            // Show or hide the extended controls
            this.anonymousCheck.setVisibility(visible);
            this.anonymousRow.setVisibility(visible);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onClick(final View view)
    {
        // Save button
        if (this.positiveButton != null && view == this.positiveButton)
        {
            // Get information from views
            final String charsetName = (this.charsetSpinner.getSelectedItemPosition() > 0 ? (String)this.charsetSpinner.getSelectedItem() : null);
            // Only the host is trimmed. Spaces in user, password and port are kept, so a port of "
            // 21" fails to parse.
            final String hostName = this.hostField.getText().toString().trim();
            final String userName = this.userField.getText().toString();
            final String password = this.passwordField.getText().toString();
            final String portName = this.portField.getText().toString();
            final boolean passive = this.anonymousCheck.isChecked();
            
            // Only an empty user name is anonymous; one made of spaces is not.
            final boolean anonymous = userName.isEmpty();
            
            // Parse the port number
            int portNumber = -1;
            try
            {
                // A port that does not parse stays -1. The accepted range is 1 to 65535: "21"
                // passes, while "0", "65536" or "abc" show a toast.
                portNumber = Integer.parseInt(portName);
            }
            catch(Throwable th)
            {
                // Do nothing on parse exceptions
            }
            
            // Check the parameters
            if (hostName.isEmpty())
            {
                final String msg = String.format(this.resources.getString(2131297144), this.hostLabel.getText());
                Toasts.showToast(view.getContext(), 2131297143, msg, 2130837749);
            }
            else if (portNumber == -1 || portNumber <= 0 || portNumber >= 65536)
            {
                final String msg = String.format(this.resources.getString(2131297145), this.portLabel.getText());
                Toasts.showToast(view.getContext(), 2131297143, msg, 2130837749);
            }
            else
            {
                // Encryption applies only when the check is on and both user name and password are
                // non-empty.
                final boolean encrypt = this.passwordCheck.isChecked() && !anonymous && !password.isEmpty();
                
                // Request master password if it has to be saved
                String authPassword = null;
                // A null result means the master password screen was started and nothing is saved
                // now. onActivityResult clicks save again, and every value is read from the views
                // anew.
                if (encrypt)
                    authPassword = requestMasterPassword(45602);
                
                // Check if the master password is needed but not provided
                if (!encrypt || authPassword != null)
                {
                    // Build the current server according to the current UI
                    FtpServer ftpServer = (FtpServer)resolveServer(new FtpServer(), hostName);
                    // resolveServer has already compared the name with the old host, so the host
                    // may be overwritten only after it. For example, "Server a.lan" on host a.lan
                    // becomes "Server b.lan" when the host changes to b.lan, while a custom name
                    // is kept.
                    ftpServer.setHost(hostName);
                    ftpServer.setPort(portNumber);
                    ftpServer.setAnonymous(anonymous);
                    ftpServer.setPassive(passive);
                    ftpServer.setCharset(charsetName);
                    ftpServer.setUser(anonymous ? null : userName);
                    // Spinner positions map through ofIndex, so the list order must match those
                    // indexes; onCreateDialog selects by ordinal in the other direction.
                    ftpServer.setMode(FtpMode.ofIndex(this.protocolSpinner.getSelectedItemPosition()));
                    ftpServer.setProtocol(FtpSslVersion.ofIndex(this.versionSpinner.getSelectedItemPosition()));
                    
                    // Encrypt the password in memory or clear the current one if it's not available
                    try
                    {
                        // If this throws, the toast is shown and nothing is saved; the dialog
                        // stays open.
                        ftpServer.setPassword((anonymous || password.isEmpty() ? null : password), encrypt, authPassword);
                    }
                    catch(Throwable th)
                    {
                        // Show the encryption error
                        Toasts.showToast(view.getContext(), 2131297150, ThrowableMessages.describe(th), 2130837697);
                        
                        // Fail current operation
                        return;
                    }
                    
                    // Save the server and notify the registry editor
                    saveServer(ftpServer);
                }
            }
        }
        else if (this.neutralButton != null && view == this.neutralButton)
        {
            // Perform connection test if we have all data we need
            final String host = this.hostField.getText().toString();
            final String port = this.portField.getText().toString();
            // -1 as the default means a port that does not parse reaches the connection check as
            // -1.
            testConnection(host, port, -1);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // Inflate dialog view and create title row with icon
        final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        final View dialogView = layoutInflater.inflate(2130903090, null);
        
        // Detect host row
        this.hostLabel = (TextView)dialogView.findViewById(R.id.floating_network_host_dialog_label);
        this.hostField = (EditText)dialogView.findViewById(R.id.floating_network_host_dialog_text);
        this.portLabel = (TextView)dialogView.findViewById(R.id.floating_network_port_dialog_label);
        this.portField = (EditText)dialogView.findViewById(R.id.floating_network_port_dialog_text);
        
        // Detect protocol row
        this.protocolLabel = (TextView)dialogView.findViewById(R.id.floating_network_protocol_dialog_label);
        this.protocolSpinner = (Spinner)dialogView.findViewById(R.id.floating_network_protocol_dialog_dropdown_list);
        
        // Detect options row
        this.optionsRow = (View)dialogView.findViewById(R.id.floating_network_options_dialog_row);
        this.optionsLabel = (TextView)dialogView.findViewById(R.id.floating_network_options_dialog_label);
        this.versionSpinner = (Spinner)dialogView.findViewById(R.id.floating_network_options_dialog_dropdown_list);
        
        // Detect user name row
        this.userLabel = (TextView)dialogView.findViewById(R.id.floating_network_user_dialog_label);
        this.userField = (EditText)dialogView.findViewById(R.id.floating_network_user_dialog_text);
        
        // Detect password row
        this.passwordLabel = (TextView)dialogView.findViewById(R.id.floating_network_password_dialog_label);
        this.passwordCheck = (CheckBox)dialogView.findViewById(R.id.floating_network_password_dialog_check);
        this.passwordField = (EditText)dialogView.findViewById(R.id.floating_network_password_dialog_text);
        
        // Detect extended check
        this.anonymousCheck = (CheckBox)dialogView.findViewById(R.id.floating_network_anonymous_dialog_check);
        
        // Detect charset row
        this.charsetLabel = (TextView)dialogView.findViewById(R.id.floating_network_charset_dialog_label);
        this.charsetSpinner = (Spinner)dialogView.findViewById(R.id.floating_network_charset_dialog_dropdown_list);
        
        // Retrieve all extended rows
        this.charsetRow = dialogView.findViewById(R.id.floating_network_charset_dialog_row);
        this.timeoutRow = dialogView.findViewById(R.id.floating_network_timeout_dialog_row);
        this.modeRow = dialogView.findViewById(R.id.floating_network_mode_dialog_row);
        this.sambaRow = dialogView.findViewById(R.id.floating_network_samba_domain_row);
        this.anonymousRow = dialogView.findViewById(R.id.floating_network_anonymous_dialog_row);
        
        // Initialize and setup charset adapter
        final ArrayAdapter charsetAdapter = createCharsetAdapter();
        this.charsetSpinner.setAdapter(charsetAdapter);
        
        // Assume simple mode for empty servers
        boolean advanced = false;
        
        // Read current values back
        if (this.server != null)
        {
            // Select the saved charset; use advanced mode if a charset is set or passive mode is off
            final int charsetIndex = charsetAdapter.getPosition(((FtpServer)this.server).getCharset());
            if (charsetIndex != -1)
                this.charsetSpinner.setSelection(charsetIndex, false);
            // The title toggle starts on when a charset is saved or passive mode is off, so the
            // passive check is visible whenever passive mode is off. A null or unknown charset
            // gives -1 and keeps the entry at position 0.
            advanced = (charsetIndex != -1 || !((FtpServer)this.server).isPassive());
            
            // Skip updating fields if not in a clean startup environment
            if (savedInstanceState == null)
            {
                // Update host and user
                this.hostField.setText(((FtpServer)this.server).getHost());
                this.userField.setText(((FtpServer)this.server).getUser());
                
                // Synchronize password enabled state
                this.passwordCheck.setChecked(((FtpServer)this.server).hasEncryptedPassword());
                
                // Update port and passive flag
                this.portField.setText(Integer.toString(((FtpServer)this.server).getPort()));
                this.anonymousCheck.setChecked(((FtpServer)this.server).isPassive());
                
                // Update protocol list and options
                this.protocolSpinner.setSelection(((FtpServer)this.server).getModeOrdinal(), false);
                // Positions come from the ordinals, matching the ofIndex mapping used on save.
                this.versionSpinner.setSelection(((FtpServer)this.server).getProtocolOrdinal(), false);
                
                // Make the options row visible if the mode is not plain FTP
                if (((FtpServer)this.server).getMode() != FtpMode.FTP)
                    this.optionsRow.setVisibility(View.VISIBLE);
            }
        }
        
        // Update password state
        updatePasswordState(this.userField.getText());
        
        // Initialize port value (keep the server port if one was loaded) and port edited flag
        final String defaultPort = (this.server != null ? this.portField.getText().toString() : Integer.toString(21));
        // On a fresh start the field already holds the loaded port, or 21 without a server; after
        // recreation the saved text wins. This runs before the watchers are attached, so it
        // neither marks the port edited nor updates buttons.
        this.portField.setText(savedInstanceState != null ? savedInstanceState.getString("state_port_value", defaultPort) : defaultPort); //$NON-NLS-1$
        // Restored with the text, so a port typed before recreation is still kept out of the
        // 21/990 swap.
        this.portEdited = (savedInstanceState != null ? savedInstanceState.getBoolean("state_port_flag", false) : false); //$NON-NLS-1$
        
        // Hook handlers
        this.protocolSpinner.setOnItemSelectedListener(this);
        // Attached after every setText above, so filling the fields does not count as user input.
        this.hostField.addTextChangedListener(new HostTextWatcher(this));
        this.userField.addTextChangedListener(new UserTextWatcher(this));
        this.portField.addTextChangedListener(new PortTextWatcher(this));
        
        // Return the created dialog
        return createDialog(createDialogView(layoutInflater, advanced), dialogView);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onItemSelected(final AdapterView parent, final View view, final int position, final long id)
    {
        // Show the options row for any protocol but the first one
        if (position > 0)
        {
            // Select the matching version
            switch(position)
            {
                // Positions 1 and 2 select the first version and 3 the second. Position 0 hides
                // the row with INVISIBLE, which keeps its space.
                case 1:
                case 2:
                    this.versionSpinner.setSelection(0);
                    break;
                
                case 3:
                    this.versionSpinner.setSelection(1);
                    break;
            }
            
            // Enable the options row
            this.optionsRow.setVisibility(View.VISIBLE);
        }
        else
        {
            // Hide the options row
            this.optionsRow.setVisibility(View.INVISIBLE);
        }
        
        // Now update the port number
        if (!this.portEdited)
        {
            // Get the current port number
            int portNumber = -1;
            try
            {
                portNumber = Integer.parseInt(this.portField.getText().toString());
            }
            catch(Throwable th)
            {
                // Keep parse exceptions as invalid ports
            }
            
            // Switch between the default ports 21 and 990
            if (position == 1)
            {
                // Only the default ports are swapped. Choosing position 1 turns 21 into 990, and
                // choosing any other position turns 990 back into 21; a port such as 2121 is left
                // alone. The setText fires PortTextWatcher, which sees the new default and keeps
                // portEdited false.
                if (portNumber == 21)
                    this.portField.setText(Integer.toString(990));
            }
            else if (portNumber == 990)
                this.portField.setText(Integer.toString(21));
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onNothingSelected(final AdapterView parent)
    {
        // Ignore
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onResume()
    {
        // Perform default resuming
        super.onResume();
        
        // Update buttons to reflect real status
        updateSaveButtons(null, null);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onSaveInstanceState(final Bundle outState)
    {
        // Save port value
        outState.putString("state_port_value", this.portField.getText().toString()); //$NON-NLS-1$
        // Read back in onCreateDialog, where this text overrides the loaded server port.
        outState.putBoolean("state_port_flag", this.portEdited); //$NON-NLS-1$
        
        // Perform default state saving
        super.onSaveInstanceState(outState);
    }
}
