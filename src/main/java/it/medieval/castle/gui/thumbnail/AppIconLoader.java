package it.medieval.castle.gui.thumbnail;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import it.medieval.castle.cache.FileItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Loader di Icona di una APK.
 */
final class AppIconLoader extends ThumbnailLoader
{
	// Inputstream (se necessario).
	private final AtomicReference streamRef;
	
	/**
	 * Costruttore della classe.
	 */
	public AppIconLoader(final FileItem item)
	{
		super(item);
		this.streamRef = new AtomicReference();
	}
	
	/**
	 * Chiude lo stream aperto.
	 */
	private final void closeStream()
	{
		try
		{
			final InputStream stream;
			
			// getAndSet(null) ensures that concurrent close calls from load and cancel close the
			// stream at most once.
			if((stream = (InputStream)this.streamRef.getAndSet(null)) != null)
				stream.close();
		}
		catch(Throwable t)
		{
			// Ignora...
		}
	}
	
	@Override
	public final void cancel()
	{
		super.cancel();
		// Closing the stream unblocks a read in progress inside load().
		this.closeStream();
	}
	
	@Override
	public final Thumbnail load() throws IOException
	{
		final PackageManager pm;
		PackageInfo pkg;
		byte[] buffer;
		String path;
		Bitmap bitmap;
		Thumbnail thumb;
		File file;
		
		thumb = null;
		bitmap = null;
		
		if((pm = ThumbConfig.getPackageManager()) != null && !this.isCancelled())
		{
			if(!this.local)
			{
				/*
				 * Estrae l'Apk nel Path dell'Applicazione.
				 * Altrimenti non potremmo estrarne le informazioni.
				 */
				if((file = this.item.fileFileStreamCached()) == null && !this.isCancelled())
				{
					try
					{
						// The contents are read and then discarded, only so that the item gets
						// cached to a local file. The package manager needs a file path to open an
						// APK.
						this.streamRef.set(this.item.openFileStreamCached());
						
						// Buffer di lettura.
						buffer = new byte[((Integer)this.item.getExtra(57344)).intValue()];
						
						// Legge l'Intera Apk...
						while(!this.isCancelled() && ((InputStream)this.streamRef.get()).read(buffer) > 0);
					}
					finally
					{
						this.closeStream();
					}
					
					if(!this.isCancelled())
						file = this.item.fileFileStreamCached();
				}
				
				/*
				 * Carica le informazioni dell'App dal Pacchetto.
				 */
				if(!this.isCancelled())
					path = file.getPath();
				else
					return null;
			}
			else
				path = this.file.getPath();
			
			// Estrae le Informazioni...
			if(!this.isCancelled() && (pkg = pm.getPackageArchiveInfo(path, 0)) != null && pkg.applicationInfo != null && !this.isCancelled())
			{
				// Imposta i percorsi per caricare l'icona dall'archivio.
				pkg.applicationInfo.sourceDir = path;
				pkg.applicationInfo.publicSourceDir = path;
				
				// Icona.. Che non sia quella di Default!
				if((bitmap = BitmapUtils.toBitmap(pkg.applicationInfo.loadIcon(pm))) != null &&
				   bitmap.sameAs(ThumbConfig.getDefaultIcon()))
					bitmap = null;
			}
			
			// Crea un Thumbnail sul Bitmap se valorizzato.
			thumb = Thumbnail.ofBitmap(bitmap);
		}
		
		return thumb;
	}
}
