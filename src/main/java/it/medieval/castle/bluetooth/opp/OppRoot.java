package it.medieval.castle.bluetooth.opp;

import it.medieval.castle.obex.bluetooth.GenericConnection;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;
import it.medieval.castle.bluetooth.obex.ObexHelper;

import java.io.IOException;

/**
 * Item access for one OPP connection. Its tree is a single OppFileItem root.
 */
public final class OppRoot extends BaseItemAccess
{
	/**
	 * Bluetooth storage reference.
	 */
	protected final GenericConnection storage;
	
	/**
	 * Создать корень дерева для указанного хранилища Bluetooth.
	 * 
	 * @param parent Драйвер файловой системы хранилища.
	 * @param storage Подключение к хранилищу.
	 */
	public OppRoot(final AggregatorFileSystem parent, final GenericConnection storage)
	{
		super(parent);
		this.storage = storage;
	}
	
	@Override
	public final void close()
		throws IOException
	{
		// The base class is closed first, then the connection streams are released.
		super.close();
		ObexHelper.closeStreams(this.storage);
	}
	
	@Override
	public final String getLabel()
	{
		return "\ufdd0bt-opp";
	}
	
	@Override
	protected final FileItem getRoot()
	{
		// A new root item is built on each call; it keeps only a reference back to this access.
		return new OppFileItem(this);
	}
}
