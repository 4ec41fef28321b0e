/*
 * Awaitable result that turns a conflict dialog's result code into a file conflict policy,
 * starting from null so awaitResult blocks until a result arrives; first and second are carried
 * along for callers.
 */
package it.medieval.castle.gui;

import android.content.Intent;

import it.medieval.castle.gui.worker.FileConflictPolicy;

public final class FileCopyModeHandler extends AwaitableResult
{
	public final Object	first;
	public final Object	second;
	
	// Constructor
	//
	public FileCopyModeHandler(final Object first, final Object second)
	{
		super(null);
		
		this.first  = first;
		this.second = second;
	}

	@Override
	protected final Object computeResult(final int resultCode, final Intent data)
	{
		final FileConflictPolicy	mode;

		// Compute the enumeration value from the result
		//
		switch (resultCode)
		{
			case 2:
				
				mode = FileConflictPolicy.EFC_KEEP_ONCE;
			break;
			
			case 3:
				
				mode = FileConflictPolicy.EFC_SKIP_ONCE;
			break;
			
			case 4:
				
				mode = FileConflictPolicy.EFC_JOIN_ONCE;
			break;
			
			case 11:
				
				mode = FileConflictPolicy.EFC_KEEP_SAVE;
			break;
			
			case 21:
				
				mode = FileConflictPolicy.EFC_SKIP_SAVE;
			break;
			
			case 31:
				
				mode = FileConflictPolicy.EFC_JOIN_SAVE;
			break;
			
			default:
				
				mode = null;
			break;
		}
		return(mode);
	}
}
