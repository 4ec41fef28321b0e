/*
 * Lists the checksum kinds and maps a tree path to one by asking the resource cache whether it
 * matches each checksum hot category, CRC first, then MD5, then SHA, returning null if none match.
 */
package it.medieval.castle.gui;

import it.medieval.castle.category.store.HotCategory;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.category.store.TreePath;

public enum ChecksumType
{
	CFT_CRC,
	CFT_MD5,
	CFT_SHA;
	
	// Detect a checksum type from TreePath
	//
	public final static ChecksumType detect(final TreePath path)
	{
		return(ResourceCache.getInstance().matchesHotType(path, HotCategory.HOT_CHECKSUM_CRC) ? CFT_CRC :
			   ResourceCache.getInstance().matchesHotType(path, HotCategory.HOT_CHECKSUM_MD5)	?	CFT_MD5 :
			   ResourceCache.getInstance().matchesHotType(path, HotCategory.HOT_CHECKSUM_SHA)	? CFT_SHA : null);
	}
}
