package it.medieval.castle.gui.thumbnail;

import it.medieval.castle.cache.FileItem;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Definizione basilare di un ThumbnailLoader. Interagisce direttamente con
 * eventuali streams (caricandoli) e da maneggiare con cura.
 */
abstract class ThumbnailLoader
{
	// File da processare.
	protected final FileItem item;
	protected final File file;
	
	/*
	 * Indica se il File è disponibile in locale.
	 */
	protected final boolean local;
	
	// Interruzione del Thread.
	private final AtomicBoolean cancelled;
	
	/**
	 * Costruttore basilare della classe.
	 */
	public ThumbnailLoader(final FileItem item)
	{
		this.item = item;
		// file may be null when the item has no local copy. Subclasses check it before use.
		this.file = item.getLocalFile();
		this.local = item.hasLocalFile();
		this.cancelled = new AtomicBoolean();
	}
	
	/**
	 * Interrompe "forzatamente" l'esecuzione.
	 */
	public void cancel()
	{
		// This only raises the flag; subclasses override it to close streams or stop blocking
		// work.
		this.cancelled.set(true);
	}
	
	/**
	 * Restituisce se è stato interrotto.
	 */
	protected final boolean isCancelled()
	{
		return this.cancelled.get();
	}
	
	/**
	 * Carica il Thumbnail, rimanendo bloccato fino al completamento.
	 * 
	 * Un eventuale cancel() interrompe il caricamento.
	 * Può generare IOException e altre eccezioni.
	 */
	public abstract Thumbnail load() throws IOException;
}
