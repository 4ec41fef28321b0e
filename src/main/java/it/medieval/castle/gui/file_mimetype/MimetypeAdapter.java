package it.medieval.castle.gui.file_mimetype;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.medieval.castle.R;

import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Adattatore per lista delle Estensioni dei File e relativo Mimetype.
 */
final class MimetypeAdapter extends BaseAdapter implements Comparator
{
	// Layout Inflater.
	private final LayoutInflater inflater;
	
	// Mappa degli Elementi.
	private final Map map;
	
	// Elementi, in ordine o meno.
	private Entry[] entries, sortedEntries;
	
	// Opzione di Ordinamento Alfabetico.
	private boolean unsorted;
	
	/**
	 * Costruttore.
	 */
	public MimetypeAdapter(final Context context, final Map map, final boolean unsorted)
	{
		// The initial ordering is applied by rebuildEntries(), so unsorted must be set before it
		// runs.
		this.inflater = LayoutInflater.from(context);
		this.unsorted = unsorted;
		this.map = map;
		this.rebuildEntries();
	}
	
	/**
	 * Ricostruisce gli Elementi della Map.
	 */
	private final void rebuildEntries()
	{
		// entries keeps the map's own iteration order. sortedEntries is a separate clone, so
		// sorting it leaves entries untouched. Both arrays are snapshots and are refreshed only
		// through reload().
		this.entries = (Entry[])this.map.entrySet().toArray(new Entry[] { });
		this.sortedEntries = (Entry[])this.entries.clone();
		Arrays.sort(this.sortedEntries, this);
	}
	
	/**
	 * Cerca un elemento all'interno della Map.
	 * 
	 * @param key Chiave dell'elemento.
	 * @param value Valore dell'elemento (Case Sensitive).
	 * @return Indice dell'elemento nell'Adapter, altrimenti -1.
	 */
	public final int indexOfEntry(final String key, final String value)
	{
		// Matches are found by Map.Entry equality on key and value, so the value must match
		// exactly, including case. The index is taken from whichever ordering is currently active.
		if(key != null && value != null)
			return this.unsorted ? Arrays.asList(this.entries).indexOf(new SimpleEntry<String,String>(key, value))
								 : Arrays.asList(this.sortedEntries).indexOf(new SimpleEntry<String,String>(key, value));
			
		return -1;
	}
	
	/**
	 * Restituisce un elemento.
	 */
	public final Entry getEntry(final int position)
	{
		// Positions outside the array give null instead of throwing.
		return this.unsorted ? (position >= 0 && position < this.entries.length ? this.entries[position] : null)
							 : (position >= 0 && position < this.sortedEntries.length ? this.sortedEntries[position] : null);
	}
	
	/**
	 * Restituisce se l'Adattatore non esegue l'Ordinamento.
	 */
	public final boolean isUnsorted()
	{
		return this.unsorted;
	}
	
	/**
	 * Setta se l'Adattatore NON deve effettuare l'Ordinamento Alfabetico.
	 * 
	 * @return True se l'Ordinamento è stato cambiato, False altrimenti.
	 */
	public final boolean setUnsorted(final boolean unsorted)
	{
		// This only flips the flag. Both orderings already exist, so nothing is rebuilt, but the
		// list view is not notified here; a true result tells the caller a refresh is needed.
		if(this.unsorted != unsorted)
		{
			this.unsorted = unsorted;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Ricarica e reinizializza l'Adapter.
	 */
	protected final void reload()
	{
		// The snapshot must be rebuilt before notifying, or the view would redraw from stale
		// arrays.
		this.rebuildEntries();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Compara due Estensioni per l'Ordinamento Alfabetico.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final int compare(final Object a, final Object b)
	{
		final Entry<String,String> entryA, entryB;
		final String extA, typeA;
		final String extB, typeB;
		final int diff;
		
		entryA = (Entry<String,String>)a; extA = entryA.getKey(); typeA = entryA.getValue();
		entryB = (Entry<String,String>)b; extB = entryB.getKey(); typeB = entryB.getValue();
		
		// Entries are ordered by mimetype first and by extension second. Both keys and values must
		// be non-null Strings, because both are dereferenced.
		return (diff = typeA.compareTo(typeB)) == 0 ? extA.compareTo(extB) : diff; 
	}
	
	@Override
	public final int getCount()
	{
		return this.unsorted ? this.entries.length : this.sortedEntries.length;
	}
	
	@Override
	public final Object getItem(final int position)
	{
		return this.getEntry(position);
	}
	
	@Override
	public final long getItemId(final int position)
	{
		return (long)position;
	}
	
	@Override
	public final View getView(final int position, View v, final ViewGroup viewgroup)
	{
		final TextView tx_ext, tx_type;
		final Entry entry;
		
		// Recycled rows are reused. If the entry is null, the row keeps the texts it showed
		// before.
		if(v == null)
			v = this.inflater.inflate(R.layout.file_mimetype_item, null);
		
		tx_ext = (TextView)v.findViewById(R.id.MimetypeItemExtension);
		tx_type = (TextView)v.findViewById(R.id.MimetypeItemType);
		
		if((entry = this.getEntry(position)) != null)
		{
			tx_type.setText((CharSequence)entry.getValue());
			tx_ext.setText((CharSequence)entry.getKey());
		}
		
		return v;
	}
}
