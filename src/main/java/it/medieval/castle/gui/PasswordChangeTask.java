/*
 * Checks the master password in the background and, depending on the constructor flags, writes a
 * new one to the key file, re-encrypts stored server passwords, and keeps a password in
 * A_MasterPassword.passwordBuffer for a limited time. Execute it with exactly two strings, the new
 * password then the old one. The worker step returns null or the failure; onPostExecute then shows
 * a toast and, on success, finishes A_MasterPassword.instance if it still exists, setting its
 * result when a session is stored. Wait mode is switched on before the work starts.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import it.medieval.castle.util.WrongPasswordException;
import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.servers.AuthServer;
import it.medieval.castle.gui.servers.NetServer;
import it.medieval.castle.gui.servers.ServerRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;

final class PasswordChangeTask
	extends AsyncTask
{
	/*******************
	 * Member variables:
	 *******************/
	
	private final int slot;
	/**
	 * Milliseconds before ClearBufferTask empties the stored password; zero or less schedules no
	 * clearing.
	 */
	private final long timeout;
	
	private final boolean storeSession;
	private final boolean isChanging;
	private final boolean updateViews;
	private final Intent resultIntent;
	
	/*******************
	 * Constructor:
	 *******************/
	
	public PasswordChangeTask(
		final boolean updateViews,
		final boolean touchAllFiles,
		final long timeout,
		final int slot)
	{
		this.timeout = timeout;
		// storeSession and isChanging follow from the two flags: (updateViews, touchAllFiles) =
		// (true, false) only checks the old password and stores it; (true, true) changes it and
		// re-encrypts server passwords; (false, false) changes it and stores the new one; (false,
		// true) only changes it.
		this.storeSession = !touchAllFiles;
		this.isChanging = (!updateViews || touchAllFiles);
		this.updateViews = updateViews;
		this.slot = slot;
		this.resultIntent = new Intent();
	}
	
	private final Throwable changePassword(
		final String ... params)
	{
        final File keyFile;
        final String passwd;
        final String prev;
        
        Throwable th = null;
		
        try
        {
    		// Order is fixed: params[0] is the new password, params[1] the old one.
    		if (params.length != 2)
    		{
    			throw new Exception("Wrong number of parameters.");
    		}
    		passwd = params[0];
    		prev = params[1];
    		keyFile = A_MasterPassword.getKeyFile(A_MasterPassword.instance);
    		
    		// A null new password counts as a wrong password, checked before the old one so
    		// nothing is written.
    		if (isChanging && passwd == null)
    		{
    			th = new WrongPasswordException("Null new password value.");
    			return th;
    		}
    		
    		// Master password is needed to replace the old value with a new one.
    		if (!A_MasterPassword.checkPassword(keyFile, prev))
    		{
    			th = new WrongPasswordException("Wrong old password value.");
    			return th;
    		}
    		
    		// Password change.
    		if (isChanging)
    		{
        		// Perform the change.
    			A_MasterPassword.writeKeyFile(keyFile, slot, passwd);
    			
        		// Re-encrypt the stored server passwords with the new value.
    			if (updateViews)
    			{
        			// Each stored server password is decrypted with the old value and saved again
        			// with the new one. A password read with the old value but not saved again is
        			// reported as the result; one the old value cannot read was unreadable before
        			// and is skipped. The others are still processed and the change stays in place.
        			for (final NetServer server : (ArrayList<NetServer>) ServerRegistry.getInstance().getAllServers())
        			{
        				if (server instanceof AuthServer)
        				{
        					final AuthServer auth = (AuthServer) server;
        					
        					if (auth.hasEncryptedPassword())
        					{
        						boolean readable = false;
        						
        						try
        						{
        							final String plain = auth.decryptPassword(prev);
        							
        							readable = true;
        							auth.setPassword(plain, true, passwd);
        						}
        						
        						catch (final Throwable xp)
        						{
        							// Wrapped, so the failure toast shows rather than the wrong
        							// password one: the old value was accepted.
        							if (readable && (th == null))
        							{
        								// Only the first such failure is kept; its message is the
        								// server name and the original error is its cause.
        								th = new Exception(server.getName(), xp);
        							}
        						}
        					}
        				}
        			}
    			}
    		}
    		
    		// Clear the password buffer.
    		if (storeSession || (isChanging && updateViews))
    		{
        		// Cleared whenever a session is stored or server passwords were re-encrypted; with
        		// updateViews false and touchAllFiles true the buffer keeps its earlier contents.
        		synchronized (A_MasterPassword.passwordBuffer)
        		{
        			A_MasterPassword.passwordBuffer.setLength(0);
        			A_MasterPassword.passwordBuffer.trimToSize();
        		}
    		}
    		
    		if (storeSession)
    		{
    			// Store new password into buffer:
        		synchronized (A_MasterPassword.passwordBuffer)
        		{
        			// The previous timer and task are cancelled so an earlier scheduled clear
        			// cannot wipe the value stored below.
        			if (A_MasterPassword.timer != null)
        			{
                		A_MasterPassword.timer.cancel();
        			}
        			
        			if (A_MasterPassword.timerTask != null)
        			{
                		A_MasterPassword.timerTask.cancel();
        			}
        			
        		    A_MasterPassword.timer = null;
        		    A_MasterPassword.timerTask = null;
        			
        			// Compute result:
        			resultIntent.putExtra(
        				"ret_string",
        				updateViews ? prev : passwd);
        			
        			// Start timer:
        			A_MasterPassword.passwordBuffer.append(updateViews ? prev : passwd);
        			// Example: a timeout of 60000 schedules ClearBufferTask on a new Timer to
        			// empty the buffer one minute later.
        			if (timeout > 0L)
        			{
        				A_MasterPassword.timer = new Timer();
        				A_MasterPassword.timerTask = new ClearBufferTask();
        				
        		        A_MasterPassword.timer.schedule(A_MasterPassword.timerTask, timeout);
        			}
        		}
    		}
        }
        
        catch (final Throwable xp)
        {
        	// Any failure, such as writing the key file, becomes the result; when writing the key
        	// file fails, no server password has been touched.
        	th = xp;
        }
        
        return th;
	}
	
	@Override
	protected final Object doInBackground(final Object ... params)
	{
		// Each parameter must be a String or null, since they are copied into a String array.
		return changePassword(Arrays.copyOf(params, params.length, String[].class));
	}
	
	@Override
	protected final void onPostExecute(final Object result)
	{
		final Throwable th;

		// Activity might have been destroyed.
		if (A_MasterPassword.instance != null)
		{
			th = (Throwable) result;
	        if (th != null)
	        {
	        	// Wait mode is cleared only here, on failure; on success the activity is finished
	        	// instead.
	        	A_MasterPassword.instance.setWaitMode(false);
	        	// When a master key exists, the screen is not in edit mode and authMode is 1, a
	        	// failure also clicks the reset button.
	        	if (A_MasterPassword.instance.hasMasterKey &&
	            	!A_MasterPassword.instance.editMode &&
	            	A_MasterPassword.instance.authMode == 1)
	        	{
	        		A_MasterPassword.instance
	        			.onClick(A_MasterPassword.instance.resetButton);
	        	}
	        	
	        	if (th instanceof WrongPasswordException)
				{
	                Toasts.showToast(A_MasterPassword.instance,
	                    R.string.master_password,
	                    R.string.master_password_wrong,
	                    R.drawable.ic_message_locked);
				}
	        	
	        	else
	        	{
	                Toasts.showToast(A_MasterPassword.instance,
	                    R.string.master_password,
	                    R.string.master_password_failure,
	                    ThrowableMessages.describeMessage(th),
	                    R.drawable.ic_message_failure);
	        	}
	        }
	        
	        // Success.
	        else
	        {
	        	// Only an actual change shows a success toast; verify-only runs finish silently.
	        	if (isChanging)
	        	{
		        	Toasts.showToast(A_MasterPassword.instance,
		        		R.string.master_password,
			            R.string.master_password_success,
			            R.drawable.ic_menu_info_details);
	        	}
	        	
	        	if (storeSession)
	        	{
	        		// The intent carries ret_string with the stored password.
	        		A_MasterPassword.instance.setResult(Activity.RESULT_OK,
	        			resultIntent);
	        	}
	        	
	            A_MasterPassword.instance.finish();
	        }
		}
	}
	
	@Override
	protected final void onPreExecute()
	{
		// Activity might have been destroyed.
		if (A_MasterPassword.instance != null)
		{
			A_MasterPassword.instance.setWaitMode(true);
		}
	}
}
