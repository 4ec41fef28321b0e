/*
 * Caches, for each normalized absolute path, the file's canonical path and whether the file itself
 * is a symbolic link, so repeated lookups skip the disk. Both caches use the same keys, and
 * invalidatePath drops a path from both. Entries are stored as "path\0value", and a lookup counts
 * only when the stored path matches. Two paths with equal hashes therefore never read each other's
 * value; the later put simply overwrites the earlier one.
 */
package it.medieval.castle.file;

import it.medieval.castle.cache.VfsPath;

public final class PathResolver
{
	private static final java.util.Hashtable<Integer,String> canonicalCache = new java.util.Hashtable<Integer,String>();
	private static final java.util.Hashtable<Integer,String> linkCache = new java.util.Hashtable<Integer,String>();
	
	public static final void invalidatePath(final java.io.File file)
	{
		if(file != null)
		{
			// Uses the same normalization as the lookups, so the removed key is the one they
			// stored.
			final java.io.File f = new java.io.File(java.io.File.separator + VfsPath.normalize(file.getPath()));
			final Integer i = f.hashCode();
			
			PathResolver.canonicalCache.remove(i);
			PathResolver.linkCache.remove(i);
		}
	}
	
	public static final boolean isSymlink(final java.io.File file) { return PathResolver.getLinkName(file) != null; }

	public static final String getLinkName(final java.io.File fileOrNull)
	{
		if(fileOrNull == null)
			return null;
		else
		{
			final java.io.File f = new java.io.File(java.io.File.separator + VfsPath.normalize(fileOrNull.getPath()));
			final Integer i = f.hashCode();
			String result = PathResolver.cached(PathResolver.linkCache.get(i),f);
			
			if(result != null)
			{
				/** precomputed value (empty=null) **/
				
				return result.isEmpty() ? null : result;
			} else {
				result = PathResolver.resolveLinkName(f);
				// No link is stored as an empty value so the next lookup can tell "no link" from
				// "not cached".
				PathResolver.linkCache.put(i,f.getPath() + '\0' + ((result != null) ? result : ""));
			}
			return result;
		}
	}
	
	public static final String getCanonicalPath(final java.io.File fileOrNull)
	{
		// Null maps to the root separator, which isBindMount treats as having no source.
		if(fileOrNull == null)
			return java.io.File.separator;
		else
		{
			final java.io.File f = new java.io.File(java.io.File.separator + VfsPath.normalize(fileOrNull.getPath()));
			final Integer i = f.hashCode();
			String result = PathResolver.cached(PathResolver.canonicalCache.get(i),f);
			
			if(result != null)
				return result;
			else
			{
				result = PathResolver.getCanonicalOrPath(f);
				PathResolver.canonicalCache.put(i,f.getPath() + '\0' + result);
				return result;
			}
		}
	}
	
	public static final boolean isBindMount(final java.io.File file)
	{
		try {
			
			if(file != null)
			{
				final String source = PathResolver.getCanonicalPath(file);
				
				// Reports a bind mount when the file resolves to the same canonical path as its
				// parent.
				if(source != null && !source.equals(java.io.File.separator))
					return source.equals(PathResolver.getCanonicalPath(file.getParentFile()));
			}
			return false;
			
		} catch(final java.lang.Throwable thr) {
			return false;
		}
	}
	
	/** Returns the canonical path when the file itself, not only one of its parents, is a link; else null. **/
	
	private static final String resolveLinkName(final java.io.File src)
	{
		try {
		
			final String srcA = src.getAbsolutePath();
			final String srcC = PathResolver.getCanonicalPath(src);
			
			if(srcA.equals(srcC))
				return null;
			else
			{	
				// Example: with /a a link to /x, the file /a/b has canonical path /x/b, and its
				// parent also differs. Since /a plus b and /x plus b reproduce both paths, the
				// difference comes from the parent alone and null is returned. If /a/b itself
				// points to /y, the parent matches its canonical form and /y is returned.
				final java.io.File parent = src.getParentFile();
				final String parentA = parent.getAbsolutePath();
				final String parentC = PathResolver.getCanonicalPath(parent);
				
				if(parentA.equals(parentC))
					return srcC;
				else
				{
					final String name = src.getName();
					final String nameA = parentA + java.io.File.separator + name,nameC = parentC + java.io.File.separator + name;
					return ( nameA.equals(srcA) && nameC.equals(srcC) ) ? null : srcC;
				}
			}
			
		} catch(final java.lang.Throwable thr) {
			return null;
		}
	}
	
	private static final String cached(final String entry, final java.io.File f)
	{
		final String prefix = f.getPath() + '\0';
		return (entry != null && entry.startsWith(prefix)) ? entry.substring(prefix.length()) : null;
	}
	
	private static final String getCanonicalOrPath(final java.io.File f)
	{
		if(f == null)
			return java.io.File.separator;
		else
		{
			try {

				final String result = f.getCanonicalPath();
				if(result != null)
					return result;
					
			} catch(final java.lang.Throwable thr) {
				//EMPTY RUN
			}
			// When canonicalization fails, the normalized path itself is used as the canonical
			// one.
			return f.getPath();
		}
	}
}
