package it.medieval.castle.gui.thumbnail;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import it.medieval.castle.util.MediaUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap di anteprima. Può contenere più frame per generare un'animazione
 * quando richiesta.
 */
public final class Thumbnail
{
	// Frame, ovvero l'immagine.
	private final Bitmap bitmap;
	
	// Frame per l'animazione.
	private final Bitmap[] frames;
	
	/*
	 * Costruttore privato.
	 */
	private Thumbnail(final Bitmap bitmap)
	{
		this.bitmap = bitmap;
		this.frames = null;
	}
	
	/*
	 * Costruttore protetto.
	 */
	protected Thumbnail(final Bitmap bitmap, final Bitmap[] frames)
	{
		this.bitmap = bitmap;
		this.frames = frames;
	}
	
	/**
	 * Costruttore di Comodo di Thumbnail.
	 */
	static final Thumbnail ofBitmap(final Bitmap bitmap)
	{
		// A null bitmap gives a null Thumbnail, never an empty one.
		return bitmap != null ? new Thumbnail(bitmap) : null;
	}
	
	/**
	 * Genera un Thumbnail leggendolo da File e restituendolo, o null se non riuscito.
	 * Può leggere tutti i frame o solo il primo.
	 * 
	 * @throws IOException
	 */
	static final Thumbnail readFromFile(final File file, final boolean allFrames) throws IOException
	{
		FileInputStream in;
		Thumbnail thumb;
		boolean success;
		Bitmap[] frames;
		int count;
		
		in = null;
		thumb = null;
		
		try
		{
			in = new FileInputStream(file);
			
			// Legge il numero di frame presenti..
			if((count = new DataInputStream(in).readInt()) > 0)
			{
				if(count == 1)
				{
					// Immagine singola.
					thumb = ofBitmap(BitmapFactory.decodeStream(in, null, null));
				}
				else
				{
					BitmapRegionDecoder dec;
					int height, width;
					Rect rect;
					
					dec = null;
					// With allFrames, rows 1 to count-1 are read and row 0 is skipped. Otherwise
					// only row 0 is read.
					frames = new Bitmap[allFrames ? count - 1 : 1];
					success = false;
					
					try
					{
						dec = BitmapRegionDecoder.newInstance(in.getFD(), false);
						
						// Adesso cerchiamo di ricostruire l'Immagine.
						width = dec.getWidth();
						// Frames are stacked vertically at equal height. For example, a 384 px
						// image with count 4 gives 96 px frames.
						height = dec.getHeight() / count;
						
						// Regione del primo frame...
						rect = new Rect(0, 0, width, height);
						
						if(frames.length > 1)
						{
							int i;
							
							// Legge tutti i frame successivi...
							for(i = 0; i < frames.length; i++)
							{
								// The rectangle is shifted before each decode, which is why the
								// first frame read is row 1.
								rect.top += height;
								rect.bottom += height;
								
								frames[i] = dec.decodeRegion(rect, new BitmapFactory.Options());
							}
						}
						else
							frames[0] = dec.decodeRegion(rect, new BitmapFactory.Options());
						
						success = true;
					}
					finally
					{
						// Partly decoded frames are recycled on failure. The decoder is released
						// in every case.
						if(!success)
							BitmapUtils.recycleAll(frames);
						
						BitmapUtils.recycleDecoder(dec);
					}
					
					// Crea il Thumbnail giusto...
					thumb = frames.length == 1 ? ofBitmap(frames[0]) : new Thumbnail(null, frames);
				}
			}
		}
		finally
		{
			BitmapUtils.closeQuietly(in);
		}
		
		return thumb;
	}
	
	/**
	 * Genera un Drawable dal Thumbnail.
	 * Se sono presenti più frame e l'animazione è abilitata, genera un'animazione.
	 */
	public final Drawable toDrawable(final Resources r)
	{
		final Drawable d;
		
		// Animation requires at least two frames and animation being enabled. Otherwise the single
		// bitmap is used, and null is returned when there is none.
		if(this.frames != null && this.frames.length > 1 && ThumbConfig.isAnimated())
		{
			final AnimationDrawable anim;
			final int delay;
			
			delay = ThumbConfig.getDelay();
			anim = new AnimationDrawable();
			d = anim;
			
			for(Bitmap b : this.frames)
				anim.addFrame(new BitmapDrawable(r, b), delay);
			
			anim.setOneShot(false);
		}
		else
			d = this.bitmap != null ? new BitmapDrawable(r, this.bitmap) : null;
		
		return d;
	}
	
	/**
	 * Rilascia la memoria delle Bitmap sottostanti.
	 */
	public final void recycle()
	{
		BitmapUtils.recycleBitmap(this.bitmap);
		BitmapUtils.recycleAll(this.frames);
	}
	
	/**
	 * Salva tutti i frames contenuti nel Thumbnail su File.
	 * 
	 * @param file File di creazione incondizionata.
	 * @return True se l'operazione è riuscita, False altrimenti.
	 * 
	 * @throws IOException
	 */
	final boolean writeToFile(final File file) throws IOException
	{
		FileOutputStream out;
		Bitmap bitmap;
		boolean success;
		int length;
		
		out = null;
		success = false;
		
		if(file != null && this.bitmap != null)
		{
			bitmap = null;
			
			try
			{
				// Crea l'immagine finale contenente tutti i frame forniti...
				length = 1 + (this.frames != null ? this.frames.length : 0);
				
				// With any extra frame, everything is drawn into a vertical strip. For
				// example, a 96 px bitmap plus 3 frames gives length 4 and a strip 384 px high.
				if(length > 1)
				{
					// Array di Frames, generazione sprite bitmap...
					final Canvas canvas;
					final int width, height;
					float y;
					
					width = this.bitmap.getWidth();
					height = this.bitmap.getHeight();
					bitmap = Bitmap.createBitmap(width, height * length, this.bitmap.getConfig());
					
					// Genera l'immagine concatenando le bitmap nel nuovo canvas...
					canvas = new Canvas(bitmap);
					canvas.drawBitmap(this.bitmap, 0, 0, null);
					
					y = height;
					
					for(Bitmap frame : this.frames)
					{
						canvas.drawBitmap(frame, 0, y, null);
						y += height;
					}
				}
				else
					bitmap = this.bitmap;
				
				out = new FileOutputStream(file);
				// The frame count is written before the image, matching what readFromFile expects.
				new DataOutputStream(out).writeInt(length);
				
				success = MediaUtils.saveBitmap(bitmap, out);
			}
			finally
			{
				// Only the temporary strip is recycled here, never the Thumbnail's own bitmap.
				if(bitmap != this.bitmap)
					BitmapUtils.recycleBitmap(bitmap);
				
				BitmapUtils.closeQuietly(out);
			}
		}
		
		return success;
	}
}
