/*
 * Base for workers whose progress interval follows a registry "fullstat" flag: 1000 ms when the
 * flag is set, 3000 ms otherwise. When disableRetain returns true, the worker listens to
 * WorkerRegistry results from onPreExecute until onError or onFinished.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.ambient.Page;

abstract class StatsWorker extends StoppableWorker implements ResultListener {

	StatsWorker(Page[] pages, BatchCallback callback, OperationType type, TypedPreferences params, boolean retain) {
		super(pages, callback, type, params, retain);
		// isPrepared runs during construction, before subclass fields are initialized; a false
		// result writes fullstat false into this task's registry entry.
		boolean b = isPrepared();
		if(!b) {
			final WorkerRegistry object = WorkerRegistry.find(this.taskId);
			if(object != null)
				object.values.put("fullstat", b);
		}
		setUpdateInterval((b ? 1000L : 3000L));
	}

	@Override
	public final void onResult(TypedPreferences result) {
		// A result without "fullstat" counts as true.
		if(result.getBooleanOrDefault("fullstat", true))
			setUpdateInterval(1000L);
		else setUpdateInterval(3000L);
	}

	protected boolean isPrepared() {
		return true;
	}

	protected boolean disableRetain() {
		return true;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(this.disableRetain())
			WorkerRegistry.addListener(this.taskId, this);
	}

	@Override
	protected void onError(Throwable error) {
		if(this.disableRetain())
			WorkerRegistry.removeListener(this.taskId, this);
		super.onError(error);
	}

	@Override
	protected void onFinished(Throwable error) {
		if(this.disableRetain())
			WorkerRegistry.removeListener(this.taskId, this);
		super.onFinished(error);
	}

}
