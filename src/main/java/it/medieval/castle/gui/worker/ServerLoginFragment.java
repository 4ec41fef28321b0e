/*
 * Runs the login dialog for a network server. onCreate reads "require_password" from the worker's
 * values, and that flag decides both the layout inflateContent uses and whether OK is labelled and
 * the saved result restored. setData fills in the username, the server icon and name (once) and a
 * state line from the worker's preferences. Tapping OK or pressing Done writes the typed password
 * into the worker's values and notifies its listeners. When onResult sees a password, it disables
 * OK and the field and flips the view.
 */
package it.medieval.castle.gui.worker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import it.medieval.castle.R;
import it.medieval.castle.gui.filename.IconMapper;
import it.medieval.castle.gui.servers.NetServer;
import it.medieval.castle.gui.servers.ServerJson;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.util.UUID;

// ==========================================================================
// Progress dialog fragment class for server login                           
// ==========================================================================

public final class ServerLoginFragment extends BaseFragment
{
    // ======================================================================
    // PRIVATE MEMBERS
    // ======================================================================

    private ViewAnimator       flipper;
    private TextView           usernameView;
    private EditText           passwordEdit;
    private ImageView          serverIcon;
    private TextView           serverNameView;
    private TextView           stateView;

    /**
     * Set in onCreate and read in inflateContent and onActivityCreated, so it must be set before
     * the layout is chosen.
     */
    private boolean            passwordRequired;
    /**
     * Makes the server header a one-shot: the JSON is parsed at most once.
     */
    private boolean            serverLoaded;

    // ======================================================================
    // STATIC BUILDER
    // ======================================================================

    public static final ServerLoginFragment newInstance(UUID worker, Page page, TypedPreferences parms)
    {
        final ServerLoginFragment instance = new ServerLoginFragment();

        final Bundle arguments = createArguments(worker, page, parms);

        instance.setArguments(arguments);

        return instance;
    }

    // ======================================================================
    // UI DIALOG                                                             
    // ======================================================================

    @Override public final Float inflateContent(LayoutInflater inflater, ViewGroup extra, ViewGroup parent, Bundle b)
    {
        // findViewById returns null for ids absent from the chosen layout, which the null checks
        // on passwordEdit and usernameView allow for.
        final View content = inflater.inflate(passwordRequired == true ? R.layout.i_page_passwd : R.layout.i_page_tset, parent, true);

        flipper        = (ViewAnimator)content.findViewById(R.id.psw_flipper);
        usernameView   = (TextView)content.findViewById(R.id.psw_username);
        passwordEdit   = (EditText)content.findViewById(R.id.psw_password);
        serverIcon     = (ImageView)content.findViewById(R.id.psw_logo);
        serverNameView = (TextView)content.findViewById(R.id.psw_info1);
        stateView      = (TextView)content.findViewById(R.id.psw_info2);

        if (passwordEdit != null)
        {
            // Done on the keyboard submits in the same way as OK.
            passwordEdit.setOnEditorActionListener(new PasswordEditorListener(this));
        }

        return getResources().getDimension(R.dimen.dialog_width_server);
    }


    @Override public final void onResult(TypedPreferences parms)
    {
        // Disable button to avoid multiple tries and disable controls
        if (parms.containsKey("password") == true)
        {
            // A "password" key in the result means one has been submitted, so OK stays disabled
            // and a second try is blocked.
            setButtonEnabled(DialogButton.BTN_POSITIVE, false);

            passwordEdit.setEnabled(false);

            // Child 1 of psw_flipper replaces the view at index 0.
            flipper.setDisplayedChild(1);
        }
    }


    @Override protected final void setData(TypedPreferences parms, boolean force)
    {
        super.setData(parms, force);

        // Username
        if (parms.containsKey("username") == true)
        {
            // Null when the chosen layout has no username field.
            if (usernameView != null)
            {
                usernameView.setText(parms.getString("username"));
            }
        }

        // Server info
        if (serverLoaded == false && parms.containsKey("net_server_json") == true)
        {
            try
            {
                // The server arrives as a JSON string; parse errors and icon lookup failures are
                // swallowed by the catch below.
                final NetServer server = ServerJson.fromJson(parms.getString("net_server_json"));

                serverIcon.setImageResource(IconMapper.iconFor(server));
                serverNameView.setText(server.getName());
            }
            catch (Throwable e)
            {
                // Ignore exceptions
            }
            finally
            {
                // Runs in finally, so a bad payload is not parsed again on every update.
                serverLoaded = true;
            }
        }

        // State
        if (parms.containsKey("state") == true)
        {
            // States 0 to 4 map to pgd_state4 through pgd_state8 (for example 2 shows pgd_state6);
            // other values clear the line.
            switch (parms.getInt("state"))
            {
                case 0: stateView.setText(R.string.pgd_state4); break;
                case 1: stateView.setText(R.string.pgd_state5); break;
                case 2: stateView.setText(R.string.pgd_state6); break;
                case 3: stateView.setText(R.string.pgd_state7); break;
                case 4: stateView.setText(R.string.pgd_state8); break;
                default: stateView.setText("");
            }
        }
    }


    // ======================================================================
    // PROGRESS DIALOG                                                       
    // ======================================================================

    @Override public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Info dialog
        showProgress(R.drawable.dialog_icon_web);

        // Set dialog params
        setMessageRes(R.string.pgd_selectsrv);

        // Adjust buttons
        setButtonText(DialogButton.BTN_NEGATIVE, R.string.alert_cancel);

        // Without a password, the OK text is not set and no saved result is restored.
        if (passwordRequired == true)
        {
            setButtonText(DialogButton.BTN_POSITIVE, R.string.alert_ok);

            // Restore any saved state
            restoreTaskResult();
        }
    }


    @Override public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Detect whether a password is required
        final WorkerRegistry task = WorkerRegistry.find(getTaskId());

        // If no worker is found, the flag stays false and the layout without a password is used.
        if (task != null)
        {
            passwordRequired = task.values.getBooleanOrDefault("require_password", false);
        }
    }

    // ======================================================================
    // CALLBACKS
    // ======================================================================

    @Override protected final void onButtonClick(DialogButton button)
    {
        if (button == DialogButton.BTN_POSITIVE)
        {
            // Null with the layout that has no password field, in which case OK does nothing.
            if (passwordEdit != null)
            {
                final WorkerRegistry task = WorkerRegistry.find(getTaskId());

                if (task != null)
                {
                    // The password goes into the worker's shared values, and notifyListeners lets
                    // registered listeners react to it.
                    task.values.put("password", passwordEdit.getText().toString());

                    task.notifyListeners();
                }
            }
        }
        else if (button == DialogButton.BTN_NEGATIVE)
        {
            if (passwordEdit != null)
            {
                // Disabled before validate(), so the field takes no more input.
                passwordEdit.setEnabled(false);
            }

            validate();
        }
    }
}
