/*
 * Bucket key for images: parse maps one fixed sentinel string to the shared ALL key (kind -1, id
 * 0) and other text in the "ibid" format to new keys, while toString writes the sentinel back
 * whenever id is 0.
 */
package it.medieval.castle.media.keys.image;

import it.medieval.castle.media.keys.MediaKey;

final class ImageBucketKey extends MediaKey {

  public final static ImageBucketKey ALL = new ImageBucketKey(-1, 0);

  public ImageBucketKey (int kind, long id) {
    super(kind, id);
  }

  public final static ImageBucketKey parse (String value) {
    if ("\ufdd0os-image_all".equals(value))
      return ALL;
    else {
      Object parts[] = parseParts(value, "ibid");
      return (parts == null) ? null : new ImageBucketKey((Integer)parts[0], (Long)parts[1]);
    }
  }

  @Override
  public final boolean isAll () {
    return ALL.equals(this);
  }

  @Override
  protected final String prefix () {
    return "ibid";
  }

  @Override
  public final String toString () {
    return (id == 0) ? "\ufdd0os-image_all" : super.toString();
  }

}
