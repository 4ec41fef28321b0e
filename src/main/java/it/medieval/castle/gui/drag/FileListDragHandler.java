/*
 * Lets a file listing be dropped onto a Bluetooth device row of an expandable list backed by a
 * DeviceListAdapter, which starts a file-share task for that device. accepts attaches a
 * ListEdgeScroller to the list, canHighlight drives its edge scrolling during the drag, and
 * onDragEnded detaches it. The scroller's state therefore lasts for one drag.
 */
package it.medieval.castle.gui.drag;

import android.view.DragEvent;
import android.view.View;
import android.widget.ExpandableListView;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.RemoteDevice;
import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.A_AmbientSendBT;
import it.medieval.castle.gui.ListingInfo;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.devices.DeviceListAdapter;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.OperationType;

// drag/drop filter for share on bluetooth devices in the file listing
public final class FileListDragHandler extends SourceDragHandler
{
	private final ListEdgeScroller scroller = new ListEdgeScroller();
	
	public FileListDragHandler(final Page context) {
		super(context,true);
	}
	
	@Override
	protected final DragFeedbackEntry createFeedback(final View target, final ListingInfo info) {
		if ( target != null && target.getTag() instanceof RemoteDevice ) {
			final RemoteDevice deviceBT = (RemoteDevice)target.getTag();
			return( new DragFeedbackEntry(Boolean.TRUE,R.string.drag_file_share,FileListDragHandler.readDeviceLabel(deviceBT)) );
		}
		return( null );
	}
	
	/**
	 * Builds the label for the feedback message. It uses the device name, falls back to the
	 * address when the name is null or reading it throws, and uses "(n/a)" when both fail.
	 */
	private static final String readDeviceLabel(final RemoteDevice deviceBT) {
		String device_name;
		try {
			device_name = deviceBT.readName(true);
			if ( device_name == null )
				device_name = readDevice(deviceBT);
		} catch ( final Throwable th ) { device_name = readDevice(deviceBT); }
		return( device_name == null ? "(n/a)" : device_name );
	}
	
	private static final String readDevice(final RemoteDevice deviceBT) {
		try {
			return( deviceBT.getAddress() );
		} catch ( final Throwable th ) {
			return( null );
		}
	}
	
	@Override
	protected final Integer findTarget(final View list, final DragEvent event) {
		final ExpandableListView view = (ExpandableListView)list;
		// Converts the drop point to an index among the list's visible children. For example,
		// adapter position 12 with first visible position 9 gives child 3, and a point over no row
		// (-1) gives null.
		final int position = view.pointToPosition(Math.round(event.getX()),Math.round(event.getY()));
		return( position == -1 ? null : Integer.valueOf(position - view.getFirstVisiblePosition()) );
	}
	
	@Override
	protected final boolean accepts(final View list) {
		// The scroller is attached only for lists whose adapter is a DeviceListAdapter. Other
		// views are refused without touching the scroller.
		return( list instanceof ExpandableListView && ((ExpandableListView)list).getExpandableListAdapter() instanceof DeviceListAdapter ? scroller.attach((ExpandableListView)list) : false );
	}
	
	@Override
	protected final boolean dropOn(final View target, final A_Ambient context, final Page owner, final Page browser, final ListingInfo info) {
		if ( target != null && target.getTag() instanceof RemoteDevice ) {
			// The task receives the device address, not its label, and the address is null when
			// reading it failed.
			final String deviceBT = FileListDragHandler.readDevice((RemoteDevice)target.getTag());
			final TypedPreferences p = new TypedPreferences();
			p.put("file_listing",info.listing);
			p.put("r_dev",deviceBT);
			p.put("class_name",A_AmbientSendBT.class.getName());
			owner.getState().runTask(context.getDelegate(),OperationType.OP_FILE_SHARE,p);
			return( true );
		}
		return( false ); // unhandled
	}
	
	@Override
	protected final boolean canHighlight(final View list, final DragEvent event) {
		// Highlighting is allowed only while the list is not scrolling.
		return( scroller.autoScroll((ExpandableListView)list,event.getY()) );
	}
	
	@Override
	protected final void onDragEnded(final View list) {
		scroller.detach((ExpandableListView)list);
	}
}
