/*
 * Awaitable result that yields the intent's ret_string extra, or null when there is no intent;
 * null also marks no result yet.
 */
package it.medieval.castle.gui;

import android.content.Intent;

public final class StringResultHandler extends AwaitableResult
{
	// Constructor
	//
	public StringResultHandler()
	{
		super(null);
	}

	@Override
	protected final Object computeResult(final int resultCode, final Intent data)
	{
		return((data != null) ? data.getStringExtra("ret_string") : null);
	}
}
