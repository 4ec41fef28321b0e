/*
 * Conflict choices come in pairs: each behaviour has a _ONCE and a _SAVE form. The static isSave
 * tells the two forms apart and returns false for null. isSkip and isJoin test the behaviour
 * whichever form it has.
 */
package it.medieval.castle.gui.worker;

/******************************************************************************
**
**	Conflict policy
**
******************************************************************************/
public enum FileConflictPolicy
{	//--------------------------
	EFC_SKIP_ONCE,
	EFC_SKIP_SAVE,
	EFC_KEEP_ONCE,
	EFC_KEEP_SAVE,
	EFC_JOIN_ONCE,
	EFC_JOIN_SAVE,
	;

	//--------------------------
	public static final boolean
	isSave(final FileConflictPolicy p)
	{	return (p == EFC_SKIP_SAVE	||
		        p == EFC_KEEP_SAVE	||
		        p == EFC_JOIN_SAVE);
	}

	//--------------------------
	public final boolean
	isSkip()
	{	return (this == EFC_SKIP_ONCE ||
		        this == EFC_SKIP_SAVE);
	}

	//--------------------------
	public final boolean
	isJoin()
	{	return (this == EFC_JOIN_ONCE ||
		        this == EFC_JOIN_SAVE);
	}
}
