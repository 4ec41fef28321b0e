package it.medieval.castle.gui.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;

import it.medieval.castle.cache.FileItem;

/**
 * Loader di Bitmap di classica decodifica.
 */
abstract class DecodedBitmapLoader extends BitmapLoader
{
	/**
	 * Costruttore di default della classe.
	 */
	public DecodedBitmapLoader(final FileItem item)
	{
		super(item);
	}
	
	/**
	 * Decodifica tutta la sorgente dati, iniziando con la lettura delle dimensioni!
	 * La sorgente dati viene decodificata due volte: prima per le dimensioni,
	 * poi per l'immagine scalata.
	 * 
	 * @param source Sorgente dati. Deve essere sempre la stessa.
	 * 
	 * @return Bitmap decodificata.
	 */
	protected final Bitmap decode(final Object source)
	{
		final Bitmap b;
		Bitmap thumb;
		final Options o;
		final int real_w, real_h, decode_w, decode_h;
		
		thumb = null;
		
		o = this.createBoundsOptions();
		// The source is decoded twice, so it must be re-readable: either the same byte array, or
		// an item that is reopened on each call.
		this.decodeSource(source);
		
		// A failed bounds pass, including a null source, leaves the size non-positive and gives
		// null.
		if(o.outWidth > 0 && o.outHeight > 0)
		{
			if(!this.isCancelled())
			{
				this.computeOptions(real_w = o.outWidth, real_h = o.outHeight);
				
				if((b = this.decodeSource(source)) != null)
				{
					decode_w = b.getWidth();
					decode_h = b.getHeight();
					
					if(decode_w > 0 && decode_h > 0)
						thumb = scaleBitmap(b, real_w, real_h, decode_w, decode_h);
					else
						b.recycle();
				}
			}
		}
		
		return thumb;
	}
	
	/**
	 * Implementazione pura di decodifica della sorgente.
	 * 
	 * @param source Oggetto di riferimento.
	 * @return Bitmap o null.
	 */
	protected abstract Bitmap decodeSource(final Object source);
}
