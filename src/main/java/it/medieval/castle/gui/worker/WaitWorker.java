/*
 * Counts down a delay in steps of at most 500 ms, publishing the time left each step and a final
 * zero when stopped, interrupted or done.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

final class WaitWorker extends WorkerTask2 {

	// Custom fields
	private final TaskFragmentType waitType;
	private final long waitDelay;
	
	// Constructor
	WaitWorker(final Page[] ambients, final BatchCallback callback, final OperationType opType, final TypedPreferences pref, final boolean retain) {
		super(ambients, callback, opType, pref, retain);
		waitType = (params == null) ? null : (TaskFragmentType)params.get("wait_type");
		// 30 seconds when no parameters are given; otherwise wait_delay or its default.
		waitDelay = (params == null) ? 30000L : params.getLongOrDefault("wait_delay").longValue();
	}
	
	@Override
	public final TaskFragmentType getSettings() {
		// The wait_type parameter, when present, overrides the base class's fragment setting.
		return (waitType != null) ? waitType : super.getSettings();
	}
	
	@Override
	protected final Throwable runInBackground(final Void ... params) {
		long remaining = waitDelay;
		InterruptedException error = null;
		super.runInBackground(params);
		final TypedPreferences prefs = new TypedPreferences();
		
		// Wait
		while (!this.isReusable() && remaining > 0) {
			try {
				prefs.put("counter", remaining);
				this.publishPartial(prefs, false);
				// Steps are capped at 500 ms, so 1200 ms publishes 1200, 700 and 200 before
				// ending.
				final long wait = (remaining < 500L) ? remaining : 500L;
				Thread.sleep(wait);
				remaining -= wait;
			} catch (InterruptedException exc) {
				// An interrupt ends the wait early and is returned as the task's result.
				error = exc;
				break;
			}
		}
		
		// Terminator
		prefs.put("counter", 0L);
		// Forced update so the countdown always ends at zero.
		this.publishPartial(prefs, true);
		
		// Done
		return error;
	}
	
	@Override
	public final BaseFragment createFragment(final Page ambient) {
		// No countdown dialog for untargeted pages or when the setting is TFT_NOFRAGMENT.
		if (!containsTarget(ambient) || getSettings() == TaskFragmentType.TFT_NOFRAGMENT)
			return null;
		return CountdownDialog.newInstance(taskId, ambient, getPendingProgress(ambient));
	}
}
