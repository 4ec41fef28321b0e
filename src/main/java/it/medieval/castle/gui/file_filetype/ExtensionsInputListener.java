/*
 * Turns text from an input dialog into extensions and sorts them into two groups. Extensions
 * already bound to some category are listed in a toast. The rest are added as keywords to the
 * category returned by A_FileType.instance.notifyBindFailed(), after which the keyword index is
 * rebuilt and that entry is shown again. Empty input or a null catalog does nothing.
 */
package it.medieval.castle.gui.file_filetype;

import java.util.ArrayList;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.InputResultListener;
import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.category.store.Category;

final class ExtensionsInputListener implements InputResultListener {
	final A_FileType owner;

	ExtensionsInputListener(A_FileType owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void onInputResult(String inputText, boolean unchanged, int action) {
		if ((inputText == null) || inputText.isEmpty() || (A_FileType.catalog == null))
			return;

		StringBuilder sb = new StringBuilder();
		ArrayList<String> keywords = new ArrayList<String>();
		// The split is on pipe, comma, semicolon, newline, carriage return, backslash and slash.
		// For example "png, jpg/gif" yields "png", " jpg" and "gif" before normalization; empty
		// results are skipped.
		String[] exts = inputText.split("[\\|,;\n\r\\\\/]");
		String ext;
		Category target;

		for (String s : exts) {
			ext = A_FileType.normalizeExtension(s);
			if (!ext.isEmpty()) {
				// An extension found anywhere in the tree is not added again; it goes into the
				// toast text, one per line.
				if (A_FileType.catalog.root.findByKeyword(ext) != null) {
					if (sb.length() > 0)
						sb.append('\n');
					sb.append(ext);
				}
				else {
					keywords.add(ext);
				}
			}
		}

		if ((A_FileType.instance != null) && !keywords.isEmpty()) {
			target = A_FileType.instance.notifyBindFailed();
			if (target != null) {
				target.addKeywords(keywords);
				// The index is rebuilt after adding keywords so later findByKeyword lookups see
				// them.
				A_FileType.catalog.root.rebuildKeywordIndex();
				A_FileType.instance.showEntry(target, A_FileType.instance.getCheckedExtensions());
			}
		}

		if (sb.length() > 0)
			Toasts.showToast(owner, R.string.act_dwnd, R.string.ma_ajnb, sb.toString(), R.drawable.ic_info);
	}
}
