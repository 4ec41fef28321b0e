package it.medieval.castle.gui.thumbnail;

import android.graphics.Bitmap;

import it.medieval.castle.cache.FileItem;

/**
 * Loader di Thumbnail costruito sopra BitmapFactory.
 */
final class ImageLoader extends DecodedBitmapLoader
{
	/**
	 * Costruttore di default della classe.
	 */
	public ImageLoader(final FileItem item)
	{
		super(item);
	}
	
	@Override
	protected final Bitmap decodeSource(final Object o)
	{
		// Each decode pass reopens the item's stream, which is what the two-pass decode requires.
		return this.decodeFromItem((FileItem)o);
	}
	
	@Override
	public final Thumbnail load()
	{
		return this.isCancelled() ? null : Thumbnail.ofBitmap(this.decode(this.item));
	}
}
