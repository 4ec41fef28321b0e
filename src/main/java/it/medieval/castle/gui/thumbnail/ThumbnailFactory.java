/*
 * Chooses a thumbnail loader for a file item by testing its source type against hot categories,
 * and decides whether an item should get a thumbnail at all. createLoader returns a loader for the
 * first category that matches: image, audio, video, contact, then Android package. It returns null
 * when the item or its source type is null, when no category matches, or when a lookup throws.
 * isHotFile tests the same five categories, but only for plain files and only when the extra-flag
 * check passes.
 */
package it.medieval.castle.gui.thumbnail;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.category.store.HotCategory;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.category.store.TreePath;

import java.util.EnumSet;

/**
 * Factory di ThumbnailLoader.
 */
final class ThumbnailFactory
{
	/**
	 * Genera un Loader per il File specificato.
	 */
	static final ThumbnailLoader createLoader(final FileItem item)
	{
		final TreePath tp;
		
		if(item != null)
		{
			if((tp = item.getSourceType()) != null)
			{
				// The order of the tests decides the loader when a source type matches more than
				// one category.
				try
				{
					// Scegliamo il Thumbnail Loader adatto...
					if(ResourceCache.getInstance().matchesHotType(tp, HotCategory.HOT_IMAGE))
						return new ImageLoader(item);
					else if(ResourceCache.getInstance().matchesHotType(tp, HotCategory.HOT_AUDIO))
						return new EmbeddedPictureLoader(item);
					else if(ResourceCache.getInstance().matchesHotType(tp, HotCategory.HOT_VIDEO))
						return new VideoFrameSequenceLoader(item);
					else if(ResourceCache.getInstance().matchesHotType(tp, HotCategory.HOT_CONTACT))
						return new ContactPhotoLoader(item);
					else if(ResourceCache.getInstance().matchesHotType(tp, HotCategory.HOT_ANDROID))
						return new AppIconLoader(item);
				}
				catch(Throwable t)
				{
					// Ignora e continua...
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Restituisce se il File è un "Hot File", ovvero se ha un Thumbnail.
	 */
	static final boolean isHotFile(final FileItem item)
	{
		final TreePath tp;
		
		if(item != null)
		{
			if(item.getType() == ItemType.IT_FILE)
			{
				// An item with extra 57349 set to Boolean.TRUE still qualifies if extra 57356
				// holds any non-null value.
				if(item.getExtra(57349) != Boolean.TRUE || item.getExtra(57356) != null)
				{
					if((tp = item.getSourceType()) != null)
					{
						try
						{
							// Failures inside the lookup are swallowed and end at the false return
							// below.
							return ResourceCache.getInstance().matchesAnyHotType(tp, EnumSet.of(HotCategory.HOT_IMAGE,
																								HotCategory.HOT_AUDIO,
																								HotCategory.HOT_VIDEO,
																								HotCategory.HOT_CONTACT,
																								HotCategory.HOT_ANDROID));
						}
						catch(Throwable t)
						{
							// Ignora e continua...
						}
					}
				}
			}
		}
		
		return false;
	}
}
