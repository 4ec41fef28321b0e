/*
 * Shared OBEX helpers for the Bluetooth filesystem: they build an XML pull parser over a response
 * stream, move a remote connection from one folder to another, and shut a connection down.
 * changeDirectory relies on the caller's root path mirroring the folder the connection is in. It
 * updates that path by one segment per remote step, so a failure or cancel leaves it matching
 * where the connection stopped. Failures are rethrown as undeclared checked exceptions with a
 * readable reason.
 */
package it.medieval.castle.bluetooth.obex;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.obex.bluetooth.FolderBrowser;
import it.medieval.castle.obex.bluetooth.ObexConnection;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Bluetooth OBEX filesystem helper class.<br>
 */

public final class ObexHelper
 {
  //-------------------------------------------------------------------------

  public static final XmlPullParser createParser(InputStream xml)
   {
    if (xml != null)
     {
      try
       {
        XmlPullParser parser = new ObexXmlParser();

        // A null encoding lets the pull parser detect the encoding from the XML itself. Any setup
        // failure is rethrown with its reason, while a null stream simply yields a null parser.
        parser.setInput(xml,null);

        return parser;
       }
      catch (Exception err)
       {throw sneakyThrow(new Exception("Can't create a parser for given XML stream.\n\nReason:\n"+err.getMessage()));}
     }

    return null;
   }

  //-------------------------------------------------------------------------

  public static final void changeDirectory(FolderBrowser conn,VfsPath root,VfsPath path,CancelToken cancel)
   {
    VfsPath search = VfsPath.copyOf(path);

    if (!root.equals(search))
     {
      String[] old_parts = root.getSegments();
      String[] new_parts = search.getSegments();
      int      old_len   = old_parts.length;
      int      new_len   = new_parts.length;
      // match_len counts the leading segments shared by the current and target paths. Afterwards
      // old_len is the number of steps up and new_len the number of steps down; for current a/b/c
      // and target a/d these are 1, 2 and 1.
      int      match_len = 0;

      for (int cnt = 0; cnt < old_len; cnt++)
       {
        if (cnt < new_len  &&  old_parts[cnt].equals(new_parts[cnt]))
         {match_len++;}
        else break;
       }

      old_len -= match_len;
      new_len -= match_len;

      try
       {
        if (!CancelToken.isCancelledSafely(cancel))
         {
          // Restart from the root when it takes fewer steps than walking up and down
          if (new_parts.length+1 < old_len+new_len)
           {
            conn.goToRoot();

            root.setPath(null);

            if (!CancelToken.isCancelledSafely(cancel))
             {
              for (int cnt = 0; cnt < new_parts.length; cnt++)
               {
                conn.enterFolder(new_parts[cnt]);

                root.appendSegment(new_parts[cnt]);

                if (CancelToken.isCancelledSafely(cancel)) break;
               }
             }
           }
          else
           {
            for (int cnt = 0; cnt < old_len; cnt++)
             {
              conn.goToParent();

              root.removeLastSegment();

              if (CancelToken.isCancelledSafely(cancel)) break;
             }

            // Segments are taken from new_parts starting just past the shared prefix, so match_len
            // doubles as the index of the next segment to enter.
            for (int cnt = 0; cnt < new_len; cnt++,match_len++)
             {
              conn.enterFolder(new_parts[match_len]);

              root.appendSegment(new_parts[match_len]);

              if (CancelToken.isCancelledSafely(cancel)) break;
             }
           }
         }
       }
      catch (Throwable err)
       {
        // root is read after any partial progress, so the message names the folder the connection
        // actually reached.
        String old_path = root.toString();
        String new_path = search.toString();

        throw sneakyThrow(new Exception("Can't change from \""+old_path+"\" folder to \""+new_path+"\" folder.\n\nReason:\n"+err.getMessage()));
       }
     }
   }

  //-------------------------------------------------------------------------

  public static final void closeStreams(ObexConnection conn) throws IOException
   {
    // Both shutdown steps are always attempted, with disconnect tried first while the device is
    // still open. Failures from either step are joined into one IOException, separated by a blank
    // line. A failure to obtain the device only means there is nothing to close.
    Closeable     stream = null;
    Throwable     fail_1 = null;
    Throwable     fail_2 = null;

    // Get device
    
    try
     {stream = conn.getDevice();}
    catch (Throwable err)
     {/*Ignore*/}

    // Close connection

    try
     {conn.disconnect();}
    catch (Throwable err)
     {fail_1 = err;}

    // Close device

    try
     {if (stream != null) stream.close();}
    catch (Throwable err)
     {fail_2 = err;}

    // Exit

    if (fail_1 != null  ||  fail_2 != null)
     {
      String msg = (fail_1 != null ? fail_1.toString() : "");

      if (fail_2 != null)
       {
        if (msg != "") msg += "\n\n";

        msg += fail_2.toString();
       }

      throw new IOException(msg);
     }
   }

  //-------------------------------------------------------------------------

  // Throws any throwable without declaring it

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable err) throws T
   {throw (T)err;}

  //-------------------------------------------------------------------------

 }
