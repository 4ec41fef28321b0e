package it.medieval.castle.cache;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;
import it.medieval.castle.archive2.ArchiveAccess;
import it.medieval.castle.archive2.ArchiveType;
import it.medieval.castle.archive2.ArchiveTypes;
import it.medieval.castle.search.SearchFolder;
import it.medieval.castle.search.SearchOptionsList;
import it.medieval.castle.category.store.HotCategory;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.link.FileAttribute;
import it.medieval.castle.link.MSLink;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.zip.DataFormatException;

/**
 * Static helpers that resolve shell link items, open file URIs into item chains, and move or
 * delete files under an external path.
 */
public final class LinkResolver {

    //////////////////////
    // Public methods //
    //////////////////////

    // Resolve any windows shell link found on the given file
    public static final FileItem resolveItem(FileItem item, CancelToken ctk)
    									throws IOException, 
    										   CloneNotSupportedException, 
    										   DataFormatException {
        // Safetly exit
        if (item == null)
            return null;

        // Is a file recognized as a shell link
        if ((item.getType() == ItemType.IT_FILE) && 
            ((ResourceCache.getInstance()).matchesHotType(item.getSourceType(), 
            											  HotCategory.HOT_LINKFILE))) {
            // Use the already resolved link, if any
            FileItem link = item.copyFromCache();
            // A cached resolution wins. Every failure or cancellation below returns the input item
            // itself, so callers detect "unresolved" by identity.
            if (link != null)
                return link;

            // Is cancelled the reading progress
            if (CancelToken.isCancelledSafely(ctk))
                return item;

			// Open the shell link file and read it
			final MSLink lnkfp = readShellLink(item);
			if ((lnkfp == null) || (CancelToken.isCancelledSafely(ctk)))
				return item;

            // Extracts from the MS shell link the important
            // information that defines the source path stuff
            final Boolean isFile = 
            	(!lnkfp.linkHeader.fileAttributes.contains(FileAttribute.FILE_ATTRIBUTE_DIRECTORY) ? 
            			Boolean.TRUE : Boolean.FALSE);
            // Local_basepath
            final String bpath = 
            	((lnkfp.linkInfo != null) ? normalizeLinkPath(lnkfp.linkInfo.localBasePath) : null);
            final String cpath = 
            	((lnkfp.linkInfo != null) ? normalizeLinkPath(lnkfp.linkInfo.commonPathSuffix) : null);
            // Relative path and working dir
            final String rpath = 
            	((lnkfp.stringData != null) ? normalizeLinkPath(lnkfp.stringData.relativePath) : null);
            final String wdir = 
            	((lnkfp.stringData != null) ? normalizeLinkPath(lnkfp.stringData.workingDir) : null);

            // Is the operation cancelled, exit
            if (CancelToken.isCancelledSafely(ctk))
            	return item;

            // Exit right now if there isn't any good information to operate
            if ((cpath == null) && (bpath == null) && (wdir == null) && (rpath == null)) {
                (new StringBuilder(String.valueOf(item.getSourceName())).append("> research cannot be started...")).toString();
                return item;
            }

            // Walk now the informations collected
            VfsPath apath, relpath = null;
            // Candidate order matters because the first match wins: relative path, then common
            // suffix combined with base path, then working-directory combinations. addUnique also
            // merges paths that are suffixes of each other.
            final PathList pathlist = new PathList((byte) 0);
            // Do with a relative path these steps
            if (rpath != null) {
                relpath = VfsPath.resolve(null, rpath);
                pathlist.addUnique(new VfsPath(relpath));
            }
            // Append as an absolute path these steps
            if ((cpath != null) || (bpath != null)) {
                apath = VfsPath.resolve(new VfsPath(bpath), cpath);
                pathlist.addUnique(apath);
            }
            // Work the working directory steps
            if (wdir != null) {
                // Collect the pathlist that can be walked later
                final PathList nameStack = new PathList((byte) 0);
                // The names tried under the working directory are the relative path's last name,
                // the link's name string and the base path's last name. Nulls are skipped.
                nameStack.addUnique(baseName(rpath));
                nameStack.addUnique(lnkfp.stringData.nameString);
                nameStack.addUnique(baseName(bpath));

                // Finally work with a type of this object
                apath = new VfsPath(wdir);
                // The bare working directory is tried only when nothing else is known.
                if ((pathlist.isEmpty()) && (nameStack.isEmpty()))
                    pathlist.addUnique(apath);
                for (Object next : nameStack)
                    pathlist.addUnique(VfsPath.resolve(apath, (String)next));
            }
            // Remove any missed segment of the last path accessed
            if (!VfsPath.isNullOrEmpty(relpath)) {
                // Each candidate with at least count segments gets its trailing count segments
                // replaced by the relative path.
                int count = relpath.countSegments();
                for (Object next : pathlist) {
                    apath = new VfsPath((VfsPath)next);
                    if (apath.removeSegments(count) == count) {
                        if (apath.appendSegment(relpath.getPath()))
                            pathlist.addUnique(apath);
                    }
                }
            }

            // Walk everything in order to check what is possible to found
            for (Object next : pathlist) {
                // Exit before process another path
                if (CancelToken.isCancelledSafely(ctk))
                    return item;
                // Get the segments of the current element for testing
                final String[] segments = ((VfsPath)next).getSegments();

                // Work now on every trailing part of this current polled element
                for (int start = 0; start < segments.length; start++) {
                    // Exit right now, is cancelled
                    if (CancelToken.isCancelledSafely(ctk))
                        return item;
                    // Make a path from the trailing segments
                    apath = VfsPath.joinRange(segments, start, segments.length - start);

                    // Now at these step we can try the pathname
                    for (String fpath : new String[] { 
                                        ("../" + apath.getPath()), 
                                        apath.toLeadingSlashString() }) {
                        // Test if is cancelled
                        if (CancelToken.isCancelledSafely(ctk))
                            return item;
                        // Resolve the existance sync the item called
                        link = item.getChild(fpath, isFile, ctk);
                        if (link != null) {
                            (new StringBuilder(String.valueOf(item.getSourceName())).
                             append("> pathname \"").
                             append(fpath).append("\" found with success!!!")).toString();
                            // Bind a copy of the found item to the link and keep it on the link
                            final FileItem resolved = (FileItem)link.clone();
                            resolved.setLink(item, link);
                            item.registerIn(link);
                            return resolved;
                        }
                        (new StringBuilder(String.valueOf(item.getSourceName())).
                         append("> pathname \"").
                         append(fpath).append("\" not found...")).toString();
                    }
                }
            }
            // Nothing found, exit with the link item
        }
        // Non-link items and unresolved links come back unchanged.
        return item;
    }

