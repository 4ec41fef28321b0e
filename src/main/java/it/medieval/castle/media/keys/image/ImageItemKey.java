/*
 * Item key for images, written and parsed as "iiid" followed by kind, a comma and id; parse
 * returns null when the text does not match.
 */
package it.medieval.castle.media.keys.image;

import it.medieval.castle.media.keys.MediaKey;

final class ImageItemKey extends MediaKey {

  public ImageItemKey (int kind, long id) {
    super(kind, id);
  }

  public final static ImageItemKey parse (String value) {
    Object parts[] = parseParts(value, "iiid");
    return (parts == null) ? null : new ImageItemKey((Integer)parts[0], (Long)parts[1]);
  }

  @Override
  protected final String prefix () {
    return "iiid";
  }

}
