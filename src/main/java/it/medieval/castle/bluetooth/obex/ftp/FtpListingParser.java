/*
 * Turns an OBEX folder-listing XML document into the item list for one folder. It walks the
 * children of the root folder-listing element in document order and lets FtpEntryInfo read each
 * folder or file element. Every item shares the same link and containing path. Any parse error is
 * rethrown with the reader's line number.
 */
package it.medieval.castle.bluetooth.obex.ftp;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.bluetooth.obex.ObexHelper;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parser of Bluetooth OBEX FTP folder listings.<br>
 */

final class FtpListingParser
 {
  //-------------------------------------------------------------------------

  static final ItemList parseListing(FtpFileSystem fs,FileItem link,VfsPath path,InputStream xml,CancelToken cancel)
   {
    XmlPullParser reader  = ObexHelper.createParser(xml);
    ItemList      listing = new ItemList();

    try
     {
      // Parse data

      try
       {
        // The first tag must be folder-listing, and the loop runs until that element's end tag.
        reader.nextTag();
        reader.require(XmlPullParser.START_TAG,null,"folder-listing");

        while (reader.nextTag() != XmlPullParser.END_TAG)
         {
          // On cancel the items read so far are returned.
          if (CancelToken.isCancelledSafely(cancel)) return listing;

          String type = reader.getName();

          if (type != null)
           {
            if  (type.equalsIgnoreCase("folder"))
             {
              FtpEntryInfo info = FtpEntryInfo.parse(reader);

              listing.add(new FtpBluetoothFileItem(fs,link,path,info,Boolean.valueOf(true)));
             }

            if  (type.equalsIgnoreCase("file"))
             {
              FtpEntryInfo info = FtpEntryInfo.parse(reader);

              listing.add(new FtpBluetoothFileItem(fs,link,path,info,Boolean.valueOf(false)));
             }

            if (type.equalsIgnoreCase("parent-folder"))
             {/*Currently we ignore this entry type*/}
           }

          // This moves to the current element's end tag, so the next loop test lands on the
          // following element or on the end of folder-listing.
          reader.nextTag();
         }

        reader.require(XmlPullParser.END_TAG,null,"folder-listing");
       }
      catch (Exception err)
       {throw new Exception("Can't parse folder-listing XML data at line "+Integer.toString(reader.getLineNumber())+".\n\nReason:\n"+err.getMessage());}
     }
    catch (Throwable err)
     {throw sneakyThrow(err);}

    // Exit

    return listing;
   }

  //-------------------------------------------------------------------------

  // Throws any throwable without declaring it

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable err) throws T
   {throw (T)err;}

  //-------------------------------------------------------------------------

 }