	// Opens the given file URI and returns the list of items met along its path
    public static final ItemList openUri(String text, AggregatorFileSystem aggr, CancelToken ctk) {
    	try {
			// Parse and convert the uri text to a Uri object
			final FileUri uri = FileUri.parse(text);
			
			// Nothing to do without them
			if ((uri == null) || (aggr == null))
				return null;
			// A URI minted for another aggregator is rejected.
			if (!uri.uid.equals(aggr.getUid()))
				throw new Exception(
						"Wrong UID match on given file URI."
				);
			
			// Mount the file system object first
			FileItem target = FileItem.itemOf(((!uri.fileSystem.isEmpty()) ? 
											   aggr.getItem(uri.fileSystem) : aggr));
			
			if (target == null)
				throw new Exception(
						"Unable to create a FileSystem for given file URI."
				);
			// Returns null if cancelled before the walk begins.
			if (CancelToken.isCancelledSafely(ctk))
				return null;
			
			// Get eventually the search options list
			SearchOptionsList options = null;
			if (uri.fragment != null)
				options = SearchOptionsList.fromJsonText(uri.fragment);
			
			// Break the path in fragments
			final String[] pres = uri.path.split("//", -1);
			final String[][] path = new String[pres.length][];
			for (int i = 0; i < path.length; i++)
				path[i] = pres[i].split("/");
			
			// Make a list of objects started with the base
			final ItemList result = new ItemList();
			result.add(target);
			
			// Is the operation not cancelled, we can continue
			if (!CancelToken.isCancelledSafely(ctk)) {
				// Element counters of the current path fragment
				int nodeElements, iberElements;
				// Loop with some help...
				int pi, pj, pcount = path.length, plast = pcount - 1;
				for (pi = 0; (pi < pcount) && (!CancelToken.isCancelledSafely(ctk)); pi++) {
					// Get all the elements in the record
					nodeElements = path[pi].length;
					iberElements = nodeElements - 1;
					// Walk all the record element
					for (pj = 0; (pj < nodeElements) && (!CancelToken.isCancelledSafely(ctk)); pj++) {
						// Make a selection of name
						String name = path[pi][pj];
						// Empty names from leading or doubled slashes are skipped.
						if ((name == null) || (name.isEmpty()))
							continue;
						// Detect if is a middle element of the path
						final boolean isArchiveElement = 
							((pcount > 1) && (pi < plast) && (pj == iberElements));
						// Resolve what type is (if possible)
						final Boolean resolveElementAsFile;
						if (isArchiveElement)
							resolveElementAsFile = FileItem.YES;
						else
							resolveElementAsFile = 
							((pi == plast) && (pj == iberElements)) ? 
									 uri.type.isLeaf() : FileItem.NO;
						
						// Select now a folder or a link
						if (FileItem.endsWithMarker(name)) {
							// Get the item from the virtual pathname, 
							// if not found or cancelled we stop.
							name = FileItem.stripMarker(name);
							// A marked name is a link file. It is found as a file first and then
							// followed.
							final FileItem link = target.getChild(name, FileItem.YES, ctk);
							if ((link == null) || (CancelToken.isCancelledSafely(ctk)))
								throw new Exception(
										"Unable to find \""+name+"\" link file for given file URI."
								);
							
							// Work on the item to make a resolution of it
							target = resolveItem(link, ctk);
							// Not resolved or canceled...
							if ((link == target) || (CancelToken.isCancelledSafely(ctk)))
								throw new Exception(
										"Unable to resolve \""+name+"\" link file for given file URI."
								);
							// Check if the resolved item type matches the expected one
							final ItemType type = target.getType();
							if (((resolveElementAsFile == Boolean.TRUE) && (
									(!type.isLeaf()))) || 
								((resolveElementAsFile == Boolean.FALSE) && (
										 (!type.isContainer()))))
								throw new Exception(
										"Expected a different ItemType for \""+name+"\" link file on given file URI."
								);
						} else {
							// Naif the target without any resolve for a link
							target = target.getChild(name, resolveElementAsFile, ctk);
							
							// Not found or canceled, we stop
							if ((target == null) || (CancelToken.isCancelledSafely(ctk)))
								throw new Exception(
										"Unable to find \""+name+"\" level for given file URI."
								);
						}
						
						// Make archive access to the item if need
						if (isArchiveElement) {
							// Detect the item archive type return by the item
					    	final ArchiveType type = ArchiveTypes.getItemArchiveType(target);
							// Make then an ArchiveAccess object to converts the 
							// archive format and use it as a FileItem objetc
							final ArchiveAccess archive = 
								new ArchiveAccess(target, type);
							// Open the archive context, if failed return as
							// opened a broken archive, so we stop
							if (!archive.load(ctk)) {
								// Closed before throwing so the failed archive does not hold its
								// stream.
								MediaUtils.closeStream(archive);
								throw new Exception(
										"Unable to load the archive \""+name+"\" for given file URI."
								);
							}
							
							// Now the last item is the FileItem wrapping the archive access object
							target = FileItem.itemOf(archive);
						}
						// Update the result object with the node selected
						result.add(target);
					}
				}
			}
			
			// Check if the target object has the correct ItemType extracted from the text
			if (target.getType() != uri.type)
				throw new Exception(
						"Wrong ItemType returned on last element of given file URI."
				);
			
			// Can i add a new search folder..
			if (options != null) {
				// Make a search folder object around the target, can't metter if 
				// it is a base AggregatorFileSystem object or not
				target = FileItem.itemOf(new SearchFolder(target, options, null));
				// Add to the result the new SearchFolder ojbect
				result.add(target);
			}
			// Return the list of items
			return result;
    	} catch (Throwable exc) {
    		throw sneakyThrow(exc);
    	}
    }

