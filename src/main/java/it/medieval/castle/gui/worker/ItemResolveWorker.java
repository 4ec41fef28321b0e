package it.medieval.castle.gui.worker;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.util.CodedException;
import it.medieval.castle.cache.FileItem;

final class ItemResolveWorker extends TargetSelectWorker
{
	ItemResolveWorker(final Page[] sources, final BatchCallback callback,
		final OperationType operation, final TypedPreferences params,
		final boolean reusable) {
		super(sources, callback, operation, params, reusable);
	}

	@Override
	protected final FileItem resolveItem(final String key,
		final FileItem parent) throws CodedException {
		// Creates the key as a folder inside parent. The lifecycle is passed so the lookup can be
		// cancelled.
		return parent.openChild(key, Boolean.TRUE, lifecycle);
	}

	@Override
	protected final int getErrorResId() {
		return 2131297130;
	}
}
