/*
 * Adapts the shared MediaStoreBase query logic to the platform image tables: it supplies the
 * column lists, content URIs and root, builds ImageBucketKey and ImageItemKey objects from text or
 * from kind and id, and wraps cursor rows in ImageCache items.
 */
package it.medieval.castle.media.keys.image;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;
import it.medieval.castle.media.keys.BucketEntry;
import it.medieval.castle.media.keys.FileEntry;
import it.medieval.castle.media.keys.MediaKey;
import it.medieval.castle.media.keys.MediaStoreBase;

public final class ImageProvider extends MediaStoreBase {

  /**
   * Columns for location.
   */
  private final static String   bucketProjection[] = { "null _iid", "bucket_id", "bucket_display_name" };

  /**
   * Columns for item.
   */
  private final static String   itemProjection[]   = { "_id", "bucket_id", "title", "_data", "isprivate" };

  /**
   * Returned by getUris for every location and key, so the choice of collection never depends on
   * them.
   */
  private static final Uri contentUris[]    = {
        MediaStore.Images.Media.INTERNAL_CONTENT_URI,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
  };

  public ImageProvider (AggregatorFileSystem filesys, Context context) {
    super(filesys, context);
  }

  @Override
  protected final MediaKey createLocation (int kind, long id) {
    return new ImageBucketKey(kind, id);
  }

  @Override
  protected final FileItem createItem (Cursor cursor, String location, MediaKey secondaryKey) {
    return (secondaryKey != null) ? new ImageCache(this, FileEntry.fromCursor(this, cursor))
                                  : new ImageCache(this, BucketEntry.fromCursor(this, cursor));
  }

  /**
   * Called from ImageCache.rename: writes the new name via updateColumn and, on success, returns a
   * child of parent with that name; returns null when the update fails.
   */
  protected final FileItem derive (ImageCache parent, String location, MediaKey key1, MediaKey key2, String name,
    CancelToken cancelToken)
  {
    return updateColumn(location, key1, key2, name, cancelToken) ? new ImageCache(parent, name) : null;
  }

  @Override
  protected final MediaKey createSecondaryLocation (int kind, long id) {
    return new ImageItemKey(kind, id);
  }

  @Override
  protected final FileItem createItemAt (MediaKey key) {
    // Only a null key yields an item here, a bucket entry built with no cursor; any other key
    // gives null.
    return ((key == null) ? new ImageCache(this, BucketEntry.fromCursor(this, null)) : null);
  }

  @Override
  protected final Uri[] getUris (String location, MediaKey key1) {
    return contentUris;
  }

  @Override
  public final String getLabel () {
    return "\ufdd0os-image";
  }

  @Override
  protected final String[] getProjection (String location, MediaKey key1) {
    return itemProjection;
  }

  @Override
  protected final FileItem getRoot () {
    return new ImageCache(this);
  }

  @Override
  protected final String[] getColumnNames (String location) {
    return bucketProjection;
  }

  @Override
  protected final MediaKey findLocation (String location) {
    return ImageBucketKey.parse(location);
  }

  @Override
  protected final MediaKey getLocationOf (String location) {
    return ImageItemKey.parse(location);
  }

  @Override
  protected final MediaKey getRootLocation () {
    return ImageBucketKey.ALL;
  }

}
