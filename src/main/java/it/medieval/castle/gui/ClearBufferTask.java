package it.medieval.castle.gui;

import java.util.TimerTask;

/**
 * Empties the shared password buffer once the PasswordChangeTask timeout expires.
 */
final class ClearBufferTask extends TimerTask
{
	@Override
	public final void run()
	{
		// Time to clean up the stringbuffer used to store our password.
		synchronized (A_MasterPassword.passwordBuffer)
		{
			A_MasterPassword.passwordBuffer.setLength(0);
			A_MasterPassword.passwordBuffer.trimToSize();
		}
	}
}
