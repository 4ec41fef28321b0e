/*
 * Builds one row of the folder tree from an ExplorerNode, sized from the tree's current zoom (read
 * through getItemHeight) and the screen density. bind tags the row with its node, reapplies the
 * zoom when it changed, and sets indent, expander glyph, thumbnail and name. Tapping the expander
 * toggles the node, asks the tree to load an unloaded folder through performItemClick at position
 * -1, and rebuilds the adapter's rows; a long press forwards to the tree's long click listener.
 */
package it.medieval.castle.gui.file_explorer;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.filename.ItemThumbnails;
import it.medieval.castle.gui.widget.ThumbView;

/**
 * Row of the folder tree: indent, expander, icon and name of an ExplorerNode (its tag), scaled
 * by the tree's zoom. A tap on the expander opens or closes the folder (loading it through the
 * tree's item click with position -1), a long press on it opens the node menu.
 */
final class FileItemView extends LinearLayout implements ItemView, View.OnClickListener, View.OnLongClickListener
	{
	private final TFileView tree;
	private final ItemThumbnails loader;
	private final TextView expander;
	private final ThumbView icon;
	private final TextView name;
	private final float density;
	private final float baseTextSize;
	/**
	 * -1 never equals a real zoom, so the first applyScale always sizes the children.
	 */
	private float scale;

	FileItemView( final Context context, final TFileView tree, final ItemThumbnails loader )
		{
		super( context );
		this.tree = tree;
		this.loader = loader;
		this.density = context.getResources().getDisplayMetrics().density;

		setOrientation( HORIZONTAL );
		setGravity( Gravity.CENTER_VERTICAL );

		expander = new TextView( context );
		expander.setGravity( Gravity.CENTER );
		expander.setOnClickListener( this );
		expander.setOnLongClickListener( this );
		icon = new ThumbView( context );
		name = new TextView( context );
		name.setSingleLine( true );
		name.setTextSize( TypedValue.COMPLEX_UNIT_SP, 16 );
		// Read back in pixels after setting 16sp, so zooming multiplies a pixel size.
		baseTextSize = name.getTextSize();

		addView( expander );
		addView( icon );
		addView( name );
		scale = -1.0f;
		applyScale();
		}

	public final float getScale()
		{
		return ( scale );
		}

	private final void applyScale()
		{
		final float zoom = tree.getItemHeight();

		// Layout params are replaced only when the zoom changed; with density 2 and zoom 1.5 the
		// expander and icon become 96 pixels square.
		if ( zoom != scale )
			{
			final int size = Math.round( 32 * density * zoom );

			scale = zoom;
			expander.setLayoutParams( new LayoutParams( size, size ) );
			icon.setLayoutParams( new LayoutParams( size, size ) );
			name.setTextSize( TypedValue.COMPLEX_UNIT_PX, baseTextSize * zoom );
			}
		}

	@Override
	public final void bind( final Object item, final Boolean showExt, final boolean showCheckbox, final Boolean checked )
		{
		final ExplorerNode node = (ExplorerNode) item;

		setTag( node );
		applyScale();
		// Indent grows with depth: level 3 at density 2 and scale 1 gives 96 pixels of left
		// padding.
		setPadding( Math.round( node.getLevel() * 16 * density * scale ), 0, 0, 0 );
		setActivated( Boolean.TRUE == checked || node.isSelected() );

		// A node without an item stands for a folder still loading, so it shows a loading text and
		// no expander or icon.
		if ( node.getItem() == null )
			{
			expander.setText( "" );
			icon.setImage( null );
			name.setText( R.string.message_tree_loading );
			}
		else
			{
			// Expanded and collapsed nodes get different arrow glyphs; nodes that cannot expand
			// get none.
			expander.setText( node.isExpandable() ? ( node.isExpanded() ? "\u25be" : "\u25b8" ) : "" );
			loader.bindThumb( node.getItem(), icon );
			name.setText( node.getItem().getDisplayName( showExt ) );
			}
		}

	@Override
	public final void onClick( final View view )
		{
		final ExplorerNode node = (ExplorerNode) getTag();

		// Rows bound to nothing, or to nodes that cannot expand, ignore the tap.
		if ( node != null && node.isExpandable() )
			{
			node.setExpanded( !node.isExpanded() );
			// Only opening an unloaded node triggers the load; closing, or reopening a loaded one,
			// just rebuilds rows.
			if ( node.isExpanded() && !node.isLoaded() )
				tree.performItemClick( this, -1, -1 );
			( (FileExplorerAdapter) tree.getAdapter() ).notifyDataSetChanged();
			}
		}

	@Override
	public final boolean onLongClick( final View view )
		{
		final AdapterView.OnItemLongClickListener listener = tree.getOnItemLongClickListener();

		// Without a listener the long press is not consumed.
		return ( listener != null && listener.onItemLongClick( tree, this, -1, -1 ) );
		}

	@Override
	public final void setOwnEnabled( final boolean enabled )
		{
		// Calls the LinearLayout version directly, since the override below goes through
		// ViewEnabler.
		super.setEnabled( enabled );
		}

	@Override
	public final void setEnabled( final boolean enabled )
		{
		ViewEnabler.setViewEnabled( this, enabled );
		}
	}
