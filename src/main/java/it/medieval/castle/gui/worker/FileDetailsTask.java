/*
 * Gathers the details shown for a selection of file items and publishes them as keyed text rows.
 * The constructor reads the listing from the "file_listing" parameter and counts its top-level
 * folders and files. For a single item, runInBackground fills naming and property rows, then adds
 * image dimensions and EXIF data, or waits while a separate thread reads audio or video metadata
 * through retrieveMediaInfo. For several items or any folder it walks the tree to count folders,
 * files and bytes. Rows are keyed "row;header;group" in resultParams, sent in batches by
 * publishPartial and then cleared; the two threads share source and resultParams and hand over
 * through wait and notify on lock2. When the status text is "calculate_checksum" or
 * "test_archive", the fragment is kept and a checksum or archive test operation follows.
 */
package it.medieval.castle.gui.worker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.LocalFilePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.GpsAltitude;
import it.medieval.castle.gui.dialog.GpsLocation;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.dialog.UiUtils;
import it.medieval.castle.gui.filename.TextProvider;
import it.medieval.castle.gui.httpd.FileServer;
import it.medieval.castle.gui.httpd.FileServerFactory;
import it.medieval.castle.jni.Hex;
import it.medieval.castle.util.CancelListener;
import it.medieval.castle.archive.FileProperties;
import it.medieval.castle.cache.FileAttributes;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemLink;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemProvider;
import it.medieval.castle.archive2.ArchiveType;
import it.medieval.castle.archive2.ArchiveTypes;
import it.medieval.castle.category.store.HotCategory;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.category.store.TreePath;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * One instance serves one listing and keeps its counters across the whole recursive scan; being a
 * CancelListener lets it be registered on the lifecycle while a metadata read is awaited.
 */
final class FileDetailsTask extends BaseProgressTask implements CancelListener
{
    /**
     * The file server streaming the item to the metadata reader, or null.
     */
    FileServer source;

    /**
     * The sync object to unblock the currently waiting threads.
     */
    final Object lock2;

    /**
     * The item listing.
     */
    private final ItemList listing;

    /**
     * The number of top-level items.
     */
    private final int itemCount;

    /**
     * The number of top-level directories.
     */
    private final int dirCount;

    /**
     * The number of top-level files.
     */
    private final int fileCount;

    /**
     * The flag telling if there are usable items available.
     */
    private final boolean hasItems;

    /**
     * The archive type of the items.
     */
    private final ArchiveType archiveType;

    /**
     * The application context.
     */
    private final Context context;

    /**
     * The application resources.
     */
    private final Resources resources;

    /**
     * The text formatter and generator.
     */
    private final TextProvider formatter;

    /**
     * The result row index.
     */
    private int rowIndex;

    /**
     * The number of items processed.
     */
    private int processedCount;

    /**
     * The number of folders processed.
     */
    private int processedDirs;

    /**
     * The number of files processed.
     */
    private int processedFiles;

    /**
     * The total size of the files processed.
     */
    private long totalSize;

    /**
     * Creates the task and counts the top-level items of the listing.
     */
    FileDetailsTask(final Page[] pages, final BatchCallback cb, final OperationType op, final TypedPreferences params, final boolean reusable)
    {
        // params and getFirstAmbient are inherited, so they are read only after the base
        // constructor has run.
        super(pages, cb, op, params, reusable);

        ArchiveType  aType = null;
        ItemList        list;

        this.lock2        = new Object();
        this.context      = this.getFirstAmbient();
        this.formatter    = new TextProvider(this.context);
        this.resources    = this.context.getResources();
        // A missing parameter set or key leaves the listing null; a value of another type makes
        // the cast throw ClassCastException.
        list              = this.params == null ? null : (ItemList)(this.params.get("file_listing"));

        int itCount = 0;
        int drCount = 0;
        int flCount = 0;

        // Only top-level entries are counted; null entries add to itCount through size() but to
        // neither folder nor file count.
        if (null != (this.listing = list))
        {
            itCount = this.listing.size();
            for (final FileItem item : (Iterable<FileItem>)this.listing)
            {
                if (item == null) continue;
                if (item.getType().isContainer()) drCount++;
                else flCount++;
            }
        }

        this.itemCount = itCount;
        this.dirCount  = drCount;
        this.fileCount = flCount;
        this.hasItems  = list != null && (itCount > 0 || drCount > 0 || flCount > 0);

        // An archive type is looked up only when the selection is exactly one non-folder item;
        // otherwise archiveType stays null, which createFragment reports as false and
        // disableRetain passes on unchanged.
        if ((itCount == 1) && (flCount == 1) && (drCount == 0))
            aType = ArchiveTypes.getItemArchiveType((FileItem)(this.listing.firstElement()));
        this.archiveType = aType;
    }

