/*
 * Immutable record of one entry from an OBEX folder listing. It is built from the attributes of a
 * listing element, or directly for entries that are created or probed locally. Numeric fields use
 * -1 and string fields null for values the device did not supply.
 */
package it.medieval.castle.bluetooth.obex.ftp;

import it.medieval.castle.obex.DateParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Bluetooth OBEX FTP entry container.<br>
 */

final class FtpEntryInfo
 {
  //-------------------------------------------------------------------------

  public final String label;
  public final long   size;
  public final long   created;
  public final long   modified;
  public final long   accessed;
  /**
   * Raw permission strings as sent by the device; FtpPermissions reduces them to R, W and D flags.
   */
  public final String userPerm;
  public final String groupPerm;
  public final String otherPerm;
  public final String name;

  //-------------------------------------------------------------------------

  FtpEntryInfo()
   {this(null,null,-1L,-1L,-1L,-1L,null,null,null);}

  FtpEntryInfo(String name)
   {this(name,null,-1L,-1L,-1L,-1L,null,null,null);}

  FtpEntryInfo(String name,long size,long modified)
   {this(name,null,size,-1L,modified,-1L,null,null,null);}

  private FtpEntryInfo(String name,String label,long size,long created,long modified,long accessed,String user,String group,String other)
   {
    super();

    this.name     = name;
    this.label    = label;
    this.size     = size;
    this.created  = created;
    this.modified = modified;
    this.accessed = accessed;
    this.userPerm = user;
    this.groupPerm= group;
    this.otherPerm= other;
   }

  //-------------------------------------------------------------------------

  static final FtpEntryInfo parse(XmlPullParser parser) throws IOException,XmlPullParserException
   {
    // The parser must sit on an entry's start tag. Attribute names are matched case-insensitively
    // and unknown ones are ignored, while a null parser yields null.
    FtpEntryInfo info = null;

    if (parser != null)
     {
      String name            = null;
      String label           = null;
      long   size            = -1;
      long   created  = -1;
      long   modified = -1;
      long   accessed = -1;
      String userPerm  = null;
      String groupPerm = null;
      String otherPerm = null;
      int    count           = parser.getAttributeCount();

      // A non-numeric size makes Long.parseLong throw NumberFormatException, which aborts the
      // whole listing parse; dates go through DateParser.
      for (int cnt = 0; cnt < count; cnt++)
       {
        String attr = parser.getAttributeName(cnt);

        if      (attr.equalsIgnoreCase("name"))        name       = parser.getAttributeValue(cnt);
        else if (attr.equalsIgnoreCase("label"))       label      = parser.getAttributeValue(cnt);
        else if (attr.equalsIgnoreCase("size"))        size       = Long.parseLong(parser.getAttributeValue(cnt));
        else if (attr.equalsIgnoreCase("created"))     created  = DateParser.parseDate(parser.getAttributeValue(cnt));
        else if (attr.equalsIgnoreCase("modified"))    modified = DateParser.parseDate(parser.getAttributeValue(cnt));
        else if (attr.equalsIgnoreCase("accessed"))    accessed = DateParser.parseDate(parser.getAttributeValue(cnt));
        else if (attr.equalsIgnoreCase("user-perm"))   userPerm  = parser.getAttributeValue(cnt);
        else if (attr.equalsIgnoreCase("group-perm"))  groupPerm = parser.getAttributeValue(cnt);
        else if (attr.equalsIgnoreCase("other-perm"))  otherPerm = parser.getAttributeValue(cnt);
       }

      // For a non-empty element the next token must be text, and it replaces any label attribute:
      // a file element holding Notes gives label Notes. The parser is left on that text token, and
      // the caller's nextTag then reaches the element's end tag. An empty element leaves it on the
      // start tag.
      if (!parser.isEmptyElementTag())
       {
        parser.next();
        parser.require(XmlPullParser.TEXT,null,null);

        label = parser.getText();
       }

      info = new FtpEntryInfo(name,label,size,created,modified,accessed,userPerm,groupPerm,otherPerm);
     }

    return info;
   }

  //-------------------------------------------------------------------------

 }
