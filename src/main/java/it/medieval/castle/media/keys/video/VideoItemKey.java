/*
 * Item key for videos, written and parsed as "viid" followed by kind, a comma and id; parse
 * returns null when the text does not match.
 */
package it.medieval.castle.media.keys.video;

import it.medieval.castle.media.keys.MediaKey;

final class VideoItemKey extends MediaKey {

  public VideoItemKey (int kind, long id) {
    super(kind, id);
  }

  public final static VideoItemKey parse (String value) {
    Object parts[] = parseParts(value, "viid");
    return (parts == null) ? null : new VideoItemKey((Integer)parts[0], (Long)parts[1]);
  }

  @Override
  protected final String prefix () {
    return "viid";
  }

}
