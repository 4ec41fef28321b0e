/*
 * Bucket key for videos: parse maps one fixed sentinel string to the shared ALL key (kind -1, id
 * 0) and other text in the "vbid" format to new keys, while toString writes the sentinel back
 * whenever id is 0.
 */
package it.medieval.castle.media.keys.video;

import it.medieval.castle.media.keys.MediaKey;

final class VideoBucketKey extends MediaKey {

  public final static VideoBucketKey ALL = new VideoBucketKey(-1, 0);

  public VideoBucketKey (int kind, long id) {
    super(kind, id);
  }

  public final static VideoBucketKey parse (String value) {
    if ("\ufdd0os-video_all".equals(value))
      return ALL;
    else {
      Object parts[] = parseParts(value, "vbid");
      return (parts == null) ? null : new VideoBucketKey((Integer)parts[0], (Long)parts[1]);
    }
  }

  @Override
  public final boolean isAll () {
    return ALL.equals(this);
  }

  @Override
  protected final String prefix () {
    return "vbid";
  }

  @Override
  public final String toString () {
    return (id == 0) ? "\ufdd0os-video_all" : super.toString();
  }

}
