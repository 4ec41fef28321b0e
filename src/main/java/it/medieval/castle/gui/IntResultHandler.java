/*
 * Awaitable result that yields the raw result code as an Integer, with Integer.MIN_VALUE marking
 * no result yet.
 */
package it.medieval.castle.gui;

import android.content.Intent;

public final class IntResultHandler extends AwaitableResult
{
	// Constructor
	//
	public IntResultHandler()
	{
		super(Integer.MIN_VALUE);
	}

	@Override
	protected final Object computeResult(final int resultCode, final Intent data)
	{
		return(Integer.valueOf(resultCode));
	}
}
