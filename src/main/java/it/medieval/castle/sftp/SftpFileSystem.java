/*
 * Exposes one SFTP session as a cache item source. It builds SftpFileItem objects from server
 * lookups, listings and creations, and it owns the SftpClient through which those items make their
 * own calls. Two tables shared with the items map virtual paths to server paths and to a directory
 * flag. Each item fills both tables while it is constructed, and remapping reads them to retrace
 * renames. close clears both tables, then disconnects the client and closes the session, reporting
 * failures from either step in one exception.
 */
package it.medieval.castle.sftp;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.core.ssh.sftp.SftpAttributes;
import it.medieval.castle.core.ssh.sftp.SftpClient;
import it.medieval.castle.core.ssh.sftp.SftpDirEntry;
import it.medieval.castle.core.ssh.sftp.SftpSession;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class SftpFileSystem
	extends BaseItemAccess
{
	// Fields.
	protected final SftpClient sftpClient;
	
	/**
	 * Closed together with the client in close.
	 */
	private final SftpSession session;
	/**
	 * Virtual path to server path, holding only pairs that differ; a later record for the same key
	 * overwrites the earlier one.
	 */
	private final Hashtable<String, String> renames;
	/**
	 * Virtual path to whether the item was a directory when it was built.
	 */
	private final Hashtable<String, Boolean> directories;
	
	// Public constructor.
	public SftpFileSystem(final AggregatorFileSystem virtualFileSystem, final SftpSession sftpSession, final SftpClient sftpProxy) {
		super(virtualFileSystem);
		
		this.sftpClient = sftpProxy;
		this.session = sftpSession;
		this.renames = new Hashtable<String, String>();
		this.directories = new Hashtable<String, Boolean>();
	}
		
	// Protected methods.
	protected final FileItem resolveItem(final FileItem parent, final VfsPath loc, final CancelToken token) {
		// Splits the location into a parent path and a last name, then queries the server. If the
		// location has no segments, the index error is caught and null is returned, as for any
		// failure.
		try {
			// Adjust location.
			final String[] parts = loc.getSegments();
			final int lastPart = parts.length - 1;
			
			final String pathName = parts[lastPart];
			final VfsPath basePath = VfsPath.joinRange(parts, 0, lastPart);
			// ---
			
			// Get file information from SFTP client.
			if (CancelToken.isCancelledSafely(token)) return null;
			
			final String pathSegment = loc.toLeadingSlashString();
			final SftpAttributes anAttrs = this.sftpClient.getAttributes(pathSegment);
			// The parent is canonicalized so that the item's rootPath is the server's resolved
			// form.
			final String baseSegment = this.sftpClient.canonicalize(basePath.toDirString());
			
			if (CancelToken.isCancelledSafely(token)) return null;
			
			String rootSegment = null;
			SftpAttributes aLTAttrs = null;
			
			// For directories it also fetches the canonical path and the linked attributes. A
			// failure here is ignored, and the item is built from the plain attributes.
			if ((anAttrs != null) && anAttrs.isDirectory())
				try {
					rootSegment = this.sftpClient.canonicalize(pathSegment);
					aLTAttrs = this.sftpClient.getLinkedAttributes(pathSegment);
					
					if (CancelToken.isCancelledSafely(token)) return null;
				} catch (final Throwable thr) {
					// Ignored.
				}
			// ---
			
			// Create and return an item handler.
			return new SftpFileItem(this, parent, new VfsPath(baseSegment), basePath, pathName, anAttrs, rootSegment, aLTAttrs);
			// ---
		} catch (final Throwable thr) {
			return null;
		}
	}
	
	/**
	 * With noReplace, an existing entry raises InstantiationException, rethrown unchecked. A
	 * failed probe counts as no entry.
	 */
	public final FileItem createFileItem(final FileItem parent, final VfsPath parentPath, final String fileName, final boolean noReplace) {
		try {
			// Create file and get it's information.
			final String fName = new VfsPath(VfsPath.joinPaths(parentPath, fileName)).toLeadingSlashString();
			SftpAttributes anAttrs = null;
			
			if (noReplace) {
				try {
					anAttrs = this.sftpClient.getAttributes(fName);
				} catch (final Throwable thr) {
					anAttrs = null;
				}
				
				if (anAttrs != null)
					throw new InstantiationException("SFTPFileItem::createFile> File already exists.");
			}
			
			// The file is created by opening and at once closing a handle. Failure is ignored, and
			// the attribute read below decides the outcome.
			try {
				this.sftpClient.closeHandle(
					this.sftpClient.openForCreate(fName)
				);
			} catch (final Throwable thr) {
				// Ignored.
			}
			
			// anAttrs is null on every path that reaches this line, so the attributes are always
			// read after the create attempt.
			if (anAttrs == null)
				anAttrs = this.sftpClient.getAttributes(fName);
			
			final String baseSegment = this.sftpClient.canonicalize(parentPath.toDirString());
			
			String rootSegment = null;
			SftpAttributes aLTAttrs = null;
			
			if ((anAttrs != null) && anAttrs.isDirectory())
				try {
					rootSegment = this.sftpClient.canonicalize(fName);
					aLTAttrs = this.sftpClient.getLinkedAttributes(fName);
				} catch (final Throwable thr) {
					// Ignored.
				}
			// ---
				
			// Create and return an item handler.
			return new SftpFileItem(this, parent, new VfsPath(baseSegment), parentPath, fileName, anAttrs, rootSegment, aLTAttrs);
			// ---
		} catch (final Throwable thr) {
			throw sneakyThrow(thr);
		}
	}
	
	/**
	 * Mirrors createFileItem but makes a directory. A failed mkdir is ignored, and the attributes
	 * read afterwards describe whatever exists at that path.
	 */
	public final FileItem createDirectoryItem(final FileItem parent, final VfsPath parentPath, final String fileName, final boolean noReplace) {
		try {
			// Create subdirectory and get it's information.
			final String fName = new VfsPath(VfsPath.joinPaths(parentPath, fileName)).toLeadingSlashString();
			SftpAttributes anAttrs = null;
			
			if (noReplace) {
				try {
					anAttrs = this.sftpClient.getAttributes(fName);
				} catch (final Throwable thr) {
					anAttrs = null;
				}
				
				if (anAttrs != null)
					throw new InstantiationException("SFTPFileItem::createPath> Path already exists.");
			}
			
			try {
				this.sftpClient.makeDirectory(fName);
			} catch (final Throwable thr) {
				// Ignored.
			}
			
			if (anAttrs == null)
				anAttrs = this.sftpClient.getAttributes(fName);
			
			final String baseSegment = this.sftpClient.canonicalize(parentPath.toDirString());
			
			String rootSegment = null;
			SftpAttributes aLTAttrs = null;
			
			if ((anAttrs != null) && anAttrs.isDirectory())
				try {
					rootSegment = this.sftpClient.canonicalize(fName);
					aLTAttrs = this.sftpClient.getLinkedAttributes(fName);
				} catch (final Throwable thr) {
					// Ignored.
				}
			// ---
				
			// Create and return an item handler.
			return new SftpFileItem(this, parent, new VfsPath(baseSegment), parentPath, fileName, anAttrs, rootSegment, aLTAttrs);
			// ---
		} catch (final Throwable thr) {
			throw sneakyThrow(thr);
		}
	}
	
	protected final String toRemotePath(final VfsPath path) {
		// An empty path maps to "/"; otherwise the leading-slash form is looked up in the rename
		// table.
		return VfsPath.isNullOrEmpty(path) ? "/" : mapPath(path.toLeadingSlashString());
	}
	
	protected final String mapPath(final String vPath) {
		// Paths that were never recorded map to themselves.
		final String lPath = this.renames.get(vPath);
		return (lPath != null) ? lPath : vPath;
	}
	
	protected final void recordRename(final String vPath, final String lPath) {
		// Identical pairs are skipped, so the table holds only real differences.
		if ((vPath != null) && (lPath != null) && !vPath.equals(lPath))
			this.renames.put(vPath, lPath);
	}
	
	protected final void recordDirectory(final String lPath, final boolean isDir) {
		if (lPath != null)
			this.directories.put(lPath, isDir);
	}
	
	/**
	 * Lists the parent's directory form on the server. Its canonical path is taken once and shared
	 * as rootPath by every child.
	 */
	protected final ItemList listDirectory(final FileItem parent, final CancelToken token) {
		try {
			// Get the parent's path.
			final String pathKey = parent.getPathKey();
			
			try {
				final VfsPath pathSegments = new VfsPath(pathKey);
				final String pathSegment = pathSegments.toDirString();
				final Vector<SftpDirEntry> pathListing = this.sftpClient.readDirectory(pathSegment, token);
				final VfsPath sourceBases = new VfsPath(this.sftpClient.canonicalize(pathSegment));
				final ItemList resultList = new ItemList();
								
				// Parse result listing and process results.
				for (final SftpDirEntry dirEntry : pathListing) {
					final String fileName = dirEntry.name;
					
					// Cancellation stops the loop and returns the entries gathered so far.
					if (CancelToken.isCancelledSafely(token)) break;
														
					if (!".".equals(fileName) && !"..".equals(fileName)) {
						SftpAttributes aLTAttrs = null;
						String rootSegment = null;
						
						// Only directory entries get a canonical path and linked attributes;
						// lookup failures leave them null.
						if (dirEntry.attributes.isDirectory())
							try {
								final String atPath = pathSegment.concat(dirEntry.name);
								
								rootSegment = this.sftpClient.canonicalize(atPath);
								aLTAttrs = this.sftpClient.getLinkedAttributes(atPath);
							} catch (final Throwable thr) {
								// Ignored.
							}
						
						final SftpFileItem sftpItem = new SftpFileItem(this, parent, sourceBases, pathSegments, dirEntry.name, dirEntry.attributes, rootSegment, aLTAttrs);
						resultList.add(sftpItem);
					}
				}
				return resultList;
			} catch (final Throwable thr) {
				// Any failure is rewrapped with a "List directory" prefix, which keeps the message
				// but not the original exception type.
				throw new Exception("List directory:\n" + thr.getMessage());
			}
		} catch (final Throwable thr) {
			throw sneakyThrow(thr);
		}
	}
	
	protected final Boolean isDirectory(final String linkPath) {
		// Returns null for paths never recorded.
		return this.directories.get(linkPath);
	}
	
	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thr)
		throws T {
		throw (T) thr;
	}
	
	// Public methods.
	@Override
	public final void close()
		throws IOException {
		// Both tables are cleared before the network shutdown, so they are emptied even if closing
		// fails.
		super.close();
		this.renames.clear();
		this.directories.clear();
		
		// Close SFTP session.
		Throwable cause1 = null;
		Throwable cause2 = null;
		// Disconnecting and closing the session are each attempted even if the other fails. Both
		// messages are joined by a blank line into one IOException.
		try {
			this.sftpClient.disconnect();
		} catch (final Throwable thr) {
			cause1 = thr;
		}
		
		try {
			this.session.close();
		} catch (final Throwable thr) {
			cause2 = thr;
		}
		
		if ((cause1 != null) || (cause2 != null)) {
			String diagnosis = (cause1 != null) ? cause1.toString() : "";
			diagnosis += (cause2 != null) ? ((diagnosis != "") ? "\n\n" : "") + cause2.toString() : "";
			throw new IOException(diagnosis);
		}
		// ---
	}
	
	@Override
	public final String getLabel() { return "\ufdd0net-sftp"; }
	
	// Overridden methods.
	@Override
	protected final FileItem getRoot() { return new SftpFileItem(this, null, new VfsPath(), new VfsPath(), null, null, null, null); }
}
