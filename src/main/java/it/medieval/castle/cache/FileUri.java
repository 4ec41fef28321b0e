package it.medieval.castle.cache;

import java.io.Serializable;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsed form of "<type prefix><uuid>/<fileSystem>/<path>", with an optional fragment wrapped
 * between the U+FDD0 opening and closing markers at the end.
 */
public final class FileUri implements Serializable {
	////////////////////
	// Member field/s //
	////////////////////
	
	public final ItemType type;
	public final UUID uid;
	public final String fileSystem;
	public final String path;
	
	public final String fragment;
	
	///////////////////
	// Constructor/s //
	///////////////////
	
	private FileUri(ItemType type, UUID uid, String fileSystem, String path, String fragment) {
		super();
		this.type = type;
		this.uid = uid;
		this.fileSystem = fileSystem;
		this.path = path;
		this.fragment = fragment;
	}
	
	/////////////////////////
	// Static method/s //
	/////////////////////////
	
	public static final String stripFragment(String uri) {
		// Only a trailing closing marker counts. The text is cut at the last opening marker, and
		// text without both markers is returned unchanged.
		if ((uri != null) && (uri.endsWith("#)\ufdd0"))) {
			final int index = uri.lastIndexOf("\ufdd0(#");
			if (index != -1)
				uri = uri.substring(0, index);
		}
		return uri;
	}
	
	public static final String withFragment(String uri, String fragment) {
		return (new StringBuilder(uri)).
				append("\ufdd0(#").append(fragment).
				append("#)\ufdd0").toString();
	}
	
	/**
	 * Adds '/' only when the builder is non-empty and does not already end with '/'.
	 */
	private static final void appendSeparator(StringBuilder uri) {
		if (uri != null) {
			final int index = uri.length() - 1;
			if ((index >= 0) && (uri.charAt(index) != '/'))
				uri.append('/');
		}
	}
	
	public static final String replaceFragment(String uri, String fragment) {
		if (uri == null)
			return null;
		
		// Replaces every marked fragment anywhere in the text; the match is non-greedy. A null
		// fragment leaves empty markers, and text without markers is unchanged.
		final Pattern pattern = 
		Pattern.compile(Pattern.quote("\ufdd0(#")+".*?"+ 
						Pattern.quote("#)\ufdd0"));
		return pattern.matcher(uri).replaceAll("\ufdd0(#" + 
											   Matcher.quoteReplacement((fragment != null) ? fragment : "") + 
											   "#)\ufdd0");
	}
	
	public static final boolean hasFragment(String uri) {
		return ((uri != null) && 
			    (uri.endsWith("#)\ufdd0")) && 
			    (uri.lastIndexOf("\ufdd0(#") != -1));
	}
	
	public static final FileUri tryParse(String text) {
		FileUri uri = null;
		try {
			uri = parse(text);
		} catch (Throwable exc) { ; }
		return uri;
	}
	
	/**
	 * Null text returns null. Every failure, checked exceptions included, is rethrown unchecked.
	 * tryParse turns any failure into null.
	 */
	public static final FileUri parse(String text) {
		try {
			// Nothing to do...
			if (text == null)
				return null;
			
			// Extract the item type from the URI text
			final ItemType type = ItemType.parseType(text, null);
			if (type == null)
				throw new Exception(
						"FileURI::parse> Unable to extract the ItemType from given file URI."
				);
			
			// Extract the text after the type prefix, the fragment is filled later if it exists
			int index = -1;
			String fragment = null;
			final String path = ItemType.stripPrefixOr(text, "");
			
			// Extract the UUID from the URI text
			index = path.indexOf('/');
			if (index == -1)
				throw new Exception(
						"FileURI::parse> Unable to find the UID from given file URI."
				);
			// UUID.fromString throws IllegalArgumentException on malformed text.
			final UUID uid = UUID.fromString(path.substring(0, index));
			if (uid == null)
				throw new Exception(
						"FileURI::parse> Wrong UID format parsed from given file URI."
				);
			// If the text ends right after the UUID's slash, the file system and the path are both
			// empty.
			index++;
			if (index >= path.length())
				return new FileUri(type, uid, "", "", null);
			
			// Extract the file system from the URI text
			final int fslim = index;
			index = path.indexOf('/', index);
			final String fileSystem = ((index == -1) ? 
									    "" : path.substring(fslim, index));
			if ((!fileSystem.isEmpty()) && (!FileItem.isLocalRoot(fileSystem)))
				throw new Exception(
						"FileURI::parse> FileSystem field seems incorrect on given file URI."
				);
			
			// Extract finally the path text from the URI text
			final int pslim = ((index == -1) ? fslim : (index + 1));
			String pbuff = path.substring(pslim);
			
			// Is there a fragment marker on the end of the buffer
			if (pbuff.endsWith("#)\ufdd0")) {
				// Finds at which position is the marker
				index = pbuff.indexOf("\ufdd0(#");
				if (index != -1) {
					// Retrieve the fragment content
					fragment = pbuff.substring(index + 3, 
											   pbuff.length() - 3);
					// And remove the fragment part from the path buffer
					pbuff = pbuff.substring(0, index);
				}
			}
			
			// Return now the fully parsed FileURI block
			return new FileUri(type, uid, fileSystem, pbuff, fragment);
		} catch (Throwable exc) {
			throw sneakyThrow(exc);
		}
	}
	
	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/////////////////////////
	// Public method/s //
	/////////////////////////
	
	public final String format(int pieces) {
		final StringBuilder text = new StringBuilder();
		if ((pieces & 1) != 0)
			text.append(this.type);
		if ((pieces & 2) != 0)
			text.append(this.uid.toString());
		if ((pieces & 4) != 0) {
			appendSeparator(text);
			text.append(this.fileSystem);
		}
		if ((pieces & 8) != 0) {
			appendSeparator(text);
			text.append(this.path);
		}
		if (((pieces & 0x10) != 0) && (this.fragment != null)) {
			text.append("\ufdd0(#").
				 append(this.fragment).
				 append("#)\ufdd0");
		}
		return text.toString();
	}
	
	@Override
	public final String toString() {
		return format(-1);
	}
}
