/*
 * An Android Handler that carries out a task's stop request on the handler's own thread.
 * requestStop posts a message with code 1. handleMessage then marks the task as handled, removes
 * each target page's progress fragment that is still registered under that page's task tag, and
 * calls the owner's onHandled hook. WorkerTask2 reads the handled flag in isReusable and
 * hasOption.
 */
package it.medieval.castle.gui.worker;

final class TaskHandler
	extends android.os.Handler
	{
	
	final WorkerTask2 owner;
	
	private final java.util.concurrent.atomic.AtomicBoolean handled =
	        new java.util.concurrent.atomic.AtomicBoolean();
	
	
	public TaskHandler(
		final WorkerTask2 task)
		{
		// The no-argument Handler binds to the creating thread's looper, so the owning task must
		// be built on a thread that has one.
		super();
		
		owner = task;
		}
	
	
	public final boolean isHandled()
		{
		return(handled.get());
		}
	
	public final void requestStop()
		{
		// The message is queued rather than handled here, so the removal runs later on the
		// handler's thread, not in the caller.
		final android.os.Message message = android.os.Message.obtain(this);
		
		message.what = 1;
		
		sendMessage(message);
		}
	
	@Override
	public final void handleMessage(final android.os.Message msg)
		{
    	switch(msg.what)
			{
			case 1:
				/*
				 * Flags the task as handled and removes
				 * the progress fragments of its pages.
				 */
				handled.set(true);
				
				for(final it.medieval.castle.gui.ambient.Page pageRef : owner.targets)
					if (null != pageRef)
						{
						it.medieval.castle.gui.ambient.BasePage baseObj = pageRef.getState();
						
						if (baseObj.isFragmentReady())
                            {
                            BaseFragment fragObj = baseObj.getFragment();
                            
                            if (null != fragObj)
                                {
                                final android.app.FragmentManager fragManager = fragObj.getFragmentManager();
                                final BaseFragment baseFind = (BaseFragment)fragManager.findFragmentByTag(baseObj.getTaskTag());
                                
                                /*
                                 * The fragment is removed only if the one
                                 * registered under the task tag is still
                                 * the fragment of this page.
                                 */
                                if (baseFind == fragObj)
                                    {
                                    final android.app.FragmentTransaction transaction = fragManager.beginTransaction();
                                    
                                    transaction.remove(baseFind);
                                    // commitAllowingStateLoss lets the removal go through even
                                    // after the activity has saved its state.
                                    transaction.commitAllowingStateLoss();
                                    }
                                }
                            }
						}
				
				// Called after the flag is set, so an override already sees isReusable return
				// true.
				owner.onHandled();
				break;
			}
		}
	
	}
