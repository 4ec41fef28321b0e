package it.medieval.castle.media.keys;

import android.database.Cursor;

import java.io.File;

/**
 * Data structure representing the information about a file loaded from a Cursor.
 * 
 */
public final class FileEntry extends EntryBase
{
    public final MediaKey secondaryLocation;
    public final File file;
    public final boolean directory;
    public final Integer mediaType;
    
    /**
     * Creates a new FileEntry using the given parameters as input.
     * 
     * @param bucketId the location of the item.
     * @param fileId the location of the file.
     * @param label the user-visible label for this file.
     * @param file the file.
     * @param directory true if this entry is a folder.
     * @param mediaType type of the item (can be null)
     * 
     */
    private FileEntry(final MediaKey bucketId, final MediaKey fileId, final String label, 
                      final File file, final boolean directory, final Integer mediaType)
    {
        super(bucketId, label);
        
        this.secondaryLocation = fileId;
        this.file = file;
        this.directory = directory;
        this.mediaType = mediaType;
    }
    
    /**
     * Creates a new FileEntry from the current row of the given Cursor.
     * 
     * @param store instance of a valid MediaStore used to create the locations.
     * @param data the Cursor to parse.
     * 
     */
    public static final FileEntry fromCursor(final MediaStoreBase store, final Cursor data)
    {
        // Extract the values from the Cursor.
        final int category = data.getInt(0);
        // The expected layout is: 0 is the URI index, 1 the file id, 2 the bucket id, 3 the label,
        // 4 the path, 5 the directory flag and 6 the media type.
        final long fileId = data.getLong(1);
        final long bucketId = data.getLong(2);
        final String label = data.getString(3);
        // Column 4 must not be null, because new File(null) throws NullPointerException.
        final File file = new File(data.getString(4));
        // A null directory column means the entry is not a directory.
        final boolean directory = (!data.isNull(5) && data.getInt(5) != 0);
        // The null check keeps a missing media type as null, where getInt would give 0.
        final Integer mediaType = (data.isNull(6) ? null : data.getInt(6));
        
        // Build the FileEntry.
        return new FileEntry((data.isNull(2) ? store.getRootLocation() : store.createLocation(category, bucketId)),
                              store.createSecondaryLocation(category, fileId), label, file, directory, mediaType);
    }
}
