package it.medieval.castle.archive2;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;

/*
 * Builds the chain of a split zip archive: the .z01, .z02, ... parts found
 * next to the target (in lower or upper case), followed by the target itself.
 */
final class ChainBuilder {
	
	public static final ItemList buildChain(FileItem target, CancelToken token) {
		if (target == null) return null;

		final ItemList files = new ItemList();
		String filename = target.getSourceName();
		// Only the last extension is dropped, and only when the dot is not the first character:
		// "a.zip" becomes "a".
		int x = filename.lastIndexOf('.');
		if (x > 0) filename = filename.substring(0, x);

		for (int z = 0; !CancelToken.isCancelledSafely(token);) {
			// Builds ".z01" to ".z09", then ".z10" and up.
			String nxt = "." + "z" + ((++z < 10) ? "0" : "") + Integer.toString(z);
			try {
				FileItem af = target.getChild("../" + filename + nxt, FileItem.YES, token);
				// The upper-case form such as ".Z01" is tried only when the lower-case part is
				// missing.
				if ((af == null) && !CancelToken.isCancelledSafely(token)) af = target.getChild("../" + filename + nxt.toUpperCase(), FileItem.YES, token);
				if (!CancelToken.isCancelledSafely(token) && (af != null)) {
					files.add(af);
				} else {
					// The scan stops at the first missing part or on cancellation; the target is
					// still appended last.
					break;
				}
			} catch (Exception e) {
				// Any failure while resolving a part aborts the whole build with an unchecked
				// exception naming the part.
				throw ChainBuilder.<RuntimeException>uncheckedThrow(new Exception("ZipUtils->buildChain) Can't open '" + nxt	+ "' part of the chain, chunk number "
					+ Integer.toString(z) + " (" + e.getMessage() + ")."));
			}
		}
		files.add(target);
		return files;
	}

	/**
	 * Throws the given exception without it being declared.
	 */
	@SuppressWarnings("unchecked")
	private static final <T extends Throwable> RuntimeException uncheckedThrow(Throwable thrown) throws T {
		// The cast is erased, so the checked exception escapes undeclared; the return type lets
		// callers write throw.
		throw (T)thrown;
	}
	
}
