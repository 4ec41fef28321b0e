package it.medieval.castle.gui.file_explorer;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.concurrent.atomic.AtomicReference;

import it.medieval.castle.cache.FileItem;

abstract class HighlightAdapter extends BaseAdapter implements ExplorerListAdapter
	{
	/** highlight drawable */
	private final ColorDrawable highlightDrawable;

	/** all selection-related members */
	private final AtomicReference<String> selectedKey;

	/**
	 * Constructor 
	 */
	protected HighlightAdapter()
		{
		super();

		// initialize selection-related members
		highlightDrawable = new ColorDrawable( 0x4433B5E5 );
		selectedKey = new AtomicReference<String>();
		}

	/**
	 * Clears the selected key.
	 */
	public void clearSelection()
		{
		selectedKey.set( null );
		}

	/**
	 * Restores the selected key from the given state.
	 * 
	 * @param savedState
	 */
	public void restoreState( final Bundle savedState )
		{
		// The key is prefixed with the subclass's simple name, so different adapters can share one
		// Bundle. The stored hash is restored without rehashing.
		if ( savedState != null )
			selectedKey.set( savedState.getString( new StringBuilder( getClass().getSimpleName() ).append( "adapter_state_hselect" ).toString() ) );
		}

	/**
	 * Saves the selected key into the given state.
	 * 
	 * @param outState
	 */
	public void saveState( final Bundle outState )
		{
		if ( outState != null )
			outState.putString( new StringBuilder( getClass().getSimpleName() ).append( "adapter_state_hselect" ).toString(), selectedKey.get() );
		}

	/**
	 * Highlights the view if its key is the selected one, removes the highlight otherwise.
	 * 
	 * @param itemView
	 * @param represented
	 */
	protected final void highlightView( final View itemView, final String represented )
		{
		// represented is compared as is to the stored hash, so it must already be in sha256Hex
		// form.
		if ( itemView != null )
			{
			final Drawable background = itemView.getBackground();
			// Any LayerDrawable background counts as highlighted. The highlight is layer 0, drawn
			// under the original at layer 1, which removal restores.
			final boolean isLayered = background instanceof LayerDrawable;

			// highlight only matching items
			if ( represented != null && represented.equals( selectedKey.get() ) )
				{
				// check if we need to apply a highlight
				if ( !isLayered )
					itemView.setBackgroundDrawable( new LayerDrawable( new Drawable[]
						{
							highlightDrawable, background != null ? background : new ColorDrawable( 0x00000000 )
						} ).mutate() );
				}
			else
			// we need to check if this view is highlighted, and remove
			if ( isLayered )
					itemView.setBackgroundDrawable( ( (LayerDrawable) background ).getDrawable( 1 ) );
			}
		}

	/**
	 * Sets the selected key, stored hashed.
	 * 
	 * @param key
	 */
	public final void setSelectedKey( final String key )
		{
		// Null clears the selection.
		selectedKey.set( key == null ? null : FileItem.sha256Hex( key ) );
		}
	}