    //////////////////////
    // Private methods  //
    //////////////////////

	// Read the MS shell link file (.lnk) from the given item
	private static final MSLink readShellLink(FileItem fp)
										throws 	IOException, 
												DataFormatException {
		// Define work readed object
		InputStream bytes = null;
		MSLink lnkfp = null;
		
		// Try to allocate the input stream resource
		try {
			// Open the item stream
			bytes = fp.openStream();
			// Read the MS Shell Link file has been done
			lnkfp = MSLink.load(bytes);
		} catch(Exception exc) {
			final String message = "Error opening the MS link file \"" + fp.getSourceName() + 
								   "\", reason: " + exc.toString();
			throw exc;
		} finally {
			MediaUtils.closeStream(bytes);
		}
		// Has been returned with success
		return lnkfp;
	}
	
	// Returns the last name of the given pathname
	private static final String baseName(String path) {
		// Null gives null. "a/b/c" gives "c", and a path without '/' is returned normalized.
		if (path == null)
			return null;
		path = VfsPath.normalize(path);
		final int pos = path.lastIndexOf('/');
		if (pos != -1)
			path = path.substring(pos + 1);
		return path;
	}
	
	// Removes recursively the given file or directory
	protected static final void deleteRecursively(File file) {
		// Children are removed before their directory, since File.delete fails on a non-empty
		// directory. All errors, including a null listFiles result, are swallowed.
		try {
			// Exit then...
			if (file == null)
				return;
			
			// If directory check if all entries are been remove
			if (file.isDirectory()) {
				File[] entries = file.listFiles();
				for (File entry : entries)
					deleteRecursively(entry);
			}
			
			// Delete this object now
			file.delete();
			
		} catch (Throwable exc) { ; }
	}

