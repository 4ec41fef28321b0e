package it.medieval.castle.bluetooth.pbap;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.obex.bluetooth.FtpBrowser;
import it.medieval.castle.obex.Header;
import it.medieval.castle.obex.HeaderList;
import it.medieval.castle.obex.ObexClient;
import it.medieval.castle.stream.ByteOutputBuffer;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;
import it.medieval.castle.bluetooth.obex.ObexHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Item access for a PBAP server. Alias names map to folder names on the device. All items share
 * one OBEX client and one current directory.
 */
public final class PbapDevice extends
	BaseItemAccess
{
	/**
	 * Phone book content type.
	 */
	private static final byte[] phonebookType = "x-bt/phonebook\0".getBytes();
	
	/**
	 * vCard listing content type.
	 */
	private static final byte[] vcardType = "x-bt/vcard-listing\0".getBytes();

	/**
	 * vCard object content type.
	 */
	private static final byte[] vcardEntryType = "x-bt/vcard\0".getBytes();
	
	/**
	 * Storage names.
	 */
	private static final Map storageNames = new HashMap();
	
	static
	{
		// Storage aliases map to device folders. The SIM ones have two segments, e.g.
		// "SIM1/telecom".
		storageNames.put("\ufdd0bt-pbap_mem" , "telecom");
		storageNames.put("\ufdd0bt-pbap_sim1", "SIM1/telecom");
		storageNames.put("\ufdd0bt-pbap_sim2", "SIM2/telecom");
	}
	
	/**
	 * Phone book folder names.
	 */
	private static final Map pathNames = new HashMap();
	
	static
	{
		pathNames.put("\ufdd0bt-pbap_path_pb" , "pb");
		pathNames.put("\ufdd0bt-pbap_path_ich", "ich");
		pathNames.put("\ufdd0bt-pbap_path_och", "och");
		pathNames.put("\ufdd0bt-pbap_path_mch", "mch");
		pathNames.put("\ufdd0bt-pbap_path_cch", "cch");
	}

	/**
	 * Virtual path aliases (paths only).
	 */
	private static final Map allNames = new HashMap();
	
	static
	{
		// Path aliases only. File aliases stay in fileNames, so normalizePath never rewrites them.
		allNames.putAll(storageNames);
		allNames.putAll(pathNames);
	}
	
	/**
	 * vCard file aliases.
	 */
	protected static final Map fileNames = new HashMap();
	
	static
	{
		// Keys here are file names and values are aliases, the reverse of the folder maps.
		fileNames.put("pb.vcf" , "\ufdd0bt-pbap_file_pb");
		fileNames.put("ich.vcf", "\ufdd0bt-pbap_file_ich");
		fileNames.put("och.vcf", "\ufdd0bt-pbap_file_och");
		fileNames.put("mch.vcf", "\ufdd0bt-pbap_file_mch");
		fileNames.put("cch.vcf", "\ufdd0bt-pbap_file_cch");
	}
	
	/**
	 * PBAP FTP interface reference.
	 */
	private final FtpBrowser transport;
	
	/**
	 * Current phone book path.
	 */
	private final VfsPath currentPath;
	
	/**
	 * Size cache.
	 */
	private final Map cache;
	
	/**
	 * I/O buffer for fetching listing data.
	 */
	private final ByteOutputBuffer buffer;
	
	/**
	 * vCard format parameter (0 or 1).
	 */
	private final int mode;

	/**
	 * Phone book storage names not available on this device.
	 */
	protected final Set unavailableNames;

	/**
	 * Build a new root file tree provider for PBAP device.
	 * 
	 * @param parent Filesystem driver.
	 * @param transport FTP interface.
	 * @param mode vCard format (0 or 1; any other value falls back to 0).
	 */
	public PbapDevice(final AggregatorFileSystem parent, final FtpBrowser transport, final int mode)
	{
		super(parent);
		
		this.transport = transport;
		this.currentPath = new VfsPath();
		this.cache = new HashMap();
		this.buffer = new ByteOutputBuffer((byte) 0);
		// Out-of-range values become 0; e.g. 2 or -1 gives 0.
		this.mode = (mode >= 0 && mode <= 1)? mode : 0;
		this.unavailableNames = new HashSet();
		
		// Probes each SIM storage by changing into it during construction. A storage whose change
		// fails is recorded as unavailable. Phone memory is never probed.
		for(final String name : (Set<String>) storageNames.keySet())
		{
			if(!"\ufdd0bt-pbap_mem".equals(name))
			{
				try
				{
					this.openPath(new VfsPath(name), null);
				}
				catch(final Throwable e)
				{
					this.unavailableNames.add(name);
				}
			}
		}
	}
	
	/**
	 * Translate a virtual path into a REAL path.
	 * 
	 * @param virtualPath Path.
	 * 
	 * @return REAL path.
	 */
	protected static final VfsPath normalizePath(final VfsPath virtualPath)
	{
		if(virtualPath != null)
		{
			final String[] segments = virtualPath.getSegments();
			final VfsPath path = new VfsPath();
			
			for(int i = 0; i < segments.length; i ++)
			{
				// Unknown segments pass through unchanged: SIM1 alias plus pb alias gives
				// "SIM1/telecom/pb". A null path gives null.
				final String target = (String) allNames.get(segments[i]);
				path.appendSegment(target != null? target : segments[i]);
			}
			
			return path;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Get a phone book object.
	 * 
	 * @param source Name of the folder containing the object.
	 * @param handle Phone book handle.
	 * 
	 * @return An input stream for the specified phone book entry,
	 * in the format specified by {@link mode}.
	 */
	protected final InputStream openStream(final VfsPath source, final String handle)
	{
		InputStream result = null;
		
		final int segments = source.countSegments();
		// Any other depth returns null without contacting the device.
		if(segments == 1 || segments == 2)
		{
			final HeaderList appParams = new HeaderList();
			// Parameter id 7 carries the mode chosen in the constructor.
			appParams.addByteHeader(7, this.mode);
			
			if(segments == 2)
			{
				// Storage/folder: change into that folder, then fetch by handle alone.
				this.openPath(source, null);
				
				result = this.transport.openInputStream(handle, -1, vcardEntryType, appParams);
			}
			else
			{
				// Storage only: a whole phone book is pulled by absolute path with no directory
				// change, e.g. "telecom/" + "pb.vcf". 0xFFFF is 65535.
				appParams.addShortHeader(0xFFFF);
				
				final String path = normalizePath(source).toTrailingSlashString() + handle;
				
				result = this.transport.openInputStream(path, -1, phonebookType, appParams);
			}
		}
				
		return result;
	}
	
	/**
	 * Check that a phone book entry can be fetched from the remote device.
	 * 
	 * @param path Entry path.
	 * @param entry Entry name.
	 * @param cancelToken Optional operation cancellation token.
	 * 
	 * @return True if the remote device answered the request for the entry,
	 * false otherwise.
	 */
	protected final boolean pushFile(final VfsPath path, final String entry, final CancelToken cancelToken)
	{
		boolean result = false;
		
		// Only storage/folder paths are checked; anything else, or a null argument, gives false
		// without contacting the device.
		if(path != null && entry != null && path.countSegments() == 2)
		{
			try
			{
				final HeaderList appParams = new HeaderList();
				appParams.addTimeHeader();
				// Unlike openStream, this parameter is always 0 whatever the mode.
				appParams.addByteHeader(7, 0);
				
				if(!CancelToken.isCancelledSafely(cancelToken))
				{
					this.openPath(path, cancelToken);
					
					result = this.transport.getClient().get(entry, vcardEntryType, appParams);
				}
			}
			catch(final Throwable e)
			{
				// The entry can't be reached
			}
		}
		
		return result;
	}
	
	/**
	 * Check if the specified name is a storage name.
	 * 
	 * @param pathName Path name to check.
	 * 
	 * @return True if the name is a known storage alias,
	 * false otherwise.
	 */
	protected static final boolean isStorageName(final String pathName)
	{
		return storageNames.containsKey(pathName);
	}
	
	/**
	 * Check if the specified name is a path name.
	 * 
	 * @param pathName Path name to check.
	 * 
	 * @return True if the name is a known path alias,
	 * false otherwise.
	 */
	protected static final boolean isPathName(final String pathName)
	{
		return pathNames.containsKey(pathName);
	}
	
	/**
	 * Change the current path.
	 * 
	 * @param newPath Target path.
	 * @param cancelToken Optional operation cancellation token.
	 */
	private final void openPath(final VfsPath newPath, final CancelToken cancelToken)
	{
		// Every request that depends on the current folder must call this first, because
		// currentPath is shared by all items.
		ObexHelper.changeDirectory(this.transport, this.currentPath, normalizePath(newPath), cancelToken);
	}
	
	/**
	 * Build a listing from XML data.
	 * 
	 * @param path Path for which to fetch the listing.
	 * @param cancelToken Optional operation cancellation token.
	 * 
	 * @return The fetched listing (possibly empty), or null if the user cancelled the operation.
	 */
	private final ItemList fetchListing(final VfsPath path, final CancelToken cancelToken)
	{
		try
		{
			try
			{
				final VfsPath source = new VfsPath(path);
				// The last segment must be a folder alias; its plain name, e.g. "pb", is requested
				// from the storage folder.
				final String pathName = (String) pathNames.get(source.getName());
				
				if(pathName == null)
				{
					throw new Exception("Requested path (" + source.toLeadingSlashString() + ") seems wrong.");
				}
				
				// Отслеживать формирование списка.
				
				this.buffer.reset();
				// Change into the storage, then request the folder by name relative to it.
				source.removeLastSegment();
				this.openPath(source, cancelToken);
				
				final ObexClient client = this.transport.getClient();

				if(!CancelToken.isCancelledSafely(cancelToken))
				{
					try
					{
						final HeaderList appParams = new HeaderList();
						// Parameter id 1 is set to 0, and max list count to 65535.
						appParams.addByteHeader(1, 0);
						appParams.addShortHeader(0xFFFF);
						
						byte[] data = client.getBytes(pathName, -1, vcardType, appParams);
						if(data != null)
						{
							do	
							{
								this.buffer.write(data);
								
								// Проверить возможность отмены операции
								
								if(CancelToken.isCancelledSafely(cancelToken))
								{
									// On cancellation the loop stops; the finally block aborts the
									// pending request.
									break;
								}
								
								// Получить следующий раздел
								
								data = client.readNextBytes();
							}
							while(data != null);
						}
					}
					finally
					{
						// Ends any unfinished request so the next one on the shared client can
						// start.
						client.abortIfActive();
					}
				}

				// A cancelled fetch or an empty body gives null, not an empty list.
				return !CancelToken.isCancelledSafely(cancelToken) && this.buffer.size() > 0?
				PbapListingParser.parseListing(this, path, this.buffer.toInputStream(), cancelToken) :
				null;
			}
			catch(final Throwable e)
			{
				// Every error, parser ones included, is rewrapped keeping only its message.
				throw new Exception("Can't get vcard-listing of remote device.\n\nReason:\n" + e.getMessage());
			}
		}
		catch(final Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * List the contents of the specified path.
	 * 
	 * @param parent Target path.
	 * @param cancelToken Optional operation cancellation token.
	 * 
	 * @return The fetched listing (possibly empty), or null if the user cancelled the operation.
	 */
	protected final ItemList listChildren(final FileItem parent, final CancelToken cancelToken)
	{
		final VfsPath path = new VfsPath(parent.getPathKey());
		final ItemList list;
		
		// Root and storage levels are fixed lists that never contact the device; only folder paths
		// are fetched.
		if(VfsPath.isNullOrEmpty(path))
		{
			list = new ItemList(3);
			list.add(new PbapFileItem(this, path, "\ufdd0bt-pbap_mem" , null));
			list.add(new PbapFileItem(this, path, "\ufdd0bt-pbap_sim1", null));
			list.add(new PbapFileItem(this, path, "\ufdd0bt-pbap_sim2", null));
		}
		else if(path.countSegments() == 1 && isStorageName(path.getPath()))
		{
			list = new ItemList(5);
			list.add(new PbapFileItem(this, path, "\ufdd0bt-pbap_path_pb" , null));
			list.add(new PbapFileItem(this, path, "\ufdd0bt-pbap_path_ich", null));
			list.add(new PbapFileItem(this, path, "\ufdd0bt-pbap_path_och", null));
			list.add(new PbapFileItem(this, path, "\ufdd0bt-pbap_path_mch", null));
			list.add(new PbapFileItem(this, path, "\ufdd0bt-pbap_path_cch", null));
			
			list.add(new PbapFileItem(this, path, "\ufdd0bt-pbap_file_pb" , "pb.vcf"));
			list.add(new PbapFileItem(this, path, "\ufdd0bt-pbap_file_ich", "ich.vcf"));
			list.add(new PbapFileItem(this, path, "\ufdd0bt-pbap_file_och", "och.vcf"));
			list.add(new PbapFileItem(this, path, "\ufdd0bt-pbap_file_mch", "mch.vcf"));
			list.add(new PbapFileItem(this, path, "\ufdd0bt-pbap_file_cch", "cch.vcf"));
		}
		else
		{
			// Build directory from XML stream, if possible
			
			list = this.fetchListing(path, cancelToken);
		}
		
		return list;
	}
	
	/**
	 * Get the size of a phone book item.
	 * 
	 * @param source Name of the folder containing the object.
	 * @param phonebook Phone book handle.
	 * 
	 * @return The specified item's size, or -1 if the server
	 * doesn't report it, or null if the item isn't known.
	 */
	protected final synchronized Integer getSize(final VfsPath source, final String phonebook)
	{
		Integer result = null;
		if(source == null && phonebook == null)
		{
			// Root query (both null): the storage count, 3.
			result = Integer.valueOf(storageNames.size());
		}
		else if(VfsPath.isNullOrEmpty(source) && storageNames.containsKey(phonebook))
		{
			// Number of sub-paths + file aliases
			
			result = Integer.valueOf(pathNames.size() + fileNames.size());
		}
		else if(source != null && storageNames.containsKey(source.getPath()) && (pathNames.containsKey(phonebook) || fileNames.containsValue(phonebook)))
		{
			// Since this method returns the size of a file or directory,
			// it's safe to assume the second segment must either be
			// a path or a file name
			
			String pathName = (String) pathNames.get(phonebook);
			if(pathName == null)
			{
				// File alias to folder: "_file_ich" becomes "_path_ich", which maps to "ich".
				pathName = phonebook.replace("_file_", "_path_");
				pathName = (String) pathNames.get(pathName);
			}
			
			// A file alias and its folder share one cache entry, keyed by storage path plus folder
			// name.
			final String cacheLabel = source.toString() + pathName;
			Integer cachedSize = (Integer) this.cache.get(cacheLabel);
			
			if(cachedSize == null)
			{
				try
				{
					// Generate a fake headers to force the phone to only return the phone book size
					
					final HeaderList appParams = new HeaderList();
					// Max list count 0 asks for no entries; the size is read from the response app
					// params.
					appParams.addShortHeader(0);
					
					this.openPath(source, null);
					
					final ObexClient client = this.transport.getClient();
					
					client.get(pathName, vcardType, appParams);
					
					final HeaderList responseParams = client.getAppParams();
					if(responseParams != null)
					{
						final Header header = responseParams.findEndOfBody();
						if(header != null)
						{
							final Short value = header.getShortValue();
							if(value != null)
							{
								// Read as unsigned 16 bits: 0xFFFF gives 65535, not -1.
								cachedSize = Integer.valueOf(value.intValue() & 0xFFFF);
							}
						}
					}
				}
				catch(final Throwable e)
				{
					// Size can't be obtained
				}
				
				if(cachedSize == null)
				{
					// Failures are cached as -1 too, so they aren't retried until close clears the
					// cache.
					cachedSize = Integer.valueOf(-1);
				}
				
				this.cache.put(cacheLabel, cachedSize);
			}
			
			result = cachedSize;
		}
		
		return result;
	}
	
	@Override
	public final void close()
		throws IOException
	{
		super.close();
		this.cache.clear();
		ObexHelper.closeStreams(this.transport);
	}
	
	@Override
	public final String getLabel()
	{
		return "\ufdd0bt-pbap";
	}
	
	@Override
	protected final FileItem getRoot()
	{
		return new PbapFileItem(this);
	}
	
	/**
	 * Rethrow any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)
		throws T
	{
		throw (T) thrown;
	}
}
