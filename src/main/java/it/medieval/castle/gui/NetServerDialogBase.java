package it.medieval.castle.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.servers.AuthServer;
import it.medieval.castle.gui.servers.FtpServer;
import it.medieval.castle.gui.servers.NetServer;
import it.medieval.castle.gui.servers.SambaServer;
import it.medieval.castle.gui.servers.ServerJson;
import it.medieval.castle.gui.servers.ServerRegistry;
import it.medieval.castle.gui.servers.SftpConnection;
import it.medieval.castle.util.MediaUtils;

import java.nio.charset.Charset;
import java.util.SortedMap;
import java.util.UUID;

/**
 * Base for the server editor dialogs. The server arrives as JSON in the arguments. Subclasses
 * build the views, supply the title and icon, and handle the save and test buttons in onClick.
 * Back, an outside touch or the save button never dismiss the dialog by themselves: only
 * saveServer closes it, after the registry accepted the change.
 */
public abstract class NetServerDialogBase extends SafeDialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    /// Resources object
    protected Resources resources;
    /// Server managed by this dialog
    protected NetServer server;
    /// Title row toggle button
    protected ToggleButton passwordToggle;
    /// Password edit box
    protected EditText passwordField;
    /// Neutral button
    protected Button neutralButton;
    /// Positive button
    protected Button positiveButton;
    /// Negative button
    protected Button negativeButton;
    
    /// Is this server new?
    private boolean createNew;
    /// Underlying dialog
    private AlertDialog dialog;
    
    /**
     * Create arguments bundle
     * 
     * @param server
     *            the managed server
     * @param isNew
     *            if the server is a new one
     * @return a {@link Bundle} used as {@link Fragment} argument
     */
    public static final Bundle createArguments(final NetServer server, final boolean isNew)
    {
        // Build bundle data
        final Bundle bundle = new Bundle();
        // With a null server neither key is written, so the editor starts without a server and
        // treats itself as new.
        if (server != null)
            try
            {
                // Serialize server and store it as bundle value
                final String data = ServerJson.toJson(server);
                // Stored only after serialization succeeded, so the flag and the JSON are both
                // present or both missing. A server that fails to serialize yields an empty
                // bundle.
                bundle.putBoolean("CreateNewBool", isNew); //$NON-NLS-1$
                bundle.putString("NetServerJSON", data); //$NON-NLS-1$
            }
            catch(Throwable th)
            {
                // Ignore saving exceptions
            }
        
        // Return bundle
        return bundle;
    }
    
    /**
     * Format a server title from a host name
     * 
     * @param host
     *            host name
     * @return the formatted title
     */
    private static final String serverTitle(final String host)
    {
        // Return readable server title
        return "Server " + host; //$NON-NLS-1$
    }
    
    /**
     * Show a dialog editor for the specified server
     * 
     * @param parent
     *            parent fragment
     * @param server
     *            the server to edit
     */
    public static final void showEditor(final Fragment parent, final NetServer server, final boolean isNew)
    {
        // Show the correct editor for the server type
        if (server != null && parent != null)
            switch(server.getType())
            {
                // SAMBA server
                case NST_SAMBA:
                    // Each server type opens its own editor; any other type shows nothing.
                    final ConnectionDialog connectionEditor = new ConnectionDialog();
                    connectionEditor.setArguments(ConnectionDialog.createArguments((SambaServer)server, isNew));
                    connectionEditor.showWithTarget(parent.getFragmentManager(), parent);
                    break;
                
                // FTP server
                case NST_FTP:
                    FtpServerEditDialog.newInstance((FtpServer)server, isNew).showWithTarget(parent.getFragmentManager(), parent);
                    break;
                
                // SFTP server
                case NST_SFTP:
                    final KeyConnectionDialog connectionKeyEditor = new KeyConnectionDialog();
                    connectionKeyEditor.setArguments(KeyConnectionDialog.createArguments((SftpConnection)server, isNew));
                    connectionKeyEditor.showWithTarget(parent.getFragmentManager(), parent);
                    break;
            }
    }
    
    /**
     * Load and decrypt the password from the server descriptor with the provided password
     * 
     * @param password
     *            the password to use for decryption
     */
    private final void loadPassword(final String password)
    {
        // A null password is passed when the server has no encrypted password. If decryption
        // throws, a toast is shown and the field keeps its text; a null result also leaves it
        // unchanged.
        try
        {
            // Check if the server has authorization
            if (this.server instanceof AuthServer)
            {
                // Decrypt the password
                final String decryptedPassword = ((AuthServer)this.server).decryptPassword(password);
                
                // Provide decrypted password to the password field
                if (decryptedPassword != null)
                    this.passwordField.setText(decryptedPassword);
            }
        }
        catch(Throwable th)
        {
            // Show decryption error
            Toasts.showToast(getActivity(), 2131297150, ThrowableMessages.describe(th), 2130837697);
        }
    }
    
    /**
     * Get the list of available character sets
     * 
     * @return the list of available character sets
     */
    private final String[] getCharsetNames()
    {
        // Get available character sets
        final SortedMap<String, Charset> charsets = Charset.availableCharsets();
        // Slot 0 holds a resource string rather than a charset name, so the array is one longer
        // than the map: 40 charsets give 41 entries. onClick maps position 0 to a null charset.
        // The names follow the sorted key order of the map.
        final String[] charsetNames = new String[charsets.size() + 1];
        charsetNames[0] = this.resources.getString(2131296543);
        int index = 1;
        
        // Get the character set names as strings
        for(String charsetName : charsets.keySet())
            charsetNames[index++] = charsetName;
        
        // Return character set names
        return charsetNames;
    }
    
    /**
     * Return descriptor title resource id
     * 
     * @param isNew
     *            if it's a new server
     * @return descriptor title resource id
     */
    protected abstract int getTitleResId(final boolean isNew);
    
    /**
     * Get the server icon resource id
     * 
     * @param isNew
     *            if it's a new server
     * @return server icon resource id
     */
    protected abstract int getIconResId(final boolean isNew);
    
    /**
     * Create the base dialog for editing features
     * 
     * @param titleRow
     *            the dialog title row
     * @param dialogView
     *            base view to show in the dialog
     * @return the dialog to show
     */
    protected final Dialog createDialog(final ThumbRowHolder titleRow, final View dialogView)
    {
        // Create dialog itself
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), this.getTheme());
        
        // Add dialog buttons
        builder.setPositiveButton(2131296501, null);
        // The buttons get no listener here; onResume attaches this fragment to the save and test
        // buttons once the dialog exists.
        builder.setNegativeButton(2131296504, null);
        builder.setNeutralButton(2131296491, null);
        
        // Setup dialog custom elements
        builder.setCustomTitle(titleRow.getView());
        builder.setView(dialogView);
        
        // Disable back closing feature
        this.setCancelable(false);
        
        // Keep the dialog on screen when touched outside
        this.dialog = builder.create();
        // The dialog is kept so onResume can find its buttons and saveServer can dismiss it. It
        // stays null until this method runs.
        this.dialog.setCanceledOnTouchOutside(false);
        
        // Return the dialog
        return this.dialog;
    }
    
    /**
     * Create a dropdown list of available charsets
     * 
     * @return the adapter for charsets
     */
    protected final ArrayAdapter createCharsetAdapter()
    {
        // Create dropdown list of available character sets
        final ArrayAdapter charsetAdapter = new ArrayAdapter(this.getActivity(), android.R.layout.simple_spinner_item, getCharsetNames());
        charsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        // Return the created adapter for charsets
        return charsetAdapter;
    }
    
    /**
     * Create the dialog thumb row and return the row holder for registration
     * 
     * @param layoutInflater
     *            layout inflater to use
     * @param advancedFeatures
     *            initial state of the title row toggle
     * @return the created thumb row holder
     */
    protected final ThumbRowHolder createDialogView(final LayoutInflater layoutInflater, final boolean advancedFeatures)
    {
        // Inflate dialog view and create title row with icon
        final int titleResId = getTitleResId((this.createNew || this.server == null));
        // A missing server counts as new for the title and the icon as well.
        final int iconResId = getIconResId((this.createNew || this.server == null));
        final ThumbRowHolder titleRow = ThumbRowHolder.createFrom(layoutInflater, titleResId, iconResId, true);
        
        // Initialize title row toggle
        this.passwordToggle = titleRow.getToggle();
        // The listener is not attached yet, so setChecked triggers nothing and the state is
        // applied by the explicit call below. That call reaches the subclass onCheckedChanged, so
        // its views must already be found.
        this.passwordToggle.setChecked(advancedFeatures);
        
        // Apply the initial state manually
        onCheckedChanged(this.passwordToggle, advancedFeatures);
        
        // Listen for further toggle changes
        this.passwordToggle.setOnCheckedChangeListener(this);
        
        // Return the title row
        return titleRow;
    }
    
    /**
     * Resolve the server instance returned by the base dialog
     * 
     * @param server
     *            server instance built by the caller (may be null)
     * @param host
     *            host name
     * @return the resolved server instance
     */
    protected final NetServer resolveServer(NetServer server, final String host)
    {
        // Prefer the current server when editing an existing one
        if (!this.createNew && this.server != null)
            server = this.server;
        
        // Check if the server is not the same as the current one
        if (this.server != server)
            if (this.server != null)
                // Keep the former name
                server.setName(this.server.getName());
            else
                // Set a new name
                server.setName(serverTitle(host));
        else
        // Within the same object, check if the name references the server
        if (server != null && MediaUtils.safeEquals(server.getName(), serverTitle(server.getHost())))
            server.setName(serverTitle(host));
        
        // Return the resolved server
        return server;
    }
    
    /**
     * Ask the user for master password
     * 
     * @param requestCode
     *            requestCode to use for starting the activity
     * @return the password to use or null if it has been requested to the user
     */
    protected final String requestMasterPassword(final int requestCode)
    {
        // Get the master password if it's already available
        String authPassword = A_MasterPassword.notifyBindFailed();
        
        // Use a password passed through the positive button tag
        if (this.positiveButton != null)
        {
            // Take the password and clear it, next time it's required, the master password should be asked to the user interface
            if (authPassword == null)
                authPassword = (String)this.positiveButton.getTag();
            this.positiveButton.setTag(null);
        }
        
        // If master password was not immediately available
        if (authPassword == null)
        {
            // Create the intent for asking the master password
            final Intent authIntent = new Intent(this.getActivity(), A_MasterPassword.class);
            // The caller gets null and must stop. The result returns through onActivityResult; for
            // the save request it is fed back through the positive button tag.
            startActivityForResult(authIntent, requestCode);
        }
        
        // Return the resolved password (may be null)
        return authPassword;
    }
    
    /**
     * Save the server back to the server registry
     * 
     * @param newServer
     *            the new server
     */
    protected final void saveServer(final NetServer newServer)
    {
        // Check if we have to create it
        if (newServer != null)
        {
            // Check if the server has been recreated
            if (this.server != newServer)
            {
                // Create the server within the registry
                if (!ServerRegistry.getInstance().addServer(newServer))
                    // Fail to create a server duplicate
                    Toasts.showToast(getActivity(), 2131297146, 2131297147, 2130837697);
                else if (this.dialog != null)
                    // Close the dialog
                    this.dialog.dismiss();
            }
            
            // Check if the current server has to be updated within the registry
            if (this.server == newServer)
            {
                // Replace the server within the registry
                final UUID prevUuid = newServer.getUuid();
                // An object other than the current server is added as a new entry; the current
                // object itself is replaced. The UUID is read before the registry call and passed
                // to the target next to the returned one. A null return means nothing was
                // replaced, and the dialog stays open, as it does when adding fails.
                final UUID oldUuid = ServerRegistry.getInstance().replaceServer(newServer);
                
                // Check if the server was replaced and notify it to the target fragment
                if (oldUuid == null)
                    // Fail to save changes
                    Toasts.showToast(getActivity(), 2131297148, 2131297149, 2130837697);
                else
                {
                    // Close the dialog
                    if (this.dialog != null)
                        this.dialog.dismiss();
                    
                    // Notify the target fragment of the update
                    final Fragment target = getTargetFragment();
                    // Only a NetworkListFragment target is told of the update; any other or
                    // missing target gets no notice.
                    if (target instanceof NetworkListFragment)
                        ((NetworkListFragment)target).showUpdateDialog(newServer, prevUuid, oldUuid);
                }
            }
        }
    }
    
    /**
     * Test the connection using provided host and port
     * 
     * @param host
     *            host name
     * @param port
     *            port
     * @param defaultPort
     *            default port
     */
    protected final void testConnection(final String host, final String port, final int defaultPort)
    {
        // Check if I/O values are valid
        if (host != null && port != null)
        {
            // Trim host
            final String trimmedHost = host.trim();
            
            // Get the port
            int portNumber = defaultPort;
            // A port that does not parse, including an empty one, falls back to defaultPort; the
            // FTP editor passes -1 here. The host is trimmed, the port only for parsing.
            try
            {
                portNumber = Integer.parseInt(port.trim());
            }
            catch(Throwable th)
            {
                // Use default port
            }
            
            // Show the connection check dialog
            ConnectionCheckDialog.show2(getActivity(), trimmedHost, portNumber);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onActivityCreated(final Bundle savedState)
    {
        // Be sure to call the super class
        super.onActivityCreated(savedState);
        
        // If it's a fresh start and asking for master password is required
        if (savedState == null && this.server instanceof AuthServer)
            if (((AuthServer)this.server).hasEncryptedPassword())
            {
                // Query the master password
                final String password = requestMasterPassword(41233);
                
                // Decrypt the password if it's available
                if (password != null)
                    loadPassword(password);
            }
            else
                // Load a non encrypted password
                loadPassword(null);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Be sure to call the super class
        super.onActivityResult(requestCode, resultCode, data);
        
        // If the result completed successfully
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("ret_string")) //$NON-NLS-1$
            // Check if we're in password decryption
            if (requestCode == 41233)
            {
                // Load the password
                final String password = data.getStringExtra("ret_string"); //$NON-NLS-1$
                // Other request codes, a non-OK result or a missing string extra are ignored. A
                // cancelled save therefore stores nothing and leaves the dialog open.
                loadPassword(password);
            }
            else
            // Check if we're in save
            if (requestCode == 45602)
            {
                // Pass the password through the button tag and retry saving
                this.positiveButton.setTag(data.getStringExtra("ret_string")); //$NON-NLS-1$
                // The click handler runs again from the start. requestMasterPassword takes this
                // tag when no master password is otherwise available and clears it, so the tag
                // serves a single attempt.
                onClick(this.positiveButton);
            }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        // Be sure to call the super class
        super.onCreate(savedInstanceState);
        
        // Initialize resources
        this.resources = getActivity().getResources();
        
        // Check if the arguments are provided
        final Bundle arguments = getArguments();
        // Without arguments, as from newEmptyInstance, this throws and is swallowed. The server
        // stays null and createNew false, so the dialog acts as a new-server editor.
        try
        {
            // Extract the server from bundle state
            this.server = ServerJson.fromJson(arguments.getString("NetServerJSON")); //$NON-NLS-1$
            // Read after the server, so a parse failure also leaves createNew false.
            this.createNew = arguments.getBoolean("CreateNewBool", false); //$NON-NLS-1$
        }
        catch(Throwable th)
        {
            // Ignore parsing errors
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        // Perform default resuming
        super.onResume();
        
        // Retrieve dialog buttons if anything is available
        if (this.dialog != null)
        {
            // Find neutral button
            if (this.neutralButton == null)
            {
                // The buttons exist only once the dialog is shown, hence the lookup here rather
                // than in createDialog. Setting the listener on the button view replaces the
                // dialog's own handler, which would dismiss it on every click.
                this.neutralButton = (Button)this.dialog.findViewById(android.R.id.button3);
                
                // Bind the button to our click handler
                if (this.neutralButton != null)
                    this.neutralButton.setOnClickListener(this);
            }
            
            // Find positive  button
            if (this.positiveButton == null)
            {
                // The same applies to save, so failed validation or a pending master password
                // request leaves the dialog open. The negative button keeps the dialog's own
                // handler and closes it. Each lookup runs once, and later resumes reuse the
                // references.
                this.positiveButton = (Button)this.dialog.findViewById(android.R.id.button1);
                
                // Bind the button to our click handler
                if (this.positiveButton != null)
                    this.positiveButton.setOnClickListener(this);
            }
            
            // Find negative button
            if (this.negativeButton == null)
                this.negativeButton = (Button)this.dialog.findViewById(android.R.id.button2);
        }
    }
}
