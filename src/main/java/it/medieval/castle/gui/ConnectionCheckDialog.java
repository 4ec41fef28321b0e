/*
 * Shows a non-cancelable progress dialog while a background loader tries to reach a host and port,
 * then replaces the dialog with a toast. show2 packs the target into fragment arguments, and
 * onCreate starts the loader with those arguments. onLoadFinished dismisses the dialog and reports
 * either the error description or a success message.
 */
package it.medieval.castle.gui;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Loader;
import android.os.Bundle;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;

/**
 * Dialog to check connection to a host and port.
 */

public final class ConnectionCheckDialog 
	extends SafeDialogFragment implements LoaderManager.LoaderCallbacks
{
/*- Public statc methods. --------------------------------------------------*/
	
	/**
	 * Show UI dialog from given activity.
	 * 
	 * @param context Activity calling.
	 * @param hostname Hostname of server.
	 * @param port Port of server.
	 */
	
	public static final void show2(final Activity context, final String hostname, final int port)
	{
		final Bundle args = new Bundle();
		
		args.putString("host", hostname);
		args.putInt("port", port);
		
		final ConnectionCheckDialog dialog = new ConnectionCheckDialog();
		dialog.setArguments(args);
		// Not cancelable, so the dialog stays up until the loader delivers a result.
		dialog.setCancelable(false);
		dialog.showDialog(context.getFragmentManager());
	}
	
/*- Public methods. --------------------------------------------------------*/

	@Override
	public final void onCreate(final Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Reusing loader id 0 lets a running or finished test be reattached instead of started
		// again.
		this.getLoaderManager().initLoader(0, this.getArguments(), this);
	}

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) 
	{
		final ProgressDialog dialog = new ProgressDialog(this.getActivity());
		dialog.setMessage(this.getResources().getString(R.string.string_dialog_connection_check_message));
		dialog.setTitle(R.string.string_dialog_connection_check_title);
		dialog.setIcon(R.drawable.menu_about);
		dialog.setIndeterminate(true);
		
		return(dialog);
	}

	@Override
	public final Loader onCreateLoader(int id, Bundle args) 
	{
		// Without arguments, null is returned and no connection test is created.
		if(args == null)
			return(null);
		
		return(new ConnectionTestLoader(this.getActivity(), args.getString("host"), args.getInt("port")));
	}

	@Override
	public final void onLoadFinished(Loader loader, Object data) 
	{
		// A null result means the connection succeeded; otherwise it is the failure thrown during
		// the test.
		final Throwable ex = (Throwable)data;
		
		// Dismiss dialog anyway.
		
		this.dismissAllowingStateLoss();
		
		// A failure toast shows the described exception with the status icon, and success shows
		// the fixed status string.
		if(ex != null)
			Toasts.showToast(this.getActivity(), R.string.string_dialog_connection_check_title, 
							 ThrowableMessages.describeMessage(ex), R.drawable.menu_status);
		else
			Toasts.showToast(this.getActivity(), R.string.string_dialog_connection_check_title, 
							 R.string.string_dialog_connection_status, R.drawable.menu_favourites);
	}

	@Override
	public final void onLoaderReset(Loader loader) 
	{
		// Empty by design.
	}
}
