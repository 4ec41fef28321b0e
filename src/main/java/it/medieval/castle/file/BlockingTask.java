/*
 * Runs compute on its own thread while the caller of execute blocks until a result, a failure or a
 * cancellation arrives. A cancellation hands execute null at once and drops the worker's priority,
 * leaving compute to finish in the background.
 */
package it.medieval.castle.file;

import it.medieval.castle.util.CancelListener;
import it.medieval.castle.util.CancelToken;

public abstract class BlockingTask
	extends Thread
	implements CancelListener
{
	private final CancelToken ct;
	private volatile Object r;
	private boolean done;
	
	public BlockingTask(final CancelToken ct) { this.ct = ct; }
	
	private final synchronized void setResult(final Object object)
	{
		this.r = object;
		this.done = true;
		this.notify();
	}
	
	protected abstract Object compute();
	
	protected final Object execute()
	{
		final Object object;
		try {
			synchronized(this)
			{
				// Thread.start can run only once per thread, so each instance supports a single
				// execute. The loop re-checks done after every wakeup.
				this.start();
				while(!this.done)
					this.wait();
				object = this.r;
			}
			// Failures travel as Exception results and are rethrown here.
			if(object instanceof Exception)
				throw (Exception)object;
		} catch(final java.lang.Throwable th) {
			throw BlockingTask.<RuntimeException>sneakyThrow(th);
		}
		return object;
	}
	
	@Override
	public final void onCancel()
	{
		this.setResult(null);
		this.setPriority(MIN_PRIORITY);
	}
	
	@Override
	public final void run()
	{
		if(CancelToken.isCancelledSafely(this.ct))
			this.setResult(null);
		else
		{
			// The listener is removed afterwards only if it was actually added.
			final boolean b = CancelToken.addListenerSafely(this.ct,this);
			try {
				this.setResult(this.compute());
			} catch(final Exception ex) {
				this.setResult(ex);
			} catch(final Throwable th) {
				// Errors are wrapped because execute only rethrows Exception results.
				this.setResult(new Exception(th));
			} finally {
				if(b)
					this.ct.removeListener(this);
			}
		}
	}
	
	/** Rethrows any throwable, checked ones included, without wrapping it. **/
	
	@SuppressWarnings("unchecked")
	private static <T extends java.lang.Throwable> RuntimeException sneakyThrow(final java.lang.Throwable th) throws T
	{
		throw (T)th;
	}
}
