/*
 * Turns pinch gestures on the explorer list into item-spacing changes. Each scale step multiplies
 * the current item height by the gesture's scale factor. When the list accepts the new spacing,
 * the adapter rebinds and the zoom controller refreshes. Gestures are refused while the list is
 * disabled or the adapter is empty.
 */
package it.medieval.castle.gui.file_explorer;

import android.view.ScaleGestureDetector;
import android.widget.AbsListView;

import it.medieval.castle.gui.file_explorer.widget.ZoomController;

public class ZoomScaleListener implements DragCallback {

	protected final ExplorerListView zoomModel;
	protected final ZoomController zoomController;
	protected final ExplorerListAdapter itemAdapter;

	public ZoomScaleListener(ExplorerListView zoomModel, ZoomController zoomController, ExplorerListAdapter itemAdapter) {
		this.zoomModel = zoomModel;
		this.zoomController = zoomController;
		this.itemAdapter = itemAdapter;
	}

	@Override
	public void onItemPicked(AbsListView view, int index) { }

	@Override
	public void onItemDragged(AbsListView view, int index) { }

	@Override
	public final boolean onScale(ScaleGestureDetector detector) {
		if (!zoomModel.isEnabled() || itemAdapter.isEmpty()) {
			return false;
		} else if (zoomModel.setItemSpacing(zoomModel.getItemHeight() * detector.getScaleFactor())) {
			itemAdapter.notifyDataSetChanged();
			zoomController.refresh();
		}
		return true;
	}

	@Override
	public final boolean onScaleBegin(ScaleGestureDetector detector) {
		if (!zoomModel.isEnabled() || itemAdapter.isEmpty()) {
			return false;
		}
		zoomController.keepVisible();
		return true;
	}

	@Override
	public final void onScaleEnd(ScaleGestureDetector detector) {
		zoomController.show();
	}
}
