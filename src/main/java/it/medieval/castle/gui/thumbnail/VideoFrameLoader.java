package it.medieval.castle.gui.thumbnail;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.httpd.FileServer;
import it.medieval.castle.gui.httpd.FileServerFactory;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base per i Loader che estraggono dati tramite MediaMetadataRetriever
 * in un Thread separato.
 */
abstract class VideoFrameLoader extends BitmapLoader implements Runnable
{
	// Risultato richiesto.
	private final AtomicReference resultRef;
	
	// Retriever in uso.
	private final AtomicReference retrieverRef;
	
	// Eventuale Server utilizzato.
	private FileServer source;
	
	/**
	 * Costruttore standard di base della classe.
	 */
	public VideoFrameLoader(final FileItem item)
	{
		super(item);
		
		this.resultRef = new AtomicReference();
		this.retrieverRef = new AtomicReference();
	}
	
	/**
	 * Scala il Frame alle dimensioni del Thumbnail, deallocando l'originale.
	 * 
	 * NB: Metodo statico e deallocante.
	 * 
	 * @param b Frame del Video.
	 * @return Frame "scalato", altrimenti null.
	 */
	protected static final Bitmap scaleFrame(Bitmap b)
	{
		final int real_w, real_h;
		
		if(b != null)
		{
			// A full-size frame has equal real and decoded sizes. Frames with zero size are
			// recycled and yield null.
			if((real_w = b.getWidth()) > 0 && (real_h = b.getHeight()) > 0)
				b = scaleBitmap(b, real_w, real_h, real_w, real_h);
			else
			{
				b.recycle();
				b = null;
			}
		}
		
		return b;
	}
	
	/**
	 * Restituisce il Risultato al Metodo che aspetta sulla wait() in blocco.
	 */
	private final void setResult(final Object o)
	{
		synchronized(this.resultRef)
		{
			this.resultRef.set(o);
			// The waiting caller is woken both on completion and on cancel.
			this.resultRef.notify();
		}
	}
	
	/**
	 * Termina il Server sorgente, se presente.
	 */
	private final void finishSource(final boolean full_stop)
	{
		// A server exists only for items with no local file.
		if(this.file == null && this.source != null)
			this.source.stop(full_stop);
	}
	
	/**
	 * Rilascia il MediaRetriever dal Thread, lavora con Null-Safety.
	 */
	private static final void releaseRetriever(final MediaMetadataRetriever mmr)
	{
		if(mmr != null)
		{
			try
			{
				mmr.release();
			}
			catch(Throwable t)
			{
				// Ignora...
			}
		}
	}
	
	/**
	 * Avvia l'estrazione in un nuovo Thread e resta in attesa del risultato.
	 * 
	 * @return Risultato dell'estrazione, oppure null.
	 */
	private final Object decodeStream() throws InterruptedException
	{
		synchronized(this.resultRef)
		{
			// Legge il Frame...
			new Thread(this).start();
			this.resultRef.wait();
		}
		
		return this.resultRef.get();
	}
	
	/**
	 * Implementazione concreta dell'estrazione dei dati dall'oggetto
	 * MediaMetadataRetriever preliminarmente configurato.
	 * 
	 * @param mmr MediaMetadataRetriever da interrogare.
	 * @return Oggetto estratto. Attenzione: può essere null!
	 */
	protected abstract Object extract(final MediaMetadataRetriever mmr);
	
	@Override
	public final void cancel()
	{
		super.cancel();
		// The source server gets a partial stop, and the waiter is released with null without
		// waiting for the worker.
		this.finishSource(false);
		this.setResult(null);
	}
	
	/**
	 * Wrapper protetto di decodeStream().
	 * 
	 * @return Risultato, SEMPRE NULL IN CASO DI ERRORE.
	 */
	protected final Object closeStream()
	{
		Object ret;
		
		try
		{
			ret = this.decodeStream();
		}
		catch(Throwable t)
		{
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Configura il Retriever ed esegue l'estrazione nel Thread separato,
	 * restituendo il risultato al chiamante in attesa.
	 */
	@Override
	public final void run()
	{
		MediaMetadataRetriever mmr;
		String url;
		Object ret;
		
		ret = null;
		
		// No retriever is created if the loader was cancelled before the worker started.
		if(!this.isCancelled())
			this.retrieverRef.set(new MediaMetadataRetriever());
		
		if(!this.isCancelled())
		{
			try
			{
				// Configura il Retriever, in locale o tramite Server.
				if(this.file == null)
				{
					// Il file non è locale: serve un URL.
					this.source = FileServerFactory.create(this.item);
					
					if((url = this.source.getUrl()) != null &&
					   (mmr = (MediaMetadataRetriever)this.retrieverRef.get()) != null)
						mmr.setDataSource(url, new HashMap());
				}
				else if((mmr = (MediaMetadataRetriever)this.retrieverRef.get()) != null)
					mmr.setDataSource(this.file.getPath());
				
				// Esegue l'estrazione reale.
				ret = !this.isCancelled() ? this.extract((MediaMetadataRetriever)this.retrieverRef.get()) : null;
			}
			catch(Throwable t)
			{
				// Ignora...
			}
			finally
			{
				// The retriever is released and the server fully stopped on every path, including
				// exceptions.
				VideoFrameLoader.releaseRetriever((MediaMetadataRetriever)this.retrieverRef.getAndSet(null));
				this.finishSource(true);
			}
		}
		else
			VideoFrameLoader.releaseRetriever((MediaMetadataRetriever)this.retrieverRef.getAndSet(null));
		
		// Restituisce il risultato al chiamante.
		this.setResult(ret);
	}
}
