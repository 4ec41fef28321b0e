/*
 * Writes checksum files into a local folder, one per hash type in the checksum_data map, each line
 * pairing a file name with its hex digest. After writing, if the target is a local file page and
 * the file_uri parameter resolves, it records a refresh of that item and keeps the fragment.
 * onFinished lists the written file names, then starts the refresh only when isSuccessRetain
 * allows it.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.R;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.LinkResolver;
import it.medieval.castle.gui.ambient.LocalFilePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.dialog.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

final class ChecksumWorker extends WorkerTask2 {
	
	// Custom parameters
	private final String fileUri, filePath;
	/**
	 * Keyed by hash name such as CRC32 or SHA-256; each ActionItem holds a file name in label and
	 * a digest in payload.
	 */
	private final Map<String, ActionItem[]> checksumData;
	private final TypedPreferences resultParams;
	/**
	 * Names of the files written, as a set so a name produced twice is listed once.
	 */
	private final HashSet<String> writtenNames;
	
	// Custom constructor
	ChecksumWorker(final Page[] ambients, final BatchCallback callback, final OperationType opType, final TypedPreferences pref, final boolean retain) {
		super(ambients, callback, opType, pref, retain);
		resultParams = new TypedPreferences();
		writtenNames = new HashSet<String>();
		fileUri = (params == null) ? null : params.getString("file_uri");
		filePath = (params == null) ? null : params.getString("file_path");
		// Unchecked cast: a value of another type would fail with ClassCastException at
		// construction.
		checksumData = (params == null) ? null : (Map<String, ActionItem[]>)params.get("checksum_data");
	}
	
	@Override
	public final TaskFragmentType getSettings() {
		// This task never shows a progress fragment, matching createFragment returning null.
		return TaskFragmentType.TFT_NOFRAGMENT;
	}
	
	@Override
	public final BaseFragment createFragment(final Page ambient) {
		return null;
	}
	
	@Override
	protected final Throwable runInBackground(final Void ... params) {
		OutputStream output = null;
		String hashname = null;
		ActionItem[] items = null;
		ActionItem item;
		String hashtype = null;
		String hashlabel = null;
		String fileName = null;
		
		// Test
		try {
			super.runInBackground(params);
			if (fileUri == null || fileUri.isEmpty())
				throw new Exception("File URI is null or empty (parameter).");
			if (filePath == null || filePath.isEmpty())
				throw new Exception("File path is null or empty (parameter).");
			if (checksumData == null || checksumData.isEmpty())
				throw new Exception("Checksum data is null or empty (parameter).");
			
			// Write output
			for (Map.Entry<String, ActionItem[]> entry : checksumData.entrySet()) {
				if (this.isReusable()) break;
				
				// Reset parameters
				hashname = entry.getKey();
				items = entry.getValue();
				hashtype = hashname.toLowerCase();
				// Only a single-item entry gives the output its own base name; several items share
				// the name "checksum".
				item = (items.length == 1) ? items[0] : null;
				
				// Base name (name of the single checked file)
				String basename;
				if (item != null && item.label instanceof String) {
					basename = (String)item.label;
					// Keeps only the part after the last path separator, so "/sdcard/a/file.zip"
					// gives "file.zip".
					final int pos = basename.lastIndexOf(File.separator);
					if (pos != -1)
						basename = basename.substring(pos + 1);
				} else basename = "checksum";
				
				// Extension from the hash type
				if ("crc32".equals(hashtype))
					fileName = basename + ".sfv";
				else if (hashtype.startsWith("sha"))
					fileName = (hashtype.charAt(3) == '-') ? basename + ".sha" + hashtype.substring(4) : basename + "." + hashtype;
				else fileName = basename + "." + hashtype;
				
				// Extension examples: CRC32 gives file.zip.sfv, SHA-256 gives file.zip.sha256,
				// SHA1 gives file.zip.sha1, MD5 gives file.zip.md5. The FileOutputStream below
				// truncates an existing file, so it is rewritten, not appended.
				final File checkfile = new File(filePath, fileName);
				if (!checkfile.exists())
					checkfile.createNewFile();
				// Recorded before writing, so a file that fails midway is still listed if the
				// method returns normally.
				writtenNames.add(checkfile.getName());
				
				// Update
				if ("CRC32".equalsIgnoreCase(hashname))  hashlabel = "%1$s %2$s\r\n";
				else hashlabel = "%2$s  %1$s\n";
				
				// Open output
				output = new FileOutputStream(checkfile);
				// CRC32 lines read "name hash\r\n" (SFV style); other types read "hash  name\n"
				// with two spaces.
				try {
					for (ActionItem current : items) {
						if (current.label instanceof String && current.payload instanceof String) {
							// The digest is trimmed and lowercased; an entry whose payload is not
							// hex is left out of the file.
							final String label = current.payload.toString().trim().toLowerCase();
							if (UiUtils.isHex(label))
								output.write(String.format(hashlabel, current.label.toString(), label).getBytes());
							if (this.isReusable()) break;
						}
					}
				} finally {
					UiUtils.closeStream(output);
					// Cleared so a later stream is never confused with this one.
					output = null;
				}
			}
			// Check to start another worker
			if (targetInfo instanceof LocalFilePage && !this.isReusable()) {
				// The refresh is prepared only when fileUri resolves to a non-empty list in the
				// current tab; full_only and the last listed item become the refresh parameters.
				final BrowserSession session = ((LocalFilePage)targetInfo).getCurrentResult();
				ItemList resultList;
				
				// Test
				if (session != null && (resultList = LinkResolver.openUri(fileUri, session.tab, lifecycle)) != null && !resultList.isEmpty() && !this.isReusable()) {
					setRetainFragment(true);
					resultParams.put("full_only", true);
					resultParams.put("file_item", resultList.lastElement());
				}
			}
			// Done (auto-close)
			return null;
		} catch (Throwable exc) {
			return exc;
		}
	}
	
	@Override
	protected final void onFinished(final Throwable result) {
		
		// Success
		if (result == null) {
			// Names are joined one per line and the trailing newline dropped, so two files show as
			// "a.sfv\na.md5".
			if (writtenNames.isEmpty() == false) {
				final StringBuilder build = new StringBuilder();
				final Iterator<String> iterator = writtenNames.iterator();
				while (iterator.hasNext()) {
					build.append(iterator.next());
					build.append('\n');
				}
				build.setLength(build.length() - 1);
				showTitledNotice(build.toString());
			} else showNotice(R.string.wr_fc_generated, R.drawable.ic_static_err);
		} else showErrorNotice(R.string.wr_error, result);
		
		// Auto-finish
		super.onFinished(result);
		// Runs after the base handling, and only when isSuccessRetain accepts the result.
		if (super.isSuccessRetain(result))
			super.startOperation(OperationType.OP_FILE_REFRESH, resultParams);
	}
	
	@Override
	protected final void onError(final Throwable result) {
		
		// Error
		showNotice(R.string.wr_fc_ignored, R.drawable.ic_static_err);
		// An error shows a fixed notice, not the exception's message.
		super.onError(result);
	}
}
