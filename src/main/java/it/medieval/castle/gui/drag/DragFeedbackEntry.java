/*
 * Holds an accept or refuse flag, a message resource id and optional format arguments, and passes
 * them to a DragFeedback.
 */
package it.medieval.castle.gui.drag;

import it.medieval.castle.gui.DragFeedback;

final class DragFeedbackEntry
{
	public final Boolean flag;
	private final int messageId;
	private final Object[] args;
	
	public DragFeedbackEntry(final Boolean flag, final int messageId, final Object ... args) {
		this.flag = flag;
		this.messageId = messageId;
		this.args = args;
	}
	
	public final void deliver(final DragFeedback target) {
		// Null or empty args use the overload without arguments.
		if ( target != null )
			if ( args != null && args.length > 0 )
				target.showMessage(flag,messageId,args);
			else target.showMessage(flag,messageId);
	}
}
