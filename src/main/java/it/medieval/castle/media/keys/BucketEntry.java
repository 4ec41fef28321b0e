package it.medieval.castle.media.keys;

import android.database.Cursor;

/**
 * Data structure representing the information about a particular bucket (category)
 * loaded from a Cursor.
 * 
 */
public final class BucketEntry extends EntryBase
{
    /**
     * Creates a new BucketEntry using the given parameters as input.
     * 
     * @param location the location of the bucket.
     * @param label the user-visible label for this bucket.
     * 
     */
    private BucketEntry(final MediaKey location, final String label)
    {
        super(location, label);
    }
    
    /**
     * Creates a new BucketEntry from the current row of the given Cursor.
     * 
     * @param store instance of a valid MediaStore used to create the location.
     * @param data the Cursor to parse (can be null).
     * 
     */
    public static final BucketEntry fromCursor(final MediaStoreBase store, final Cursor data)
    {
        final int category;
        final long id;
        final String label;
        
        if (data != null)
        {
            // Column 0 is the URI index added to every projection, and it is used as the category.
            // Column 2 is the bucket id and column 3 the label.
            category = data.getInt(0);
            id = data.getLong(2);
            label = data.getString(3);
        }
        else
        {
            // Without a cursor the entry has no label, and its location comes from
            // createLocation(-1, 0).
            category = -1;
            id = 0;
            label = null;
        }
        
        // A null bucket id maps to the root location rather than to a created location.
        return new BucketEntry((data != null && data.isNull(2) ? 
                                store.getRootLocation() :
                                store.createLocation(category, id)), label);
    }
}
