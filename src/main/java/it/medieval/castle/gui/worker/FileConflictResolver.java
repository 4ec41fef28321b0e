/*
 * Single-method contract that picks a FileConflictPolicy for a conflict between two items, given
 * the keepPolicy and autoResolve flags.
 */
package it.medieval.castle.gui.worker;

/******************************************************************************
**
**	Conflict resolver
**
******************************************************************************/
public interface FileConflictResolver
{	//--------------------------
	public FileConflictPolicy
	resolve(Object parentItem, Object testItem,
		 boolean keepPolicy, boolean autoResolve);
}
