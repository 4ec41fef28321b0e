package it.medieval.castle.gui.worker;

/**
 * 
 * Specifies which page navigation operation has been
 * performed.
 *
 */
public enum NavigationType
	{
	PN_NONE,
	PN_GOTO,
	PN_ENTER,
	PN_LEAVE,
	PN_BACKTO;
	
	
	public final boolean isNavigating()
	    {
	    return (this != PN_NONE);
	    }
	
	}
