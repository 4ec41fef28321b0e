/*
 * Gives access to one device's OBEX FTP folders over a single connection and owns the state that
 * all its items share. rootPath mirrors the folder the connection is in, so every operation goes
 * through changeDirectory to move from there to the folder it needs. Folder listings are pulled
 * into a reused byte buffer and turned into items by FtpListingParser.
 */
package it.medieval.castle.bluetooth.obex.ftp;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.bluetooth.obex.ObexHelper;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;
import it.medieval.castle.obex.ObexClient;
import it.medieval.castle.obex.bluetooth.FileOperations;
import it.medieval.castle.stream.ByteOutputBuffer;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Filesystem access to a Bluetooth OBEX FTP device.<br>
 */

public final class FtpFileSystem extends BaseItemAccess
 {
  //-------------------------------------------------------------------------

  private static final byte[] LISTING_TYPE = "x-obex/folder-listing\000".getBytes();

  //-------------------------------------------------------------------------

  protected final FileOperations   connection;
  /**
   * Updated by ObexHelper.changeDirectory and by FtpBluetoothFileItem.openChild. It must match the
   * connection's real folder, or later moves go to the wrong place.
   */
  protected final VfsPath          rootPath;
  /**
   * Shared across listings and reset at the start of each one.
   */
  protected final ByteOutputBuffer buffer;
  /**
   * Maps item path keys to labels supplied by the device; it is cleared on close.
   */
  protected final Hashtable        displayNames;

  //-------------------------------------------------------------------------

  public FtpFileSystem(AggregatorFileSystem aggregator,FileOperations conn)
   {
    super(aggregator);

    connection   = conn;
    rootPath     = new VfsPath();
    buffer       = new ByteOutputBuffer((byte)0);
    displayNames = new Hashtable();
   }

  //-------------------------------------------------------------------------

  protected final ItemList listChildren(FileItem link,CancelToken cancel)
   {
    ItemList result = null;

    try
     {
      VfsPath path = new VfsPath(link.getPathKey());

      // Get folder listing

      try
       {
        // The buffer is reset before anything else, so no bytes from an earlier listing remain
        // even if this request fails early.
        buffer.reset();

        changeDirectory(path,cancel);

        ObexClient client = connection.getClient();

        if (!CancelToken.isCancelledSafely(cancel))
         {
          try
           {
            // A GET with no name and the folder-listing type header asks for the current folder's
            // listing. The type value ends in a NUL byte because OBEX type headers are
            // null-terminated. Later packets come from readNextBytes until it returns null.
            byte[] data = client.getBytes(null,-1,LISTING_TYPE,null);

            // First packet

            if (data != null)
             {
              do
               {
                buffer.write(data);

                if (CancelToken.isCancelledSafely(cancel))
                 {break;}

                data = client.readNextBytes();
               }
              while (data != null);
             }
           }
          finally
           {client.abortIfActive();}
         }

        // Parse data

        if (!CancelToken.isCancelledSafely(cancel)  &&  buffer.size() > 0)
         {result = FtpListingParser.parseListing(this,link,path,buffer.toInputStream(),cancel);}
       }
      catch (Throwable err)
       {throw new Exception("Can't get folder-listing of remote device.\n\nReason:\n"+err.getMessage());}
     }
    catch (Throwable err)
     {throw sneakyThrow(err);}

    // Null when cancelled or when no bytes arrived. Other failures are rethrown as an undeclared
    // checked exception carrying the reason.
    return result;
   }

  //-------------------------------------------------------------------------

  protected final void changeDirectory(VfsPath newPath,CancelToken cancel)
   {ObexHelper.changeDirectory(connection,rootPath,newPath,cancel);}

  //-------------------------------------------------------------------------

  // Overrides of BaseItemAccess

  @Override
  public final void close() throws IOException
   {
    // Names are cleared before the connection is shut down; closeStreams may still throw
    // IOException after that.
    super.close();
    displayNames.clear();

    ObexHelper.closeStreams(connection);
   }

  //-------------------------------------------------------------------------

  @Override
  public final String getLabel()
   {return "\ufdd0bt-ftp";}

  /**
   * Each call builds a new root item.
   */
  @Override
  protected final FileItem getRoot()
   {return new FtpBluetoothFileItem(this);}

  //-------------------------------------------------------------------------

  // Throws any throwable without declaring it

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable err) throws T
   {throw (T)err;}

  //-------------------------------------------------------------------------

 }
