/*
 * Video node in the cached file tree, created by VideoProvider from a bucket or file cursor row or
 * as the root, with most behavior inherited from MediaFileItem. It adds display-name carrying
 * during remap, a rename fallback that writes to the media store through VideoProvider.derive, and
 * its hot category.
 */
package it.medieval.castle.media.keys.video;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.media.keys.BucketEntry;
import it.medieval.castle.media.keys.FileEntry;
import it.medieval.castle.media.keys.MediaFileItem;
import it.medieval.castle.category.store.HotCategory;
import it.medieval.castle.category.store.TreePath;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;

final class VideoCache extends MediaFileItem {

  private VideoCache (final VideoCache other) {
    super(other);
  }

  private VideoCache (final VideoCache other, File key) {
    super(other, key);
  }

  VideoCache (final VideoProvider store) {
    super(store);
  }

  VideoCache (VideoCache parent, String name) {
    super(parent, name);
  }

  VideoCache (VideoProvider store, BucketEntry entry) {
    super(store, null, entry);
  }

  VideoCache (VideoProvider store, FileEntry entry) {
    super(store, null, entry);
  }

  @Override
  @SuppressWarnings("rawtypes")
  public final FileItem remap (FileItem first, FileItem second, AbstractMap mergeMap) {
    FileItem result;
    // Results are memoized per item in mergeMap, so an item reached twice during one merge is
    // remapped once and gives the same answer, null included.
    if ((mergeMap != null) && mergeMap.containsKey(this))
      result = (FileItem)mergeMap.get(this);
    else {
      result = super.remap(first, second, mergeMap);
      VideoCache merged = (result instanceof VideoCache) ? (VideoCache)result : this;

      // When both sides are video items and the merged item shares first's secondary key, or both
      // lack one and share the location, it takes second's display name.
      if ((first instanceof VideoCache) && (second instanceof VideoCache)) {
        VideoCache a = (VideoCache)first;
        VideoCache b = (VideoCache)second;
        if (((merged.secondaryLocation != null) && merged.secondaryLocation.equals(a.secondaryLocation))
             || ((merged.secondaryLocation == null) && (a.secondaryLocation == null) && (merged.location != null) && merged.location.equals(a.location)))
          merged.displayName.set(b.displayName.get()); // rename
        result = merged;
      } else { // check if forcing rename
        // Otherwise the base class may report a renamed path, and a copy of the merged item keyed
        // by that path is returned instead.
        File path = merged.resolveRenamed(first, second);
        if (path != null)
          result = new VideoCache(merged, path);
      }
      if (mergeMap != null)
        mergeMap.put(this, result); // CAUTION: remember this result even if it is null
    }
    return result;
  }

  @Override
  public final FileItem rename (String name, CancelToken cancelToken)
    throws IOException
  {
    // encodeSlashes runs first so the base rename, the comparison below and derive all get the
    // same string.
    name = encodeSlashes(name);
    FileItem item = super.rename(name, cancelToken);
    // If the base rename gives no item and the display name differs, the name is written through
    // the provider, which returns a child item or null when the update fails.
    return ((item != null)
             || ((displayName.get() != null) && displayName.get().equals(name))) ? item
                                                                                  : ((VideoProvider)store)
                                                                                    .derive(this, volume, location, secondaryLocation, name, cancelToken);
  }

  @Override
  public final Object getExtra (int type) {
    // path items supply their own drawable for extra 57354
    return ((type == 57354) && (getType() == ItemType.IT_PATH)) ? 0x7F0200A1 : super.getExtra(type);
  }

  @Override
  public final Object clone () {
    return new VideoCache(this);
  }

  @Override
  public final TreePath getSourceType () {
    return getHotPath(HotCategory.HOT_VIDEO);
  }

}
