/*
 * Declares the two hooks that bracket a batch operation, onBatchBegin and onBatchEnd. Each hook
 * receives the pages involved, the operation type and the typed arguments.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

/******************************************************************************
**
**	Batch operation callback
**
******************************************************************************/
public interface BatchCallback
{	//--------------------------
	public void onBatchBegin(Page[] items, OperationType type, TypedPreferences args);
	public void onBatchEnd(Page[] items, OperationType type, TypedPreferences args);
}
