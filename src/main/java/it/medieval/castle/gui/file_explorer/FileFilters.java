/*
 * Static, synchronized options for which entries the folder tree lists: enableFilter stores the
 * hidden and archive options and sets the enabled flag, disableFilter clears only that flag, and
 * the accepts overloads test against the stored options.
 */
package it.medieval.castle.gui.file_explorer;

import java.io.File;

import it.medieval.castle.cache.FileItem;

/**
 * What the folder tree shows: folders, hidden ones and archives only when
 * the settings (cfg_tree_hidden, cfg_tree_archive) ask for them.
 */
public final class FileFilters
{
	private static boolean enabled;
	private static boolean showHidden;
	private static boolean showArchives;

	private FileFilters() { }

	public static final synchronized void enableFilter(final boolean hidden, final boolean archives)
	{
		showHidden = hidden;
		showArchives = archives;
		enabled = true;
	}

	public static final synchronized void disableFilter()
	{
		enabled = false;
	}

	public static final synchronized boolean isEnabled()
	{
		return enabled;
	}

	public static final synchronized boolean accepts(final FileItem item)
	{
		// A null item fails, and so does a hidden one unless hidden entries are shown.
		if ((item == null) || (!showHidden && item.isHidden()))
			return false;
		return item.getType().isContainer() || (showArchives && item.hasArchive());
	}

	public static final synchronized boolean accepts(final File file)
	{
		// Plain files pass only as directories; archives are not considered here.
		return (file != null) && file.isDirectory() && (showHidden || !file.isHidden());
	}
}
