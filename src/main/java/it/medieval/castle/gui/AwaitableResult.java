/*
 * Lets one thread block until an activity result arrives. onActivityResult turns the result code
 * and intent into a value through the subclass's computeResult, stores it in a shared slot and
 * notifies. awaitResult waits on that slot while it still holds the initial value.
 */
package it.medieval.castle.gui;

import android.content.Intent;

import java.util.concurrent.atomic.AtomicReference;

public abstract class AwaitableResult extends ActivityResultRouter
{
	private final Object				initialValue;
	private final AtomicReference	slot;
	
	// Constructor
	//
	public AwaitableResult(final Object initialValue)
	{
		super();
		
		// The initial value doubles as the marker for no result yet, so a stored result equal to
		// it counts as no result when awaitResult checks.
		this.slot = new AtomicReference(
				this.initialValue = initialValue);
	}
	
	public final Object awaitResult()
	{
		try
		{
			synchronized(this.slot)
			{
				final Object value = this.slot.get();

				// Wait until a result is set, then return it
				//
				if (((value == null) && (this.initialValue == null)) ||
					((value != null) && (this.initialValue != null) && value.equals(this.initialValue)))
				{
					this.slot.wait();
				}
			
				return(this.slot.get());
			}
		}
		catch (Throwable e) {}
		
		// Reached when the wait throws, for example on interruption; the initial value is then
		// returned.
		return(this.initialValue);
	}
	
	@Override
	public final void onActivityResult(final A_Ambient context, final int resultCode, final Intent data)
	{
		final Object result = this.computeResult(resultCode, data);
		
		synchronized(this.slot)
		{
			this.slot.set(result);
			this.slot.notify();
		}
	}
	
	protected abstract Object computeResult(final int resultCode, final Intent data);
}
