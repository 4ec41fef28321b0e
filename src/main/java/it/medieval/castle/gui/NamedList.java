package it.medieval.castle.gui;

import java.util.Iterator;
import java.util.Vector;

/**
 * Simple named generic list of NamedItem.
 */

public final class NamedList extends Vector
{
/*- Public Members.---------------------------------------------------------*/
	
	public final String name;
	
/*- Public constructors. ---------------------------------------------------*/
	
	public NamedList(final String name)
	{
		super();  
		
		// The name is fixed for the list's lifetime.
		this.name = name;
	}
	
/*- Public methods. --------------------------------------------------------*/
	
	/**
	 * Find the first NamedItem in this list matching the supplied name.
	 * 
	 * @param name The name to match upon.
	 * @return The first NamedItem with an name that equals the supplied name, or null.
	 */
	
	public final NamedItem findByName(String name)
	{
		// A null name never matches. Null elements are skipped, and an element that is not a
		// NamedItem throws ClassCastException.
		if(name != null)
		{
			Iterator it = this.iterator();
			while(it.hasNext() == true)
			{
				final NamedItem item = (NamedItem)it.next();
				if(item != null && name.equals(item.name) == true)
					return(item);
			}
		}
		
		return(null);
	}
}