    /**
     * Builds the content path string.
     */
    private final String buildPathText(final TreePath cpath)
    {
        final StringBuilder sb;

        sb = new StringBuilder();
        // A null path yields an empty string; otherwise the key text of every prefix is joined
        // with " :: ", so prefixes A, B and C give "A :: B :: C", with no separator before the
        // first text.
        if (cpath != null)
        {
            for (final TreePath path : cpath.prefixes())
            {
                if (sb.length() != 0)
                    sb.append(" :: ");
                sb.append(this.formatter.getKeyText(path));
            }
        }
        return sb.toString();
    }

    /**
     * Adds a result entry.
     */
    private final void addEntry(final int header, final int group, final Object text)
    {
        // rowIndex advances only when a value was stored, so absent values leave no gap: values,
        // then a null, then a value land on rows 0, 1 and 2.
        if (this.storeEntry(this.rowIndex, header, group, text))
            this.rowIndex++;
    }

    /**
     * Reads the audio or video metadata of the item; run on the metadata thread.
     */
    static void retrieveMediaInfo(final FileDetailsTask task, final FileItem item, final boolean video)
    {
        // Everything written here goes into task.resultParams through addEntry and is published by
        // runInBackground once its wait on lock2 ends.
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            final File file = item.getLocalFile();

            // Items without a local file are streamed through the file server.
            if (file == null)
            {
                // While runInBackground holds lock2 until it enters wait, this block cannot create
                // the server early; source is written under lock2 and later read by the waiting
                // thread to stop the server.
                synchronized (task.lock2)
                {
                    if (!task.isReusable())
                        task.source = FileServerFactory.create(item);
                }
                // The item is read through the server's URL with an empty header map instead of a
                // file path; any failure here falls to the catch below and still reaches onCancel.
                retriever.setDataSource(task.source.getUrl(), new HashMap<String, String>());
            }
            else retriever.setDataSource(file.getPath());

            // Entries are written only when isReusable() reports false at this point; either way
            // the method goes on to the onCancel call.
            if (!task.isReusable())
            {
                // Video gets dimension rows plus all the audio rows under the video header; the
                // header is passed as the first argument of addEntry and the label as the second.
                final int group = video ? R.string.video_properties : R.string.audio_properties;

                if (video)
                {
                    // parseIntSafe returns -1 for a missing or non-numeric tag, so the > 0 tests
                    // skip it; grouping follows the default locale, so 1920 gives "1,920 pixel" in
                    // English.
                    final int width  = parseIntSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    if (width > 0)
                        task.addEntry(group, R.string.activity_columns, String.format("%,d pixel", Integer.valueOf(width)));
                    final int height = parseIntSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    if (height > 0)
                        task.addEntry(group, R.string.activity_rows, String.format("%,d pixel", Integer.valueOf(height)));
                    // The aspect row needs both sides; 1920 by 1080 gives "1.78:1 (wide 16:9)".
                    if ((width > 0) && (height > 0))
                        task.addEntry(group, R.string.activity_aspect, formatAspectRatio(width, height));
                    // Any non-null HAS_AUDIO value counts as yes, whatever its text.
                    task.addEntry(group, R.string.activity_has_audio,
                        task.yesNoText(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) != null));
                }

                // The duration tag is in milliseconds and integer division drops the fraction, so
                // 125900 ms is passed on as 125 seconds.
                final long duration = parseLongSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                if (duration > 0L)
                    task.addEntry(group, R.string.activity_duration, UiUtils.formatDuration(duration / 1000L));
                final long bitrate = parseLongSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                // The bitrate tag is in bits per second: 320000 becomes "320 Kbit/s", and a value
                // under 1000 shows as "0 Kbit/s".
                if (bitrate > 0L)
                    task.addEntry(group, R.string.activity_bitrate, String.format("%,d Kbit/s", Long.valueOf(bitrate / 1000L)));

                // Text tags are stored as returned; extractMetadata returns null for an absent
                // key, which addEntry drops.
                task.addEntry(group, R.string.activity_album_artist , retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));
                task.addEntry(group, R.string.activity_album        , retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                task.addEntry(group, R.string.activity_artist       , retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                task.addEntry(group, R.string.activity_author       , retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR));
                task.addEntry(group, R.string.activity_writer       , retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER));
                task.addEntry(group, R.string.activity_composer     , retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER));
                task.addEntry(group, R.string.activity_disc_number  , retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER));
                task.addEntry(group, R.string.activity_track_number , retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
                task.addEntry(group, R.string.activity_genre        , retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                task.addEntry(group, R.string.activity_year         , retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                task.addEntry(group, R.string.activity_modified     , retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
                // The location key is only queried from API level 15 on, where that key exists.
                if (Build.VERSION.SDK_INT >= 15)
                    task.addEntry(group, R.string.activity_media_location, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION));
            }
        }
        catch (Throwable e)
        {
            // Ignored!
        }

        // Always wake up the waiting task and free the retriever.
        try
        {
            // Sitting after the catch, this wakes runInBackground even when setDataSource or a tag
            // read threw; without it a failed read would leave that thread waiting on lock2.
            task.onCancel();
            retriever.release();
        }
        catch (Throwable e)
        {
            // Ignored!
        }
    }

    /**
     * Stores a result entry.
     */
    private final boolean storeEntry(final int row, final int header, final int group, final Object text)
    {
        // Null text stores nothing and returns false, which keeps rowIndex. Keys join the three
        // ids with semicolons, e.g. row 2, header 10 and group 20 give "2;10;20"; writing the same
        // key again keeps the later value.
        if (text != null)
        {
            this.resultParams.put(Integer.toString(row) + ";" + Integer.toString(header) + ";" + Integer.toString(group), text);
            return true;
        }
        return false;
    }

    /**
     * Formats the aspect ratio of the given dimensions.
     */
    static final String formatAspectRatio(final int width, final int height)
    {
        final String s;
        final double fh = height;
        final double fw = width;
        // Dividing the longer side by the shorter keeps the ratio at 1 or above, so portrait and
        // landscape of the same shape get the same text; callers pass only positive sizes.
        final double ar = width >= height ? fw / fh : fh / fw;

        s = String.format("%.2f:1", Double.valueOf(ar));
        // The ratio is rounded to hundredths for matching: 4000 by 3000 gives 1.3333, 133.33 + 0.5
        // truncates to 133 and the result is "1.33:1 (TV 4:3)". 177 and 178 both map to 16:9, 235
        // and 239 both to cinemascope, and other values keep the bare number.
        switch ((int)(0.5d + 100 * ar))
        {
            case 100:
                return s + " (photo)";
            case 133:
                return s + " (TV 4:3)";
            case 150:
                return s + " (photo 3:2)";
            case 160:
                return s + " (wide 16:10)";
            case 177:
            case 178:
                return s + " (wide 16:9)";
            case 235:
            case 239:
                return s + " (cinemascope)";
            case 185:
                return s + " (cinema)";
        }
        return s;
    }

    /**
     * Formats the file size.
     */
    private final String formatSize(final long size)
    {
        // Negative sizes show the resource text for none instead of a number; zero is still
        // formatted.
        return size >= 0L ? UiUtils.formatSize(size) : this.resources.getString(R.string.value_none);
    }

    /**
     * Scans the folder files.
     */
    private final void scanListing(final ItemList iter)
    {
        // Depth-first walk: each folder is descended into before its next sibling. isReusable() is
        // checked before the walk, before each item and before each descent, so the scan stops as
        // soon as it reports true.
        if ((iter == null) || this.isReusable()) return;
        for (final FileItem item : (Iterable<FileItem>)iter)
        {
            if (item == null) continue;
            if (this.isReusable()) return;
            this.processedCount++;
            final long len = item.getContentLength();
            // Lengths of zero or less are skipped, so they never lower the total.
            if (len > 0L) this.totalSize += len;
            final boolean dir = item.getType().isContainer();
            if (!dir) this.processedFiles++;
            else this.processedDirs++;
            // Not forced, so rows are only republished at multiples of sixteen items.
            this.updateCounts(false);
            // An exception while listing one folder's children is swallowed, so that folder counts
            // only itself and the walk goes on with its siblings.
            if (dir && !this.isReusable()) try
            {
                scanListing(item.listChildren(false, true, this.lifecycle));
            }
            catch (Throwable e)
            {
                // Ignored.
            }
        }
    }

    /**
     * Converts a string to an int value.
     */
    private static final int parseIntSafe(final String str)
    {
        // -1 is returned for null, empty, non-numeric or out-of-range text, since parseInt throws
        // on each; callers treat values at or below zero as absent.
        int ival = -1;

        try
        {
            ival = Integer.parseInt(str);
        }
        catch (Throwable e)
        {
            // Ignored!
        }
        return ival;
    }

    /**
     * Returns the text for the boolean argument.
     */
    private final String yesNoText(final boolean value)
    {
        // Yes and no come from string resources, so they follow the device language.
        return this.resources.getString(value ? R.string.value_yes : R.string.value_no);
    }

    /**
     * Converts a string to a long value.
     */
    private static final long parseLongSafe(final String str)
    {
        // Same fallback as parseIntSafe: -1 whenever parseLong throws, including for null.
        long ival = -1L;

        try
        {
            ival = Long.parseLong(str);
        }
        catch (Throwable e)
        {
            // Ignored!
        }
        return ival;
    }

    /**
     * Updates processed item count.
     */
    private final void updateCounts(final boolean finalUpdate)
    {
        // Unless forced, rows are republished only when processedCount is a multiple of 16, after
        // items 16, 32, 48 and so on, which limits publishPartial calls on large trees.
        if (finalUpdate || ((this.processedCount & 0xF) == 0L))
        {
            int dirs = this.processedDirs;

            // processedDirs starts at -1 when a single folder is scanned, so it is clamped to 0
            // for display until that folder itself has been counted.
            if (dirs  < 0) dirs  = 0;
            // The three summary rows always use rows 0 to 2 under the folder-info header and
            // bypass addEntry, so each update overwrites the previous counts instead of adding
            // rows.
            this.storeEntry(0, R.string.value_folder_info, R.string.activity_folders,
                this.resources.getQuantityString(R.plurals.status_folders_scanned, dirs, Integer.valueOf(dirs)));
            this.storeEntry(1, R.string.value_folder_info, R.string.activity_files,
                this.resources.getQuantityString(R.plurals.status_files_scanned, this.processedFiles, Integer.valueOf(this.processedFiles)));
            this.storeEntry(2, R.string.value_folder_info, R.string.activity_total_size, UiUtils.formatSize(this.totalSize));
            // The whole map is passed on; runInBackground clears it after the final update.
            this.publishPartial(this.resultParams, finalUpdate);
        }
    }

    /**
     * Starts the follow-up operation requested by the command.
     */
    private final void disableRetain()
    {
        final TypedPreferences newParams;

        // The status text selects the follow-up: "calculate_checksum" starts a file check with the
        // same parameters, "test_archive" builds new parameters from the archive type and the
        // first listing entry, and any other text starts nothing.
        if ("calculate_checksum".equals(this.getStatusText()))
        {
            this.startOperation(OperationType.OP_FILE_CHECK, this.params);
            return;
        }

        if ("test_archive".equals(this.getStatusText()))
        {
            newParams = new TypedPreferences();
            newParams.put("arch_type", this.archiveType);
            newParams.put("file_item", this.listing.get(0));
            this.startOperation(OperationType.OP_FILE_TEST_ARCH, newParams);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final TaskFragmentType getSettings()
    {
        // Without a usable listing no fragment is shown at all; otherwise it is the unclosable
        // kind.
        return this.hasItems ? TaskFragmentType.TFT_UNCLOSABLE : TaskFragmentType.TFT_NOFRAGMENT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final BaseFragment createFragment(final Page page)
    {
        // Pages not targeted by this task get no fragment; the array holds the top-level item,
        // folder and file counts in that order, and the flag tells whether a single file has an
        // archive type.
        if (!this.containsTarget(page)) return null;
        return (this.hasItems) ? ArchiveCheckDialog.newInstance(this.taskId, page, this.getPendingProgress(page), new int[] { this.itemCount, this.dirCount, this.fileCount }, this.archiveType != null) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final Throwable runInBackground(final Void... params)
    {
        Throwable result = null;

        try
        {
            // A missing or empty listing becomes the returned Throwable through the catch below,
            // and the final state row is still published.
            if (this.listing == null || this.listing.isEmpty()) throw new Exception("File listing is null or empty (parameter).");
            super.runInBackground(params);

            // This branch handles one non-null selected entry, file or folder; a folder also gets
            // the tree scan further down.
            if ((this.itemCount == 1) && ((this.fileCount == 1) || (this.dirCount == 1)))
            {
                final FileItem item = (FileItem)(this.listing.firstElement());
                if (item != null)
                {
                    final String  mime;
                    final String  ext;
                    final long    cdate;
                    final FileProperties props;
                    final FileAttributes finfoAttr;
                    ItemLink      link;
                    String        location;
                    Object        urlEntry;

                    // Naming rows are numbered from 0 under the file_naming header.
                    this.rowIndex = 0;

                    // The fully qualified name.
                    this.addEntry(R.string.file_naming, R.string.activity_fully_qualified, FileItem.itemOf(item.getAccess()).getFullName());

                    // The file types and flags.
                    final StringBuilder fBuffer = new StringBuilder();
                    switch (item.getType())
                    {
                        case IT_NONE: fBuffer.append(this.resources.getString(R.string.value_type_null )); break;
                        case IT_FILE: fBuffer.append(this.resources.getString(R.string.value_type_file )); break;
                        case IT_FSYS: fBuffer.append(this.resources.getString(R.string.value_type_fsys )); break;
                        case IT_PATH: fBuffer.append(this.resources.getString(R.string.value_type_folder)); break;
                    }
                    if (item.isLinked())
                    {
                        fBuffer.append(" (");
                        if (item.isLinkMember())  fBuffer.append(this.resources.getString(R.string.value_type_member));
                        else if (item.isLinkedOnly()) fBuffer.append(this.resources.getString(R.string.value_type_root  ));
                        fBuffer.append(")");
                    }
                    this.addEntry(R.string.file_naming, R.string.activity_flags, fBuffer.toString());

                    // The archive path.
                    if (item.hasArchive())
                    {
                        final StringBuilder sbPath;
                              ItemProvider citer;

                        // Follows getItemSource() from parent to parent until a provider or its
                        // item is null; each segment is inserted at the front, so the last parent
                        // reached comes first in the text.
                        citer = item.getAccess().getItemSource();
                        sbPath = new StringBuilder();
                        while (citer != null)
                        {
                            final FileItem parent = citer.getItem();
                            if (parent == null) break;
                            sbPath.insert(0, parent.getPathSegment());
                            citer = parent.getAccess().getItemSource();
                        }
                        if (sbPath.length() > 0)
                        this.addEntry(R.string.file_naming, R.string.activity_import_path , sbPath.toString());
                    }

                    // The file paths and location.
                    if (item.isLinkMember() && ((link = item.getLink()) != null))
                    {
                        // For a link member the path and root location come from the link target
                        // rather than from the item itself.
                        this.addEntry(R.string.file_naming, R.string.activity_file_path        , link.target.getFullName());
                        this.addEntry(R.string.file_naming, R.string.activity_file_root_location, link.target.getRootLocation().toString());
                    }
                    else
                    {
                        this.addEntry(R.string.file_naming, R.string.activity_file_path        , item.getFullName());
                        this.addEntry(R.string.file_naming, R.string.activity_file_root_location, item.getRootLocation().toString());
                    }
                    this.addEntry(R.string.file_naming, R.string.activity_file_filename, item.getPathSegment());

                    // The file location or URL.
                    if ((item == null) || item.hasArchive())
                    {
                        // Items inside an archive get the not-available text as their location.
                        location = this.resources.getString(R.string.value_not_available);
                    }
                    else
                    {
                        // On a LocalFilePage the location prefers extra 57352 when it is a Uri or
                        // a String, then a file URI built from the local file, and otherwise the
                        // not-available text.
                        if (this.targetInfo instanceof LocalFilePage)
                        {
                            final Object uri = item.getExtra(57352);
                            final File file;
                            if (uri instanceof Uri)
                                location = ((Uri)uri).toString();
                            else if (uri instanceof String)
                                location = (String)uri;
                            else if ((file = item.getLocalFile()) != null)
                                location = Uri.fromFile(file).toString();
                            else location = this.resources.getString(R.string.value_not_available);
                        }
                        else
                        {
                            // Elsewhere extra 57349 decides: null builds the URL from the first
                            // editable page's scheme and the item's own segment, the Boolean.TRUE
                            // instance uses the FileItem stored as extra 57356, and any other
                            // value gives not available; the test is by identity.
                            final Object wi = item.getExtra(57349);
                            if (wi == null)
                                location = this.firstEditable.getUrlScheme() + item.getPathSegment();
                            else if (wi == Boolean.TRUE)
                            {
                                final FileItem partItem = (FileItem)item.getExtra(57356);
                                if (partItem != null)
                                    location = this.firstEditable.getUrlScheme() + partItem.getPathSegment();
                                else location = this.resources.getString(R.string.value_not_available);
                            }
                            else location = this.resources.getString(R.string.value_not_available);
                        }
                    }

                    // Content URIs are offered as a view intent.
                    if ((location != null) && location.startsWith("content://"))
                    {
                        // Content URIs become a LabeledIntent carrying the URI and the item's MIME
                        // type, labelled with the location text; every other location is stored as
                        // plain text.
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(location), item.getMimeType());
                        urlEntry = new LabeledIntent(intent, this.context.getPackageName(), location, R.drawable.ic_media_folder);
                    }
                    else urlEntry = location;
                    this.addEntry(R.string.file_naming, R.string.activity_file_url, urlEntry);
                    this.addEntry(R.string.file_naming, R.string.activity_file_uri, item.getUriString());
                    // Property rows restart at 0; their keys stay distinct from the naming rows
                    // because the header id is part of each key.
                    this.rowIndex = 0;

                    // MIME type, extension and content path are shown only for leaf items, while
                    // the date and size rows below apply to folders too.
                    if (item.getType().isLeaf())
                    {
                        // File metadata.
                        mime = item.getMimeType();
                        ext  = item.getExtension();

                        // A null or empty MIME type shows the none text, while a missing extension
                        // shows the unknown text.
                        this.addEntry(R.string.file_properties, R.string.activity_mime, (mime == null) || mime.isEmpty() ? this.resources.getString(R.string.value_none) : mime);
                        this.addEntry(R.string.file_properties, R.string.activity_extension, (ext == null) || ext.isEmpty() ? this.resources.getString(R.string.value_unknown) : ext);
                        this.addEntry(R.string.file_properties, R.string.activity_content, this.buildPathText(item.getSourceType()));
                    }
                    // A content date of zero or less shows as none; otherwise long date and time
                    // styles in the default locale are used.
                    cdate = item.getContentDate();
                    this.addEntry(R.string.file_properties, R.string.activity_modified, (cdate > 0L) ? DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date(cdate)) : this.resources.getString(R.string.value_none));
                    this.addEntry(R.string.file_properties, R.string.activity_size, this.formatSize(item.getContentLength()));
                    // Archive rows read "compressed" and "crc32" as Long and "comment" as String;
                    // a key holding another type throws ClassCastException, which skips the rest
                    // of the run through the outer catch.
                    if (item.hasArchive() && ((props = item.getArchive()) != null))
                    {
                        final Long   bytes;
                        final Long   crc;
                        final String dat;

                        // Archive metadata and contents.
                        if ((bytes = (Long)(props.get("compressed"))) != null)
                            this.addEntry(R.string.file_properties, R.string.activity_size_compressed, this.formatSize(bytes.longValue()));
                        if ( (crc   = (Long)(props.get("crc32"     ))) != null)
                            this.addEntry(R.string.file_properties, R.string.activity_checksum_crc32 , Hex.toHex(crc.intValue()));
                        if ( (dat   = (String)(props.get("comment" ))) != null)
                            this.addEntry(R.string.file_properties, R.string.activity_comment        , dat);
                    }

                    // File verification.
                    this.addEntry(R.string.file_properties, R.string.activity_valid, this.yesNoText(item.isHidden()));
                    if ((finfoAttr = item.getInfo()) != null)
                        this.addEntry(R.string.file_properties, R.string.value_file_sig, finfoAttr.toString());
                    else this.addEntry(R.string.file_properties, R.string.value_file_sig, this.resources.getString(R.string.value_none));

                    // Naming and property rows go out as one batch and the map is cleared, so
                    // media rows start from an empty map.
                    this.publishPartial(this.resultParams, true);
                    this.resultParams.clear();

                    // Retrieving the file information.
                    if (item.getType().isLeaf() && !this.isReusable())
                    {
                        try
                        {
                            this.rowIndex = 0;

                            final TreePath cpath = item.getSourceType();
                            // Images are read on this thread, audio and video on a separate one;
                            // any other content type gets no media rows.
                            if (ResourceCache.getInstance().matchesHotType(cpath, HotCategory.HOT_IMAGE))
                            {
                                final BitmapFactory.Options opts = new BitmapFactory.Options();
                                final CancelDecodeListener cancelDecListener = new CancelDecodeListener(this, opts);
                                final File file;
                                ExifInterface exif = null;
                                InputStream   is   = null;

                                // Bounds-only decoding fills outWidth and outHeight without
                                // allocating the pixels.
                                opts.inJustDecodeBounds = true;

                                file = item.getLocalFile();

                                // The decode cancel listener is registered only around the decode
                                // and removed in finally whatever the outcome; closeStream
                                // receives null when a local file was decoded.
                                this.lifecycle.addListener(cancelDecListener);
                                try
                                {
                                    // EXIF is read only from a local file; streamed images get
                                    // dimensions but no EXIF rows because exif stays null.
                                    if (file != null)
                                    {
                                        exif = new ExifInterface(file.getPath());
                                        BitmapFactory.decodeFile(file.getPath(), opts);
                                    }
                                    else
                                    {
                                        is = item.openStream();
                                        BitmapFactory.decodeStream(is, null, opts);
                                    }
                                }
                                catch (Throwable e)
                                {
                                    // Ignored!
                                }
                                finally
                                {
                                    this.lifecycle.removeListener(cancelDecListener);
                                    UiUtils.closeStream(is);
                                }

                                final int width  = opts.outWidth;
                                final int height = opts.outHeight;

                                // Dimension rows need a positive width and height, so a failed
                                // decode adds none.
                                if ((width > 0) && (height > 0) && !this.isReusable())
                                {
                                    this.addEntry(R.string.img_properties, R.string.activity_columns, String.format("%,d pixel", Integer.valueOf(width )));
                                    this.addEntry(R.string.img_properties, R.string.activity_rows   , String.format("%,d pixel", Integer.valueOf(height)));
                                    // width * 1e-6 is already a double, so the product cannot
                                    // overflow int: 4000 by 3000 gives "12.0 megapixel".
                                    this.addEntry(R.string.img_properties, R.string.activity_size_x, String.format("%.1f megapixel", Double.valueOf((width * 1e-6 * height))));
                                    this.addEntry(R.string.img_properties, R.string.activity_aspect, formatAspectRatio(width, height));
                                }

                                if ((exif != null) && !this.isReusable())
                                {
                                    final String attrMake    = exif.getAttribute(ExifInterface.TAG_MAKE );
                                    final String attrModel   = exif.getAttribute(ExifInterface.TAG_MODEL);
                                    String[] arch;
                                    int      orientation;

                                    // Camera make and model.
                                    if ((attrMake != null) || (attrModel != null))
                                    {
                                        // Make and model are joined with ", " only when both are
                                        // non-empty: "Maker" and "Model X" give "Maker, Model X",
                                        // and a lone value is shown by itself.
                                        final StringBuilder sb = new StringBuilder();

                                        if (attrMake != null) sb.append(attrMake);
                                        if ((attrMake != null) && (attrModel != null) && !attrMake.isEmpty() && !attrModel.isEmpty())
                                            sb.append(", ");
                                        if (attrModel != null) sb.append(attrModel);
                                        this.addEntry(R.string.img_properties, R.string.activity_camera, sb.toString());
                                    }

                                    // Image orientation.
                                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                                    // The raw EXIF value indexes the image_orientation string
                                    // array; -1 marks an absent tag, and values past the array's
                                    // end add no row.
                                    if (orientation >= 0)
                                    {
                                        arch = this.resources.getStringArray(R.array.image_orientation);
                                        if ((arch != null) && (orientation < arch.length))
                                            this.addEntry(R.string.img_properties, R.string.activity_orientation, arch[orientation]);
                                    }

                                    // GPS location.
                                    final GpsLocation gpsLoc = new GpsLocation(exif);
                                    // A valid location becomes a view intent on a geo URI,
                                    // labelled with the location text, so the row can open a map.
                                    if (gpsLoc.isValid())
                                    {
                                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gpsLoc.toGeoUri()));
                                        final LabeledIntent gmapIntent = new LabeledIntent(intent, this.context.getPackageName(), gpsLoc.toString(), R.drawable.stat_sys_gps);
                                        this.addEntry(R.string.img_properties, R.string.activity_location, gmapIntent);
                                    }

                                    // GPS altitude.
                                    final GpsAltitude gpsAlt = new GpsAltitude(exif);
                                    if (gpsAlt.isValid())
                                        this.addEntry(R.string.img_properties, R.string.activity_altitude, gpsAlt.toString());

                                    // Exposure adjustments.
                                    orientation = exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, -1);
                                    // The orientation variable now holds the white balance code,
                                    // looked up the same way in image_balance.
                                    if (orientation >= 0)
                                    {
                                        arch = this.resources.getStringArray(R.array.image_balance);
                                        if ((arch != null) && (orientation < arch.length))
                                            this.addEntry(R.string.img_properties, R.string.activity_balance, arch[orientation]);
                                    }

                                    // Misc attributes.
                                    orientation = exif.getAttributeInt(ExifInterface.TAG_FLASH, -1);
                                    // Bit 0 of a present flash value tells whether the flash
                                    // fired; it is shown as yes when set and no otherwise.
                                    if (orientation >= 0)
                                        this.addEntry(R.string.img_properties, R.string.activity_flash, this.yesNoText((orientation & 1) != 0));
                                    // ISO, f-number, exposure time and date are stored as raw EXIF
                                    // text and skipped when absent; focal length uses NaN for
                                    // absent and is printed with two decimals.
                                    this.addEntry(R.string.img_properties, R.string.camera_iso   , exif.getAttribute(ExifInterface.TAG_ISO));
                                    final double attrImgFl = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, Double.NaN);
                                    if (!Double.isNaN(attrImgFl))
                                        this.addEntry(R.string.img_properties, R.string.camera_focl  , String.format("%.2f", Double.valueOf(attrImgFl)));
                                    this.addEntry(R.string.img_properties, R.string.camera_fno   , exif.getAttribute(ExifInterface.TAG_F_NUMBER));
                                    this.addEntry(R.string.img_properties, R.string.camera_etim  , exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
                                    this.addEntry(R.string.img_properties, R.string.activity_modified, exif.getAttribute(ExifInterface.TAG_DATETIME));
                                }

                                // Image rows are published only while isReusable() still reports
                                // false.
                                if (!this.isReusable()) this.publishPartial(this.resultParams, true);
                            }
                            else
                            {
                                // Video is tested first, so a type that matches video is never
                                // handled as audio only.
                                final boolean video = ResourceCache.getInstance().matchesHotType(cpath, HotCategory.HOT_VIDEO);
                                if (video || ResourceCache.getInstance().matchesHotType(cpath, HotCategory.HOT_AUDIO))
                                {
                                    // The thread is created here but started only inside the lock
                                    // below.
                                    final Thread portTask = new Thread(new DelayedFileAction(this, item, video));

                                    // Waits until the metadata thread has finished or the task is cancelled.
                                    synchronized (this.lock2) {
                                    // Holding lock2 while registering the listener, starting the
                                    // thread and calling wait means neither onCancel nor the
                                    // thread's own lock2 block can run until wait releases the
                                    // monitor, so the notify cannot come before the wait.
                                    if (!this.isReusable())
                                    try
                                    {
                                        this.lifecycle.addListener(this);
                                        portTask.start();
                                        this.lock2.wait();
                                        // After waking, the server made for a streamed item is
                                        // stopped; for a local file source stays null and nothing
                                        // is stopped.
                                        if (this.source != null) this.source.stop(true);
                                    } catch (Throwable e) { /* Ignored! */ } }

                                    // Rows written by the metadata thread during the wait are
                                    // published here.
                                    if (!this.isReusable()) this.publishPartial(this.resultParams, true);
                                }
                            }
                        }
                        finally
                        {
                            // The map is cleared even when an exception leaves this block, so the
                            // folder scan and the final state row start clean.
                            this.resultParams.clear();
                        }
                    }
                }
            }

            // The tree scan runs for several selected items or for any folder, including a single
            // folder that also got the detail rows above.
            if (((this.itemCount > 1) || (this.dirCount > 0)) && !this.isReusable())
            {
                this.processedCount = this.processedFiles = 0;
                // A lone folder starts at -1 because scanListing counts that folder itself; with
                // two subfolders inside, the count goes from -1 to 0 on the folder and ends at 2.
                // Any other selection starts at 0 and counts its top-level folders.
                this.processedDirs  = (!((this.itemCount == 1) && (this.dirCount == 1) && (this.fileCount <= 0))) ? 0 : -1;
                // The first forced update publishes zero counts before the walk; the one after it
                // publishes the final totals.
                this.updateCounts(true);
                this.scanListing(this.listing);
                this.updateCounts(true);
                this.resultParams.clear();
            }
        }
        catch (final Throwable th)
        {
            result = th;
        }
        // The state row is published on every path, after success or error, with the final flag
        // false when isReusable() reports true; the error, if any, is returned.
        this.resultParams.put("state", true);
        this.publishPartial(this.resultParams, !this.isReusable());
        this.resultParams.clear();
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void finishCleanup(final boolean retain)
    {
        // The fragment is kept only when the status text asks for a checksum or archive test,
        // which onError or onHandled then start through disableRetain.
        super.finishCleanup(retain);
        this.setRetainFragment("calculate_checksum".equals(this.getStatusText()) ||
                         "test_archive".equals(this.getStatusText()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onError(final Throwable err)
    {
        super.onError(err);
        // The follow-up operation starts only when isSuccessRetain accepts the error.
        if (this.isSuccessRetain(err))
            this.disableRetain();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onHandled()
    {
        // Same check as in onError, with no error.
        if (this.isSuccessRetain(null))
            this.disableRetain();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCancel()
    {
        // This is the only notify for lock2.wait() in runInBackground. It also drops this task as
        // a cancel listener, so it is not signalled again after the wait has ended.
        synchronized (this.lock2) {
        this.lifecycle.removeListener(this);
        this.lock2.notify(); }
    }
}
