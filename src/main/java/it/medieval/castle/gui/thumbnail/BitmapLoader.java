package it.medieval.castle.gui.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.Point;

import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.cache.FileItem;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wrapper all'interno di un ThumbnailLoader per CENTRALIZZARE tutti i dettagli
 * della gestione di uno Stream e delle opzioni di decifrata bitmap.
 */
abstract class BitmapLoader extends ThumbnailLoader
{
	// Opzioni.
	private final AtomicReference optionsRef;
	
	// Stream.
	private final AtomicReference streamRef;
	
	/**
	 * Costruttore standard.
	 */
	public BitmapLoader(final FileItem item)
	{
		super(item);
		
		this.optionsRef = new AtomicReference();
		this.streamRef = new AtomicReference();
	}
	
	/**
	 * Scala una Bitmap fino alle dimensioni del Thumbnail, andandola a deallocare.
	 * 
	 * @param b Bitmap da scalare e deallocare.
	 * @param real_w Larghezza reale del File.
	 * @param real_h Altezza reale del File.
	 * @param decode_w Larghezza della Bitmap.
	 * @param decode_h Altezza della Bitmap.
	 * 
	 * @return Nuova Bitmap scalata dalla Bitmap di input, o l'input se già della dimensione corretta.
	 */
	protected static final Bitmap scaleBitmap(Bitmap b, final int real_w, final int real_h, final int decode_w, final int decode_h)
	{
		final Matrix matrix;
		final Point pt;
		final Bitmap scaled;
		
		// Scaling happens only when the decoded size exceeds the thumbnail size; otherwise the
		// input is returned unchanged. The input is recycled even if createBitmap fails.
		if(decode_w > ThumbConfig.getThumbWidth() || decode_h > ThumbConfig.getThumbHeight())
		{
			matrix = new Matrix();
			pt = MediaUtils.scaleToFit(matrix, real_w, real_h, decode_w, decode_h,
									   ThumbConfig.getScaleX(), ThumbConfig.getScaleY());
			
			try
			{
				scaled = Bitmap.createBitmap(b, 0, 0, pt.x, pt.y, matrix, true);
			}
			finally
			{
				b.recycle();
			}
			
			b = scaled;
		}
		
		return b;
	}
	
	/**
	 * Chiude lo stream con sicurezza.
	 */
	private final void closeStream()
	{
		BitmapUtils.closeQuietly((Closeable)this.streamRef.getAndSet(null));
	}
	
	/**
	 * Decodifica dal solo StreamRef attuale, eventualmente includendo le Opzioni di decode,
	 * dopodichè chiude lo Stream.
	 * 
	 * @return Bitmap decodificata senza ridimensionamenti, o null se c'è un errore.
	 */
	private final Bitmap decodeStream()
	{
		try
		{
			// The stream is always closed afterwards, whether the decode succeeds or fails.
			return BitmapFactory.decodeStream((InputStream)this.streamRef.get(), null, (Options)this.optionsRef.get());
		}
		catch(Throwable t)
		{
			return null;
		}
		finally
		{
			this.closeStream();
		}
	}
	
	/**
	 * Funzione parziale di decodifica di uno Stream.
	 * 
	 * @param item File da aprire.
	 * @return Bitmap di interesse, null se cancellato o in caso di errore.
	 */
	protected final Bitmap decodeFromItem(final FileItem item)
	{
		Bitmap b;
		
		b = null;
		
		try
		{
			// Cancel runs under the same lock. Either cancel closes this new stream, or the
			// cancelled flag is seen here and no stream is opened.
			synchronized(this.streamRef)
			{
				this.streamRef.set(this.isCancelled() ? null : new BufferedInputStream(item.openStream(), ((Integer)item.getExtra(57344)).intValue()));
			}
			
			b = this.decodeStream();
		}
		catch(Throwable t)
		{
			// Ignora...
		}
		
		return b;
	}
	
	/**
	 * Funzione PARZIALE di decodifica di un array di byte.
	 * 
	 * @param bytes Sorgente dati binari.
	 * @return Bitmap di interesse, null in caso di errore.
	 */
	protected final Bitmap decodeBytes(final byte[] bytes)
	{
		Bitmap b;
		
		b = null;
		
		try
		{
			// Any failure, including a null array, results in null.
			b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, (Options)this.optionsRef.get());
		}
		catch(Throwable t)
		{
			// Ignora...
		}
		
		return b;
	}
	
	/**
	 * Imposta/resetta le Opzioni di Decifrata di una Bitmap.
	 * Il metodo deve essere utilizzato per ottenere una possibile via di annullamento.
	 * 
	 * @return Opzioni configurate.
	 */
	protected final Options computeOptions(final int real_w, final int real_h)
	{
		final Options o;
		final int scale;
		
		// The sample size is a power of two. For example, scale 3 gives inSampleSize 8, which
		// decodes at 1/8 width and 1/8 height.
		scale = (int)MediaUtils.logScaleWithBase(real_w, real_h, ThumbConfig.getScaleX(), ThumbConfig.getScaleY());
		
		if(scale > 0)
			(o = new Options()).inSampleSize = 1 << scale;
		else
			o = new Options();
		
		// Setta il Container...
		this.optionsRef.set(o);
		return o;
	}
	
	/**
	 * Tiene traccia, sotto sincronizzazione, di un Inputstream.
	 * Se fornito, non va chiuso! Verrà chiuso alla cancellazione o dopo la decodifica.
	 * 
	 * @param stream Stream da Tracciare, restituito.
	 * 
	 * @return Lo stesso Stream fornito.
	 */
	protected final InputStream trackStream(final InputStream stream)
	{
		synchronized(this.streamRef)
		{
			this.streamRef.set(stream);
			return stream;
		}
	}
	
	/**
	 * Interrompe l'esecuzione e l'eventuale decodifica in corso.
	 * Quindi CHIUDE LO STREAM.
	 */
	public void cancel()
	{
		// Interrompe l'eventuale Decifrata...
		final Options o;
		// The decode is asked to stop first, so a blocked BitmapFactory call can return before its
		// stream is closed.
		if((o = (Options)this.optionsRef.get()) != null)
			o.requestCancelDecode();
		
		// Dopodichè, invalida lo stream...
		synchronized(this.streamRef)
		{
			super.cancel();
			
			this.closeStream();
		}
	}
	
	/**
	 * Funzione per creare le opzioni di sola decodifica dei Bounds dell'Immagine.
	 * 
	 * @return Opzioni configurate. 
	 */
	protected final Options createBoundsOptions()
	{
		final Options o;
		
		(o = new Options()).inJustDecodeBounds = true;
		this.optionsRef.set(o);
		
		return o;
	}
}
