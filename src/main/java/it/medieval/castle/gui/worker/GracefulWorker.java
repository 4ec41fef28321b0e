/*
 * Finishes an edit without a fragment. After the base background work, it releases the first
 * editable's result and returns its error, or null when there is no editable. A "graceful"
 * parameter, read once at construction, suppresses the error notice. The first source's ambient is
 * cleared on both the finish and error paths. isEnabledFor always returns false.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

final class GracefulWorker extends StoppableWorker
{
	/**
	 * False when params is null or lacks the key.
	 */
	private final boolean graceful;

	GracefulWorker(final Page[] sources,
		final BatchCallback callback, final OperationType operation,
		final TypedPreferences params, final boolean reusable) {
		super(sources, callback, operation, params, reusable);
		graceful=this.params!=null ?
			this.params.getBooleanOrDefault("graceful", false).booleanValue() :
			false;
	}

	@Override
	public final TaskFragmentType getSettings() {
		return TaskFragmentType.TFT_NOFRAGMENT;
	}

	@Override
	public final BaseFragment createFragment(final Page source) {
		return null;
	}

	@Override
	protected final boolean isEnabledFor(final BrowserSession book) {
		return false;
	}

	@Override
	protected final Throwable runInBackground(final Void... args) {
		super.runInBackground(args);
		// The release is called with true, and whatever Throwable it returns becomes the task's
		// error.
		return firstEditable==null ? null : firstEditable.releaseResult(true);
	}

	@Override
	protected final void onFinished(Throwable error) {
		if (!graceful && error!=null)
			showErrorNotice(2131297128, error);
		// The ambient is cleared regardless of the graceful flag, and before the superclass
		// finishes.
		clearAmbient(firstSource.getDescriptor());
		super.onFinished(error);
	}

	@Override
	protected final void onError(final Throwable error) {
		if (!graceful && error!=null)
			showErrorNotice(2131297128, error);
		clearAmbient(firstSource.getDescriptor());
		super.onError(error);
	}
}
