package it.medieval.castle.gui.file_explorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.FileUriType;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.util.CancelToken;

/**
 * Node of the folder tree: an item, its parent, and its children once a listing was loaded
 * (null until then). A node without item is the placeholder row of a folder not loaded yet.
 */
public final class ExplorerNode
	{
	private static final Comparator<ExplorerNode> BY_NAME = new Comparator<ExplorerNode>()
		{
		@Override
		public int compare( final ExplorerNode a, final ExplorerNode b )
			{
			return ( String.CASE_INSENSITIVE_ORDER.compare( a.item.getFullName(), b.item.getFullName() ) );
			}
		};

	public ExplorerNode parent;
	public FileItem item;

	private ArrayList<ExplorerNode> children;
	private boolean expanded;
	private boolean selected;
	private volatile boolean loading;
	private CancelToken cancelToken;

	public ExplorerNode()
		{
		}

	public static final ExplorerNode of( final FileItem item )
		{
		final ExplorerNode node = new ExplorerNode();

		node.item = item;
		return ( node );
		}

	/**
	 * Nodes for the items of a listing that the tree shows, keyed by uri, in listing order.
	 */
	public static final HashMap<String, ExplorerNode> buildNameMap( final ItemList items, final CancelToken token )
		{
		final HashMap<String, ExplorerNode> map = new LinkedHashMap<String, ExplorerNode>();

		if ( items != null )
			for ( final FileItem item : items )
				{
				if ( CancelToken.isCancelledSafely( token ) )
					break;
				if ( FileFilters.accepts( item ) )
					map.put( item.getUriString(), of( item ) );
				}

		return ( map );
		}

	public final FileItem getItem()
		{
		return ( item );
		}

	public final void setItem( final FileItem item )
		{
		this.item = item;
		}

	public final String getPathFor( final FileUriType type )
		{
		return ( item == null ? null : item.getPath( type ) );
		}

	/**
	 * Makes this tree a copy of the other one (the nodes are copied, the items shared).
	 */
	public final synchronized void copyFrom( final ExplorerNode other )
		{
		item = other.item;
		expanded = other.expanded;
		selected = other.selected;
		children = copyChildren( other, this );
		}

	private static final ArrayList<ExplorerNode> copyChildren( final ExplorerNode from, final ExplorerNode to )
		{
		if ( from.children == null )
			return ( null );

		final ArrayList<ExplorerNode> list = new ArrayList<ExplorerNode>( from.children.size() );

		for ( final ExplorerNode child : from.children )
			{
			final ExplorerNode copy = of( child.item );

			copy.parent = to;
			copy.expanded = child.expanded;
			copy.selected = child.selected;
			copy.children = copyChildren( child, copy );
			list.add( copy );
			}

		return ( list );
		}

	/**
	 * Replaces the children by nodes for the map's items; a child already there for the same
	 * item keeps its state and subtree.
	 */
	public final synchronized void loadChildren( final HashMap<String, ExplorerNode> nameMap, final CancelToken token )
		{
		loading = true;
		try
			{
			final HashMap<String, ExplorerNode> old = new HashMap<String, ExplorerNode>();

			if ( children != null )
				for ( final ExplorerNode child : children )
					if ( child.item != null )
						old.put( child.item.getUriString(), child );

			final ArrayList<ExplorerNode> list = new ArrayList<ExplorerNode>( nameMap.size() );

			for ( final Map.Entry<String, ExplorerNode> entry : nameMap.entrySet() )
				{
				if ( CancelToken.isCancelledSafely( token ) )
					return;

				ExplorerNode node = old.get( entry.getKey() );

				if ( node == null )
					node = of( entry.getValue().item );
				else
					node.item = entry.getValue().item;
				node.parent = this;
				list.add( node );
				}

			Collections.sort( list, BY_NAME );
			children = list;
			}
		finally
			{
			loading = false;
			}
		}

	/**
	 * Puts the changed item in place of the child with the same uri, or adds it.
	 */
	public final synchronized void updateFile( final FileItem file )
		{
		if ( file != null && children != null )
			{
			final String key = file.getUriString();

			for ( final ExplorerNode child : children )
				if ( child.item != null && key.equals( child.item.getUriString() ) )
					{
					child.item = file;
					return;
					}

			final ExplorerNode node = of( file );

			node.parent = this;
			children.add( node );
			Collections.sort( children, BY_NAME );
			}
		}

	/**
	 * Replaces an item (and the items the map replaces) in the whole tree.
	 */
	public final void updateItems( final FileItem oldItem, final FileItem newItem, final HashMap map, final CancelToken token )
		{
		if ( item != null )
			{
			if ( item == oldItem )
				item = newItem;
			else if ( map != null && map.get( item ) instanceof FileItem )
				item = (FileItem) map.get( item );
			}

		if ( children != null )
			for ( final ExplorerNode child : children )
				{
				if ( CancelToken.isCancelledSafely( token ) )
					break;
				child.updateItems( oldItem, newItem, map, token );
				}
		}

	/**
	 * Drops the loaded children, so that the tree is listed again.
	 */
	public final synchronized void setRoot( final CancelToken token )
		{
		cancelToken = token;
		children = null;
		expanded = false;
		}

	public final void setCancelToken( final CancelToken token )
		{
		cancelToken = token;
		}

	/**
	 * The nodes of this tree whose item has the given path. With visible set to TRUE only the
	 * expanded part of the tree is searched; with expand the parents of the nodes found are
	 * expanded.
	 */
	public final ArrayList<ExplorerNode> findNodes( final String path, final FileUriType type, final Boolean visible, final boolean expand, final CancelToken token )
		{
		final ArrayList<ExplorerNode> found = new ArrayList<ExplorerNode>();

		if ( path != null )
			collect( path, type, visible == Boolean.TRUE, ( token == null ? cancelToken : token ), found );

		if ( expand )
			for ( final ExplorerNode node : found )
				for ( ExplorerNode up = node.parent; up != null; up = up.parent )
					up.expanded = true;

		return ( found );
		}

	private final void collect( final String path, final FileUriType type, final boolean visible, final CancelToken token, final ArrayList<ExplorerNode> found )
		{
		if ( CancelToken.isCancelledSafely( token ) )
			return;
		if ( path.equals( getPathFor( type ) ) )
			found.add( this );
		if ( children != null && ( expanded || !visible || parent == null ) )
			for ( final ExplorerNode child : children )
				child.collect( path, type, visible, token, found );
		}

	/**
	 * The node of this tree that stands for the given one (a node of a copy of the tree): the
	 * node itself, the first with the same uri, or for a placeholder a placeholder under the
	 * counterpart of its parent.
	 */
	public final ExplorerNode findNode( final ExplorerNode other )
		{
		if ( other == null )
			return ( null );
		if ( other.item == null )
			{
			final ExplorerNode up = findNode( other.parent );

			if ( up == null )
				return ( null );

			final ExplorerNode placeholder = new ExplorerNode();

			placeholder.parent = up;
			return ( placeholder );
			}
		if ( contains( other ) )
			return ( other );

		final ArrayList<ExplorerNode> list = findNodes( other.item.getUriString(), FileUriType.FUT_URL, null, false, null );

		return ( list.isEmpty() ? null : list.get( 0 ) );
		}

	private final boolean contains( final ExplorerNode node )
		{
		for ( ExplorerNode up = node; up != null; up = up.parent )
			if ( up == this )
				return ( true );
		return ( false );
		}

	/** this node (with withSelf) and its children */
	public final ArrayList<ExplorerNode> getChildren( final boolean withSelf )
		{
		final ArrayList<ExplorerNode> list = new ArrayList<ExplorerNode>();

		if ( withSelf )
			list.add( this );
		if ( children != null )
			list.addAll( children );
		return ( list );
		}

	public final boolean hasChildren()
		{
		return ( children != null && !children.isEmpty() );
		}

	public final boolean isExpanded()
		{
		return ( expanded );
		}

	public final void setExpanded( final boolean expanded )
		{
		this.expanded = expanded;
		}

	public final boolean isExpandable()
		{
		return ( isDirectory() );
		}

	public final boolean isLoaded()
		{
		return ( children != null );
		}

	public final boolean isLoading()
		{
		return ( loading );
		}

	/** a node in the tree whose folder listing is loaded */
	public final boolean isAttached()
		{
		return ( item != null && children != null );
		}

	public final boolean isHidden()
		{
		return ( item != null && item.isHidden() );
		}

	public final boolean isDirectory()
		{
		return ( item != null && item.getType().isContainer() );
		}

	public final boolean isFolder()
		{
		return ( item != null && item.getType() == ItemType.IT_PATH );
		}

	/** false for the root */
	public final boolean isItem()
		{
		return ( parent != null );
		}

	public final boolean isSelected()
		{
		return ( selected );
		}

	public final void setSelected( final boolean selected )
		{
		this.selected = selected;
		}

	/**
	 * Marks the child showing the given item as the selected one.
	 */
	public final synchronized void setSelection( final FileItem file )
		{
		final String key = ( file == null ? null : file.getUriString() );

		if ( children != null )
			for ( final ExplorerNode child : children )
				child.selected = ( key != null && child.item != null && key.equals( child.item.getUriString() ) );
		}

	/** the depth below the root */
	public final int getLevel()
		{
		int level = 0;

		for ( ExplorerNode up = parent; up != null; up = up.parent )
			++level;
		return ( level );
		}

	/**
	 * Appends this node and its visible descendants; an expanded folder not loaded yet shows a
	 * placeholder.
	 */
	final void flatten( final ArrayList<ExplorerNode> rows )
		{
		rows.add( this );
		if ( expanded || parent == null )
			{
			if ( children != null )
				for ( final ExplorerNode child : children )
					child.flatten( rows );
			else if ( parent != null )
				{
				final ExplorerNode placeholder = new ExplorerNode();

				placeholder.parent = this;
				rows.add( placeholder );
				}
			}
		}
	}
