package it.medieval.castle.gui.thumbnail;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.cache.FileItem;

import ezvcard.VCard;
import ezvcard.io.text.VCardReader;
import ezvcard.property.Photo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Loader di Thumbnail per Fotografie di Contatti Android.
 */
final class ContactPhotoLoader extends DecodedBitmapLoader
{
	// Numero di Immagini Massimo da gestire.
	private final int maxPhotos;
	
	// Caricamento Multiplo.
	private final boolean multiple;
	
	/**
	 * Costruttore di default della classe.
	 */
	public ContactPhotoLoader(final FileItem item)
	{
		super(item);
		
		// This caps how many photos are collected when multiple photos are enabled.
		this.maxPhotos = ThumbConfig.getFrameCount();
		this.multiple = item.getDatabase().storage.isOpen();
	}
	
	/**
	 * Recicla ciascun Bitmap della Lista, sopprimendo eccezioni e ignorando i valori nulli.
	 * 
	 * NB: Metodo statico.
	 * 
	 * @param list Lista di Bitmap.
	 */
	private static final void recycleAll(final ArrayList list)
	{
		if(list != null)
		{
			// This is used on cancellation, so one failing recycle must not stop the others.
			for(Bitmap b : (ArrayList<Bitmap>)list)
			{
				try
				{
					if(b != null && !b.isRecycled())
						b.recycle();
				}
				catch(Throwable t)
				{
					// Ignora...
				}
			}
		}
	}
	
	/**
	 * Estrae da una VCard l'immagine.
	 * 
	 * @param card VCard letta.
	 * @return Bytes di contenuto, o NULL.
	 */
	private static final byte[] extractPhotoBytes(final VCard card)
	{
		Photo entry;
		
		if(card != null)
		{
			for(Object o : card.getPhotos())
			{
				// Only the first photo with data is used; any later ones on the same card are
				// ignored.
				if((entry = (Photo)o) != null)
				{
					if(entry.getData() != null)
						return entry.getData();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Carica dal Resolver la foto del Contatto specificato.
	 * 
	 * @param contactUri Uri di Contatto.
	 * @return Bytes della foto o null.
	 */
	private static byte[] loadContactPhoto(final String contactUri)
	{
		final Cursor cursor;
		final Uri uri_photo, uri;
		byte[] data;
		
		data = null;
		
		if((uri = Uri.parse(contactUri)) != null)
		{
			if((uri_photo = Uri.withAppendedPath(uri, Contacts.Photo.CONTENT_DIRECTORY)) != null)
			{
				if((cursor = ThumbConfig.getContentResolver().query(uri_photo, new String[] { Contacts.Photo.PHOTO }, null, null, null)) != null)
				{
					try
					{
						// Only the first row is read, and its blob may be null.
						if(cursor.moveToNext())
							data = cursor.getBlob(0);
					}
					finally
					{
						MediaUtils.closeCursor(cursor);
					}
				}
			}
		}
		
		return data;
	}
	
	@Override
	protected final Bitmap decodeSource(final Object o)
	{
		return this.decodeBytes((byte[])o);
	}
	
	@Override
	public final Thumbnail load() throws IOException
	{
		final boolean all;
		final ArrayList list;
		final InputStream stream;
		final VCardReader reader;
		final Object o;
		VCard card;
		Bitmap b;
		Thumbnail thumb;
		byte[] photo;
		
		/*
		 * Controlla prima se deve caricare direttamente l'URI oppure tramite Stream.
		 */
		if((o = this.item.getExtra(57352)) instanceof String)
			thumb = Thumbnail.ofBitmap(this.decode(ContactPhotoLoader.loadContactPhoto((String)o)));
		else
		{
			list = new ArrayList();
			
			if(!this.isCancelled())
			{
				stream = this.item.openStream();
				
				// Cancellation may arrive while the stream opens; the stream is closed here
				// because it is not yet tracked.
				if(this.isCancelled())
				{
					MediaUtils.closeStream(stream);
					return null;
				}
				
				// Crea il Lettore di VCard...
				reader = new VCardReader(this.trackStream(stream));
				all = this.multiple;
				
				try
				{
					// Carica il primo/solo elemento utile...
					while(!this.isCancelled() && (all ? list.size() < this.maxPhotos : list.isEmpty()))
					{
						// Legge la VCard e, quindi, l'immagine...
						if((card = reader.readNext()) == null)
							break;
						
						// Estrae l'immagine finale. Potrebbe essere null.
						if((photo = extractPhotoBytes(card)) != null)
						{
							// Decodifica l'immagine, potrebbe essere null.
							if((b = this.decode(photo)) != null)
								list.add(b);
						}
					}
				}
				finally
				{
					// Chiude il Lettore di VCard...
					MediaUtils.closeStream(reader);
				}
				
				if(!this.isCancelled())
				{
					if(!list.isEmpty())
						thumb = list.size() == 1 ? Thumbnail.ofBitmap((Bitmap)list.get(0))
												 : new Thumbnail((Bitmap)list.get(0), (Bitmap[])list.toArray(new Bitmap[] { }));
					else
						thumb = null;
				}
				else
				{
					// Anche in questo caso ricicla le immagini create...
					ContactPhotoLoader.recycleAll(list);
					thumb = null;
				}
			}
			else
				thumb = null;
		}
		
		return thumb;
	}
}