	// Remove a file item by known path and item object
	public static final void deleteItem(String externalPath, FileItem file) {
		// Linked items are never deleted from disk.
		if ((file != null) && (!file.isLinked()))
			deleteRecursively(file.fileNamed(externalPath));
	}

	// Change an item to another item within external path
	// NOTE: the path with all structure below to it must do the same!!!
	public static final void moveItem(String externalPath, FileItem from, FileItem to) {
		// Linked items are never moved. A false result from renameTo and any exception are
		// ignored.
		if ((from != null) && (to != null) && (!from.isLinked()) && (!to.isLinked())) {
			try {
				File ffile = from.fileNamed(externalPath);
				File tfile = to.fileNamed(externalPath);
				if (!ffile.equals(tfile))
					ffile.renameTo(tfile);
			} catch (Throwable exc) { ; }			
		}
	}
	
	// Rename a oldPath (without external path) into newPath (without external path)
	public static final void moveFile(String externalPath, String oldPath, String newPath) {
		if ((oldPath != null) && (newPath != null) && (!newPath.equals(oldPath))) {
			try {
				File ffile = FileItem.fileFor(externalPath, oldPath);
				File tfile = FileItem.fileFor(externalPath, newPath);
				if (!ffile.equals(tfile))
					ffile.renameTo(tfile);
			} catch (Throwable exc) { ; }
		}
	}
	public static final void deleteUid(String externalPath, UUID uuid) {
		if (uuid != null) {
			// Each UUID owns a directory named after it under the external path.
			File file = FileItem.fileFor(externalPath, (uuid.toString() + "/"));
			deleteRecursively(file);
		}
	}
	public static final void moveUid(String externalPath, UUID fromUid, UUID toUid) {
		if ((fromUid != null) && (toUid != null)) {
			try {
				File ffile = FileItem.fileFor(externalPath, (fromUid.toString() + "/"));
				File tfile = FileItem.fileFor(externalPath, (toUid.toString() + "/"));
				if (!ffile.equals(tfile))
					ffile.renameTo(tfile);
			} catch (Throwable exc) { ; }			
		}
	}
	// Converts a Windows pathname into a VFS pathname, dropping a leading "X:/" drive part
	private static final String normalizeLinkPath(String pathname) {
		if (pathname == null)
			return null;
		
		// Replaces now all the separators..
		pathname = pathname.replace('\\', '/');
		
		// Now try to remove the "X:/" part!!!
		if ((pathname.length() >= 3) && 
			(Character.isLetter(pathname.charAt(0))) && 
			 (pathname.charAt(1) == ':') && 
			 (pathname.charAt(2) == '/'))
			pathname = pathname.substring(3);
		
		// Calls now the standard normalization
		pathname = VfsPath.normalize(pathname);
		
		// Return the new VFS pathname
		return pathname;
	}
	
	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
