/*
 * Base class for background operations on one or more pages, built on AsyncTask. onPreExecute
 * notifies the batch listener, puts each target page into a busy state, shows a progress fragment
 * as the TaskFragmentType allows, and takes the wake lock. runInBackground then does the work off
 * the UI thread and returns an error or null. After that, onPostExecute or onCancelled releases
 * the wake lock, and finishTask restores the pages and notifies the listener. Progress goes from
 * publishPartial, throttled by updateInterval, to onProgressUpdate, which hands it to each page's
 * fragment, merged into per-page maps when prepareParams was called.
 */
package it.medieval.castle.gui.worker;

import android.os.AsyncTask;

import it.medieval.castle.gui.A_Ambient;

import java.util.HashMap;
import java.util.Iterator;

public abstract class WorkerTask2
	extends AsyncTask
	implements WorkerContext
	{
	
	/**
	 * Cancelled in finishCleanup whenever a cancellation is attempted.
	 */
	protected final it.medieval.castle.util.CancelToken lifecycle =
			new it.medieval.castle.util.CancelToken();
	
	/**
	 * Per-page working parameters keyed by Page and filled by prepareParams. Its monitor also
	 * guards the prepared flag.
	 */
	private final HashMap progressMap = new HashMap();
	
	/**
	 * Registered with WorkerRegistry in the constructor; finishTask or hasOption unregisters it.
	 */
	protected final java.util.UUID taskId = java.util.UUID.randomUUID();
	
	protected final it.medieval.castle.gui.ambient.Page[] targets;
	protected final BatchCallback listener;
	
	protected final OperationType type;
	
	protected final it.medieval.castle.gui.dialog.TypedPreferences params;
	
	private final TaskHandler handler;
	
	/**
	 * True from construction until finishTask runs or isSilent fails to start the task;
	 * isCancelable reads it.
	 */
	private final java.util.concurrent.atomic.AtomicBoolean running;
	
	/**
	 * One-slot handoff from setResultValue to waitForResult, using its own monitor for wait and
	 * notify.
	 */
	private final java.util.concurrent.atomic.AtomicReference resultHolder;
	
	private final java.util.concurrent.atomic.AtomicReference statusText;
	
	/**
	 * Makes cancel(false) and isReusable's read of isCancelled exclusive, so a check never
	 * interleaves with a cancellation in progress.
	 */
	private final Object lock;
	
    /**
     * Whether the progress fragment stays after a successful run. onPreExecute and every
     * successful cancel reset it to false.
     */
    private final java.util.concurrent.atomic.AtomicBoolean retainFragment;
    
    /**
     * State of the first page whose getState is non-null; the notice methods use it. It is null
     * when no page qualifies.
     */
    protected final it.medieval.castle.gui.ambient.BasePage targetInfo;
    
    /**
     * Minimum number of milliseconds between unforced publishes, 250 by default.
     */
    private final java.util.concurrent.atomic.AtomicLong updateInterval;
    /**
     * The last published clone; getPendingProgress falls back to it.
     */
    private final java.util.concurrent.atomic.AtomicReference lastProgress;
    private final java.util.concurrent.atomic.AtomicLong lastPublishTime;
    
    /**
     * Guarded by progressMap; prepareParams sets it once.
     */
    private boolean prepared;
	
	WorkerTask2(
		final it.medieval.castle.gui.ambient.Page[] pageHosts,
		final BatchCallback callback,
		final OperationType opType,
		final it.medieval.castle.gui.dialog.TypedPreferences opParams,
		final boolean retain)
		{
		super();
		
		targets                 = pageHosts;
		listener                = callback;
		type                    = opType;
		params                  = opParams;
		handler                 = new TaskHandler(this);
		running                 = new java.util.concurrent.atomic.AtomicBoolean(true);
		resultHolder            = new java.util.concurrent.atomic.AtomicReference();
		statusText              = new java.util.concurrent.atomic.AtomicReference();
		lock                    = new Object();
		retainFragment          = new java.util.concurrent.atomic.AtomicBoolean(retain);
		
		/*
		 * State of the first target page having one.
		 */
		it.medieval.castle.gui.ambient.BasePage firstState = null;
		
		// The loop stops at the first page that has a state. If a page with a null state is
		// checked last, firstState ends up null.
		if (null != pageHosts)
		    for(final it.medieval.castle.gui.ambient.Page pageHost : pageHosts)
		        if ((null != pageHost) && (null != (firstState = pageHost.getState())))
		            break;
		
		targetInfo              = firstState;
		updateInterval			= new java.util.concurrent.atomic.AtomicLong(250L);
		lastProgress			= new java.util.concurrent.atomic.AtomicReference();
		lastPublishTime			= new java.util.concurrent.atomic.AtomicLong();
		
		WorkerRegistry.register(taskId);
		}
	
	
	/**
	 * Returns one value per item in iteration order, each taken from that FileItem's
	 * getContentLength. Null input gives null and an empty list gives an empty array. Every
	 * element must be a FileItem, or the cast throws.
	 */
	protected static final long[] extractIds(
        final it.medieval.castle.cache.ItemList nodeList)
        {
        long[] idsList = null;
        
        if (null != nodeList)
            {
            int nx = 0;
            idsList = new long[nodeList.size()];
            
            final Iterator nodes = nodeList.iterator();
            
            while(nodes.hasNext())
                idsList[nx++] = ((it.medieval.castle.cache.FileItem)nodes.next()).getContentLength();
            }
        
        return(idsList);
        }
	
	/**
	 * Asks the page's ambient view to replace its fragment. Nothing happens for a null page or a
	 * page without an ambient view.
	 */
	protected static final void clearAmbient(
	    final it.medieval.castle.gui.ambient.Page pageRef)
	    {
	    if (null != pageRef)
	        {
	        final A_Ambient ambView = pageRef.getAmbientView();
	        
	        if (null != ambView)
	            ambView.replaceFragment(pageRef);
	        }
	    }
	
	/**
	 * Runs on the UI thread from onFinished or onError, and requires targets to be non-null. For
	 * each page it removes the progress fragment when the mode allows. Unless the fragment is
	 * retained after success, it also re-enables the view and tells the host the state changed. It
	 * then leaves the registry, except for an unclosable task that was not cancelled, and calls
	 * onBatchEnd.
	 */
	private final void finishTask(final Throwable error)
		{
		final TaskFragmentType fragmentMode = getSettings();
		
		for(int nx = 0; nx < targets.length; nx++)
			{
			final it.medieval.castle.gui.ambient.Page pageTarget = targets[nx];
			
			/*
			 * Resets the pending state for the page
			 * and invokes the registered callback.
			 */
			if (null != pageTarget)
			    {
			    final it.medieval.castle.gui.ambient.BasePage baseInfo = pageTarget.getState();
			    
			    /*
                 * An unclosable task keeps its fragment
                 * unless it has been cancelled.
                 */
			    if (((fragmentMode == TaskFragmentType.TFT_NORMAL) ||
			        ((fragmentMode == TaskFragmentType.TFT_UNCLOSABLE) && isCancelled())) && baseInfo.isFragmentReady())
                    {
                    /*
                     * The fragment is removed only if the one
                     * registered under the task tag is still
                     * the fragment of this page.
                     */
                    final BaseFragment baseFrom = baseInfo.getFragment();
                    
                    if (null != baseFrom)
                        {
                        final android.app.FragmentManager fragManager = baseFrom.getFragmentManager();
                        final BaseFragment baseFind = (BaseFragment)fragManager.findFragmentByTag(baseInfo.getTaskTag());
                        
                        if (baseFind == baseFrom)
                            {
                            final android.app.FragmentTransaction transaction = fragManager.beginTransaction();
                            
                            transaction.remove(baseFind);
                            transaction.commitAllowingStateLoss();
                            }
                        }
                    }
			    
			    /*
				 * Unless the fragment is retained after a
				 * successful run, the page is given back
				 * to the user here.
				 */
                if ((!isSuccessRetain(error)))
                    {
                    /*
                     * During background execution the view had
                     * disabled the widgets in order to prevent
                     * interaction with it, here we simply enable
                     * them again.
                     */
                    if (baseInfo.isViewReady())
                        {
                        it.medieval.castle.gui.BasePageFragment targetFragment = baseInfo.getView();
                        
                        if (null != targetFragment)
                            targetFragment.setEnabled(true);
                        }
                    
                    /*
                     * Notifies the page host of the state change.
                     */
                    final it.medieval.castle.gui.ambient.PageHost pageLink = baseInfo.getResult();
                    
                    // Mirrors onPreExecute, which passed true and the nofragment flag. Here the
                    // page's own shouldReload value and false are passed.
                    if (null != pageLink)
                        pageLink.onStateChanged(baseInfo.shouldReload(), false);
                    }
			    }
			}
		
		// Cleared before the listener runs, so isCancelable already returns false inside
		// onBatchEnd.
		running.set(false);
		
		// An unclosable task that finished normally stays registered while its fragment remains;
		// hasOption unregisters it later.
		if ((fragmentMode != TaskFragmentType.TFT_UNCLOSABLE) || isCancelled())
		    WorkerRegistry.unregister(taskId);
		
		/*
		 * Completion callback receives copies of
		 * the targets and of the input parameters.
		 */
		if (null != listener)
			listener.onBatchEnd((it.medieval.castle.gui.ambient.Page[])targets.clone(),
					type, ((null != params) ? (it.medieval.castle.gui.dialog.TypedPreferences)params.clone() : null));
		}
	
	/**
	 * Returns null before prepareParams has run.
	 */
	private final it.medieval.castle.gui.dialog.TypedPreferences getWorkingParams(
		final it.medieval.castle.gui.ambient.Page pageRef)
		{
		synchronized(progressMap)
            {
            return((it.medieval.castle.gui.dialog.TypedPreferences)progressMap.get(pageRef));
            }
		}
	
	private boolean isPrepared()
		{
		synchronized(progressMap)
            {
            return(prepared);
            }
		}
	
	private void disableRetain()
		{
		retainFragment.set(false);
		}
	
	/*
	 * Notices are suppressed while the status text is "[NO_MFLY]".
	 */
	private boolean isStopped()
        {
        // A null status text also counts as not suppressed, because equals(null) is false.
        return(!"[NO_MFLY]".equals(getStatusText())); //NOI18N
        }
	
	@Override
    public TaskFragmentType getSettings()
        {
        // finishTask, onPreExecute, hasOption and the retain checks all read this, so an override
        // must return the same value for the whole run.
        return(TaskFragmentType.TFT_NORMAL);
        }
	
	@Override
	public abstract BaseFragment createFragment(final it.medieval.castle.gui.ambient.Page pageRef);
	
	/**
	 * The default does nothing and reports success. It runs on a pool thread, and its return
	 * value, a Throwable or null, reaches onPostExecute or onCancelled.
	 */
	protected Throwable runInBackground(final Void... params)
		{
		return(null);
		}
	
	protected final void showNotice(
		final int msgId,
		final int iconId)
		{
		// A notice needs a target page state that has an ambient; otherwise nothing is shown.
		if (null != targetInfo)
			{
			final A_Ambient ambObject = targetInfo.getAmbient();
			
			if ((null != ambObject) && isStopped())
				it.medieval.castle.gui.dialog.Toasts.showToast(
					ambObject,
					targetInfo.getDescriptor(),
					msgId,
					iconId);
			}
		}
	
	protected final void showAmbientNotice(
        final int msgId,
        final int iconId,
        final int duration)
        {
	    if (null != targetInfo)
            {
	        final A_Ambient ambObject = targetInfo.getAmbient();
            
            if ((null != ambObject) && isStopped())
                it.medieval.castle.gui.dialog.Toasts.showToast(
                        ambObject, msgId, iconId, duration);
            }
        }
	
	/**
	 * getQuantityString chooses the plural variant of genericId that matches quantity and formats
	 * it with params.
	 */
	protected final void showQuantityNotice(
        final int genericId,
        final int iconId,
        final int quantity,
        final Object... params)
        {
	    if (null != targetInfo)
            {
            final android.content.Context ambObject = targetInfo.getAmbient();
            
            if ((null != ambObject) && isStopped())
                it.medieval.castle.gui.dialog.Toasts.showToast(
                    ambObject, targetInfo.getDescriptor(), ambObject.getResources()
                                    .getQuantityString(genericId, quantity, params),
                                        iconId);
            }
        }
	
	protected final void showErrorNotice(
	    final int msgId,
	    final Throwable errorObj)
	    {
	    if (null != targetInfo)
	        {
	        final A_Ambient ambObject = targetInfo.getAmbient();
	        
	        if ((null != ambObject) && isStopped())
	            it.medieval.castle.gui.dialog.Toasts.showToast(
	                    ambObject, targetInfo.getDescriptor(), msgId,
	                    it.medieval.castle.gui.dialog.ThrowableMessages.describeMessage(errorObj), 2130837697);
	        }
	    }
	
	/**
	 * Sets the update interval kept during progress
	 * state updates.
	 * 
	 * @param value a positive value to replace the
	 *     default constant of 1/4 second.
	 */
	protected final void setUpdateInterval(
			final long value)
		{
		// Zero or negative values are ignored and the previous interval is kept.
		if (value > 0L)
			updateInterval.set(value);
		}
	
	protected final void showTextNotice(
	    final CharSequence msgText)
        {
	    if (null != targetInfo)
	        {
	        final A_Ambient ambObject = targetInfo.getAmbient();
	        
	        if ((null != ambObject) && isStopped())
	            it.medieval.castle.gui.dialog.Toasts.showToast(
	                    ambObject, targetInfo.getDescriptor(), msgText, 2130837697);
	        }
        }
	
	/**
	 * Wakes a thread blocked in waitForResult. A value set before anyone waits is kept and
	 * returned at once.
	 */
	protected final void setResultValue(
		final Object result)
		{
		synchronized(resultHolder)
            {
			resultHolder.set(result);
			resultHolder.notify();
            }
		}
	
	/**
	 * A task that is already cancelled or stopped, and is not unclosable, is forced to false
	 * whatever is requested.
	 */
	protected final void setRetainFragment(
	    final boolean retain)
	    {
	    if (isReusable() && (getSettings() != TaskFragmentType.TFT_UNCLOSABLE))
	        retainFragment.set(false);
	    else
	        retainFragment.set(retain);
	    }
	
	/**
	 * Publishes when forced, or when more than updateInterval milliseconds have passed since the
	 * last publish. With the 250 default, a call 200 ms after the last publish is dropped and
	 * returns false, while one 300 ms after is sent.
	 */
	protected final boolean publishPartial(
		final it.medieval.castle.gui.dialog.TypedPreferences params,
		final boolean force)
		{
		boolean published = false;
		
		if ((null != params) && (force || (android.os.SystemClock.
				elapsedRealtime() - lastPublishTime.get()) > updateInterval.get()))
			{
			/*
			 * Updated data is cloned into a newly created object
			 * to avoid concurrent access; the cloned data object,
			 * if not null, is also kept as last progress update.
			 */
			final it.medieval.castle.gui.dialog.TypedPreferences clonedParams =
					(it.medieval.castle.gui.dialog.TypedPreferences)params.clone();
			
			if (null != clonedParams)
				lastProgress.set(clonedParams);
			
			// publishProgress delivers the clone to onProgressUpdate on the UI thread; a null
			// clone is still sent and then ignored there.
			publishProgress(new it.medieval.castle.gui.dialog.TypedPreferences[]{clonedParams});
			lastPublishTime.set(android.os.SystemClock.elapsedRealtime());
			published = true;
			}
		
		return(published);
		}
	
	/**
	 * Starts a follow-up operation on the same pages and listener through BasePage.runTasks, with
	 * true as the last flag.
	 */
	protected boolean startOperation(
		final OperationType type,
		final it.medieval.castle.gui.dialog.TypedPreferences params)
		{
		return(it.medieval.castle.gui.ambient.BasePage.runTasks(
				targets, listener,type,params, true));
		}
	
	/**
	 * Tries to cancel the task and returns whether it worked. For an unclosable task whose
	 * background run has already finished, it goes through the handler: the first call records the
	 * message, unregisters, cleans up and posts the stop, and later calls return false. Otherwise
	 * the message is stored only while cancellation can still succeed. cancel(false) then requests
	 * cancellation without interrupting the worker thread.
	 */
	@Override
	public final boolean hasOption(
			final String message)
		{
		boolean canceled;
		
		if ((getSettings() == TaskFragmentType.TFT_UNCLOSABLE) && (getStatus() == AsyncTask.Status.FINISHED))
		    if (!handler.isHandled())
                {
                setStatus(message);
                
                WorkerRegistry.unregister(taskId);
                finishCleanup(canceled = true);
                
                handler.requestStop();
                }
		    else
		        canceled = false;
		else
		    {
	        if (null != message)
	            {
	            if (isCancelable() && !isCancelled())
	                setStatus(message);
	            }
	        
	        synchronized(lock)
	            {
	            // finishCleanup cancels lifecycle whether or not cancel succeeded, and clears
	            // retention only when it did.
	            finishCleanup(canceled = cancel(false));
	            }
		    }
		
        return(canceled);
		}
	
	/**
	 * True only for an error-free run that still wants its fragment and has not been cancelled or
	 * stopped, unless the task is unclosable. For example, a successful task that called
	 * setRetainFragment(true) and was never cancelled returns true. finishTask then leaves its
	 * view disabled and does not notify the host.
	 */
	protected final boolean isSuccessRetain(
		final Throwable errorReuse)
		{
		return((null == errorReuse) && retainFragment.get() &&
		        (!isReusable() || (getSettings() == TaskFragmentType.TFT_UNCLOSABLE)));
		}
	
	protected final void showTitledNotice(
			final CharSequence messageText)
		{
		if (null != targetInfo)
			{
			final A_Ambient ambObject = targetInfo.getAmbient();
			
			if ((null != ambObject) && isStopped())
				it.medieval.castle.gui.dialog.Toasts.showToast(
						ambObject, 2131297171,
								messageText, 2130837710);
			}
		}
	
	protected final void setStatus(
			final String status)
		{
		statusText.set(status);
		}
	
	/**
	 * Both completion paths release the wake lock taken in onPreExecute before restoring the
	 * pages.
	 */
	protected void onFinished(final Throwable errorObj)
		{
		WakeLockHelper.release();
		finishTask(errorObj);
		}
	
	protected void finishCleanup(final boolean canceled)
		{
		lifecycle.cancel();
		
		if (canceled)
		    disableRetain();
		}
	
	@Override
	public final boolean isCancelable()
		{
		// False once the task has finished or finishTask has cleared running.
		return((getStatus()     != AsyncTask.Status.FINISHED) && running.get());
		}
	
	protected final boolean containsTarget(
	    final it.medieval.castle.gui.ambient.Page wrapper)
	    {
	    boolean contained = false;
	    
	    if (null != wrapper)
	        {
	        // Uses equals, so a page equal to a target counts even if it is a different object.
	        // Null entries never match because wrapper is non-null.
	        for(final it.medieval.castle.gui.ambient.Page pageBase : targets)
	            if (wrapper.equals(pageBase))
	                {
	                contained = true;
	                break;
	                }
	        }
	    
	    return(contained);
	    }
	
	protected void onError(final Throwable errorObj)
		{
		WakeLockHelper.release();
		finishTask(errorObj);
		}
	
	@Override
	public final boolean isReusable()
		{
		boolean reusable;
		
		synchronized(lock)
            {
            // Long-running steps poll this to stop early, as SftpConnector does between its
            // connection steps.
            reusable = (isCancelled() || handler.isHandled());
            }
		
		return(reusable);
		}
	
	/**
	 * Gives a fragment created mid-run its data: the page's working map when prepared and
	 * non-empty, otherwise the last published clone. The result is null if nothing was published
	 * yet. onProgressUpdate empties a prepared map after each delivery, which then sends this to
	 * the fallback.
	 */
	protected final it.medieval.castle.gui.dialog.TypedPreferences getPendingProgress(
			final it.medieval.castle.gui.ambient.Page pageRef)
		{
		it.medieval.castle.gui.dialog.TypedPreferences pendingData;
		
		if (isPrepared())
			{
			pendingData = getWorkingParams(pageRef);
			
			if ((null == pendingData) || pendingData.isEmpty())
				pendingData = (it.medieval.castle.gui.dialog.TypedPreferences)lastProgress.get();
			}
		else
			pendingData = (it.medieval.castle.gui.dialog.TypedPreferences)lastProgress.get();
		
		return(pendingData);
		}
	
	/**
	 * Starts the task on AsyncTask's thread pool, so tasks can run in parallel, and returns true.
	 * If execution is refused, for example because the task was already started, running is
	 * cleared and false is returned.
	 */
	@Override
	public final boolean isSilent()
		{
		boolean working;
		
		try
            {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[])null);
            working = true;
            }
        catch(final Throwable exc)
            {
            running.set(false);
            
            working = false;
            }
        
        return(working);
		}
	
	@Override
	protected Object doInBackground(final Object... params)
		{
		// isSilent passes a null array, so params is null here and the cast cannot fail.
		return(runInBackground((Void[])params));
		}
	
	/**
	 * Creates an empty working map for each target, once; later calls do nothing. After this,
	 * progress is merged into these maps instead of being passed on directly.
	 */
	public final void prepareParams()
	    {
	    synchronized(progressMap)
	        {
            if (true != this.prepared)
                {
                this.prepared = true;
                
                for(final it.medieval.castle.gui.ambient.Page page : targets)
                    if (null == progressMap.get(page))
                        progressMap.put(page, new it.medieval.castle.gui.dialog.TypedPreferences());
                }
	        }
	    }
	
	/**
	 * Blocks until setResultValue supplies a value, or returns at once if one is already there.
	 * The finally clears the slot so the next wait starts empty. An interruption returns null.
	 */
	protected final Object waitForResult()
		{
		try
			{
			synchronized(resultHolder)
	            {
	            Object value = resultHolder.get();
	            
	            if (null == value)
	            	{
					resultHolder.wait();
					value = resultHolder.get();
	            	}
	            
	            return(value);
	            }
			}
		catch(final Throwable exc)
			{
			return(null);
			}
		finally
			{
			resultHolder.set(null);
			}
		}
	
	/**
	 * Runs on the handler's thread after a stop request has been processed.
	 */
	protected void onHandled()
		{
		/*Just for subclasses*/
		}
	
	protected final String getStatusText()
        {
        return((String)statusText.get());
        }
    
    /**
     * Returns the ambient view of the first page that has one, or null.
     */
    protected final A_Ambient getFirstAmbient()
        {
        A_Ambient ambObject;
        
        if (null != targets)
            {
            ambObject = null;
            
            for(final it.medieval.castle.gui.ambient.Page stateRef : targets)
                if ((null != stateRef) && (null != (ambObject =
				        stateRef.getAmbientView())))
                                break;
            }
        else
            ambObject = null;
        
        return(ambObject);
        }
    
    @Override
	protected final void onCancelled()
		{
		/*
		 * Intentionally empty; cancellation is handled
		 * by onCancelled(Object), which calls onError.
		 */
		}

	@Override
	protected void onCancelled(final Object result)
		{
		// AsyncTask calls this instead of onPostExecute when the task was cancelled. The task
		// therefore ends through onError with whatever runInBackground returned, possibly null.
		onError((Throwable)result);
		}

	@Override
	protected void onPostExecute(final Object result)
		{
		// Runs on the UI thread only when the task was not cancelled.
		onFinished((Throwable)result);
		}

	@Override
	protected void onPreExecute()
		{
		/*
		 * Notifies the listener with copies of the input
		 * data before the pages are switched to busy state.
		 */
		if (null != listener)
			listener.onBatchBegin((it.medieval.castle.gui.ambient.Page[])targets.clone(),
			        type, ((null != params) ? (it.medieval.castle.gui.dialog.TypedPreferences)params.clone() : null));
		
		/*
		 * Switches every target page to busy state.
		 */
		final TaskFragmentType settings = getSettings();
        
		// Runs on the UI thread before runInBackground starts; targets must be non-null.
		for(final it.medieval.castle.gui.ambient.Page targetPage : targets)
			if (null != targetPage)
				{
				final it.medieval.castle.gui.ambient.BasePage baseInfo = targetPage.getState();
                
                final it.medieval.castle.gui.ambient.PageHost pageInfo = baseInfo.getResult();
                
                if (null != pageInfo)
                    {
                    // An active host whose fragment is retained only gets a visibility change.
                    // Otherwise it is put into a busy state, and both calls are told whether the
                    // task is nofragment.
                    if (pageInfo.isActive() && isSuccessRetain(null))
                        pageInfo.onVisibilityChanged(settings == TaskFragmentType.TFT_NOFRAGMENT);
                    else
                        pageInfo.onStateChanged(true, settings == TaskFragmentType.TFT_NOFRAGMENT);
                    }
                
				/*
				 * The view is disabled unless the fragment is
				 * retained; normal and unclosable tasks show
				 * their progress fragment, nofragment tasks
				 * remove any fragment left under the task tag.
				 */
                if (baseInfo.isViewReady())
                    {
                    final it.medieval.castle.gui.BasePageFragment pageFragment = baseInfo.getView();
                    
                    if (null != pageFragment)
                        {
                        if (!isSuccessRetain(null))
                            pageFragment.setEnabled(false);
                        
                        if ((settings == TaskFragmentType.TFT_NORMAL) || (settings == TaskFragmentType.TFT_UNCLOSABLE))
                            {
                            final A_Ambient ambView = baseInfo.getAmbient();
                            
                            // A page without an ambient, or whose container id is -1, gets no
                            // progress fragment.
                            final int fragId = ((null != ambView) ? ambView.getSecondaryContainerId(targetPage) : -1);
                            
                            if (-1 != fragId)
                                {
                                final BaseFragment progFrag = createFragment(targetPage);
                                
                                if (null != progFrag)
                                    {
                                    final String progTag = baseInfo.getTaskTag();
                                    final android.app.FragmentManager manager = pageFragment.getFragmentManager();
                                    final android.app.FragmentTransaction transaction = manager.beginTransaction();
                                    
                                    final BaseFragment showing = (BaseFragment)manager.findFragmentByTag(progTag);
                                    
                                    // Any fragment still under the tag is removed in the same
                                    // transaction, so only the new one remains.
                                    if (null != showing)
                                        transaction.remove(showing);
                                    
                                    transaction.add(fragId, progFrag, progTag);
                                    transaction.commitAllowingStateLoss();
                                    }
                                }
                            }
                        else if (settings == TaskFragmentType.TFT_NOFRAGMENT)
                            {
                            final String fragTag = baseInfo.getTaskTag();
                            final android.app.FragmentManager fragmentManager = pageFragment.getFragmentManager();
                            final BaseFragment showingFrag = (BaseFragment)fragmentManager.findFragmentByTag(fragTag);
                            
                            if (null != showingFrag)
                                {
                                final android.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                                
                                transaction.remove(showingFrag);
                                transaction.commitAllowingStateLoss();
                                }
                            }
                        }
                    }
				}
		
		// Paired with the release in onFinished or onError.
		WakeLockHelper.acquire();
		// Retention is cleared only after the setup above has used it. A subclass must call
		// setRetainFragment during the run to keep the fragment after success.
		disableRetain();
		}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
    protected void onProgressUpdate(final Object... params)
		{
		final it.medieval.castle.gui.dialog.TypedPreferences[] paramsCopy = (it.medieval.castle.gui.dialog.TypedPreferences[])params;
		
		// Only single-element arrays, as publishPartial sends, are processed.
		if ((null != paramsCopy) && (1 == paramsCopy.length))
			{
			final it.medieval.castle.gui.dialog.TypedPreferences newParams = paramsCopy[0];
			
			if (null != newParams)
				{
				for(final it.medieval.castle.gui.ambient.Page statusPage : targets)
					{
					if (null != statusPage)
						{
                        it.medieval.castle.gui.dialog.TypedPreferences targetPrefs;
                        boolean prepared = isPrepared();
                        
                        if (prepared)
                            {
                            /*
                             * When parameters are prepared, data object
                             * we keep is the one to be updated with input
                             * data (working, page related parameters).
                             */
                            targetPrefs = getWorkingParams(statusPage);
                            
                            // A page with no working map receives the shared incoming object and
                            // is treated as unprepared, so that object is not cleared.
                            if (null != targetPrefs)
                                {
                                targetPrefs.putAll(newParams);
                                }
                            else
                                {
                                targetPrefs = newParams;
                                prepared = false;
                                }
                            }
                        else
                            {
                            /*
                             * Parameters are not prepared,
                             * input data object can
                             * be used directly.
                             */
                            targetPrefs = newParams;
                            }
                        
						final it.medieval.castle.gui.ambient.BasePage statusView =
								statusPage.getState();
						
						if (statusView.isFragmentReady())
                            {
							final BaseFragment activInfo =
									statusView.getFragment();
							
							if (null != activInfo)
                                {
                                activInfo.setData(targetPrefs, false);
                                
                                // Prepared maps are emptied after delivery, so the next update
                                // holds only newly published keys.
                                if (prepared)
                                    targetPrefs.clear();
                                }
                            }
						}
				}
			}
		}
		}
	
	}
