package it.medieval.castle.gui.worker;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;

import java.util.Map;
import java.util.TreeMap;

/**
 * Keys are a three-digit depth prefix followed by the path, and directory keys end with "/". Files
 * at level L use prefix L and directories use L+1, so "001a/" sorts just before its own files such
 * as "001a/x".
 */
final class ItemTreeMap extends TreeMap<String, FileItem>
{
	private final CancelToken book;
	private int fileCount;
	private int dirCount;

	public ItemTreeMap(final CancelToken stopper) {
		book = stopper;
	}

	/**
	 * Conta a partire dall'indice {@code from} quante occorrenze
	 * esistono del carattere '{@code /}'.
	 *
	 * @param name	nome da esaminare
	 * @param from	indice da cui iniziare il conteggio
	 * @return	conteggio a partire da 0
	 */
	protected static final int countSlashes(final String name,
		final int from) {
		final int next=name.indexOf('/', from);
		return next==-1 ? 0 : (1+countSlashes(name, next+1));
	}

	public static final String stripPrefix(final String key) {
		// Drops the three-character sequence prefix. Null keys and keys of three characters or
		// fewer are returned unchanged.
		return key!=null && key.length()>3 ? key.substring(3) : key;
	}

	private final String putUnique(final String prefix, final String suffix,
		final FileItem item) {
		// The shown name with its extension ("Alice.vcf", not the contact's key); an archive's entry
		// keeps its own name, as its shown name carries the password mark " *"
		final String base=item.hasArchive() ? item.getSourceName() : item.getDisplayName(FileItem.YES);
		String name;
		int seq=-1;
		String key;
		do {
			// The first pass tries the plain name. Later passes try "(1) a.txt", "(2) a.txt" and
			// so on until the key is not already in the map.
			if (++seq<=0) {
				name=base;
			} else {
				name=String.format("(%d) %s", seq, base);
			}
			key=new StringBuilder(prefix).append(name)
				.append(suffix).toString();
		} while (containsKey(key));
		put(key, item);
		// Returns the name actually stored, so a child path built from it matches the directory's
		// key.
		return name;
	}

	private final void addEntries(final String path, final ItemList from) {
		/* no entries? */
		if (from==null || CancelToken.isCancelledSafely(book))
			return;

		/* calculate directory depth and path reference */
		final String parent;
		if (path==null || path.isEmpty())
			parent="";
		else
			parent=path+"/";
		// For example, the parent "a/b/" gives level 2, and the root "" gives level 0.
		final int level=countSlashes(parent, 0);

		/* calculate sequence numbers */
		final String fileSequence=String.format("%03d", level);
		final String dirSequence=String.format("%03d", level+1);

		/* cycle all items */
		for (final FileItem item : (Iterable<FileItem>) from) {
			if (item==null)
				continue;
			else if (CancelToken.isCancelledSafely(book))
				break;
			else if (item.getType().isContainer()) {
				final String key=dirSequence+parent;
				final String name=putUnique(key, "/", item);
				final String child=parent+name;
				dirCount+=1;
				// Recurses with the de-duplicated name, so children sit under the key that was
				// really stored.
				addEntries(child, item.listChildren(true, false, book));
			} else {
				final String key=fileSequence+parent;
				putUnique(key, "", item);
				fileCount+=1;
			}
		}
	}

	public static final String lastSegment(final String path) {
		final String result;
		if (path==null) {
			result=null;
		} else {
			int last=path.length()-1;
			// A trailing "/" (a directory key) is skipped, so "002a/sub/" yields "sub".
			if (path.charAt(last)=='/')
				last-=1;
			final int base=path.lastIndexOf('/', last);
			final int start;
			// When there is no slash, the entry is top level and only the three-character prefix
			// is skipped: "000x" yields "x".
			if (base==-1)
				start=3;
			else
				start=base+1;
			result=path.substring(start, last+1);
		}
		return result;
	}

	public static final String parentSegment(final String path) {
		String result=null;
		if (path!=null) {
			// The search starts at length-2 to ignore a trailing "/". Index 3 or less means a
			// top-level entry, which has no parent, so the result is null. For example,
			// "002a/sub/" yields "a".
			final int index=path.lastIndexOf("/", path.length()-2);
			if (index>3)
				result=path.substring(3, index);
		}
		return result;
	}

	public final int getFileCount() {
		return fileCount;
	}

	public final void load(final ItemList from) {
		clear();
		// Counters are reset with the map, so fileCount matches the number of file entries put.
		fileCount=dirCount=0;
		addEntries(null, from);
	}

	public final long[] getFileIds() {
		final long[] ids=new long[fileCount];
		int index=0;
		for (final Map.Entry<String, FileItem> entry : entrySet()) {
			final String key=entry.getKey();
			if (!key.endsWith("/")) {
				final FileItem file=entry.getValue();
				// Entries are visited in key order and the array is sized by fileCount. The values
				// stored are content lengths.
				ids[index++]=file.getContentLength();
			}
		}
		return ids;
	}
}
