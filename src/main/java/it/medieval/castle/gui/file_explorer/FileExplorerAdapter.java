/*
 * Turns an ExplorerNode tree into the flat row list of a list view: buildRows asks the root to
 * flatten itself into rows, and notifyDataSetChanged rebuilds that list before informing
 * observers, so rows change only on a notify. setItems stores the URI strings of the current path
 * in pathKeys and expands the tree's nodes for each URI that newly joins the path. getView binds a
 * host-made ItemView per row, marking it checked when its item's URI is in pathKeys.
 */
package it.medieval.castle.gui.file_explorer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.HashSet;

import it.medieval.castle.cache.FileUriType;
import it.medieval.castle.gui.filename.ItemThumbnails;
import it.medieval.castle.gui.thumbnail.ThumbManager;

/**
 * Adapter of the folder tree: its rows are the root and the nodes below expanded folders; the
 * nodes of the current path are shown activated.
 */
public final class FileExplorerAdapter extends HighlightAdapter
	{
	private final ExplorerListView host;
	private final ItemThumbnails thumbLoader;
	private final ArrayList<ExplorerNode> rows;
	private final HashSet<String> pathKeys;
	private ExplorerNode root;

	/**
	 * Root is assigned before setItems so the path can expand its nodes, and setItems runs before
	 * buildRows so the first flatten already includes them.
	 */
	public FileExplorerAdapter( final ExplorerListView host, final ItemThumbnails thumbLoader, final ArrayList<ExplorerNode> nodes, final ExplorerNode root )
		{
		super();
		this.host = host;
		this.thumbLoader = thumbLoader;
		this.rows = new ArrayList<ExplorerNode>();
		this.pathKeys = new HashSet<String>();
		this.root = root;
		setItems( nodes );
		buildRows();
		}

	private final void buildRows()
		{
		rows.clear();
		if ( root != null )
			root.flatten( rows );
		}

	/**
	 * Rows keep coming from the previous root until the next notifyDataSetChanged rebuilds them.
	 */
	public final void setRoot( final ExplorerNode root )
		{
		this.root = root;
		}

	/**
	 * The nodes of the current path: the tree opens those that join the path, so it shows where
	 * the page is; one closed while on the path stays closed.
	 */
	public final void setItems( final ArrayList<ExplorerNode> nodes )
		{
		// The old keys are copied before the clear so each new key can be compared with the
		// previous path; going from path A,B to A,B,C expands only the nodes for C.
		final HashSet<String> before = new HashSet<String>( pathKeys );

		pathKeys.clear();
		if ( nodes != null )
			for ( final ExplorerNode node : nodes )
				if ( node.getItem() != null )
					{
					pathKeys.add( node.getItem().getUriString() );
					// Expansion only changes the nodes; the visible rows follow after
					// notifyDataSetChanged.
					if ( root != null && !before.contains( node.getItem().getUriString() ) )
						for ( final ExplorerNode shown : root.findNodes( node.getItem().getUriString(), FileUriType.FUT_URL, null, false, null ) )
							shown.setExpanded( true );
					}
		}

	public final ExplorerNode getEntry( final int position )
		{
		// Out of range positions give null instead of throwing.
		return ( position >= 0 && position < rows.size() ? rows.get( position ) : null );
		}

	@Override
	public final void notifyDataSetChanged()
		{
		buildRows();
		super.notifyDataSetChanged();
		}

	@Override
	public final ItemThumbnails getOwner()
		{
		return ( thumbLoader );
		}

	@Override
	public final ThumbManager getActionHandler()
		{
		return ( null );
		}

	@Override
	public final CompoundButton.OnCheckedChangeListener getCheckedChangeListener()
		{
		return ( null );
		}

	@Override
	public final int getCount()
		{
		return ( rows.size() );
		}

	@Override
	public final Object getItem( final int position )
		{
		return ( getEntry( position ) );
		}

	@Override
	public final long getItemId( final int position )
		{
		// Ids are positions, so they are not stable across rebuilds of the rows.
		return ( position );
		}

	@Override
	public final View getView( final int position, final View convert, final ViewGroup parent )
		{
		final ExplorerNode node = getEntry( position );
		// A recycled view is reused only when the host accepts it; otherwise the host builds a new
		// row tied to this adapter.
		final ItemView itemView = ( host.isSelectable( convert ) ? (ItemView) convert : host.createItemView( parent.getContext(), this ) );
		final View view = (View) itemView;

		// A node whose item is null is the loading placeholder and is never shown checked.
		itemView.bind( node, null, false, Boolean.valueOf( node.getItem() != null && pathKeys.contains( node.getItem().getUriString() ) ) );
		highlightView( view, ( node.getItem() == null ? null : node.getItem().getLocationHash() ) );
		// Rows follow the list's enabled state each time they are bound.
		itemView.setEnabled( parent.isEnabled() );
		return ( view );
		}
	}
