/*
 * One node of a remote Bluetooth OBEX FTP tree, standing for the filesystem root, a folder or a
 * file on the device. Each node holds its containing folder path plus the entry info from the
 * listing. Every remote action first moves the shared connection through
 * FtpFileSystem.changeDirectory, then issues a request there. Children are found by probing the
 * device: a GET on the name tests for a file, and entering it tests for a folder. Labels supplied
 * by the device are kept in the filesystem's displayNames table and override the shown name.
 */
package it.medieval.castle.bluetooth.obex.ftp;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.category.store.TreePath;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileAttributes;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.SeekableInputStream;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.obex.DateParser;
import it.medieval.castle.obex.ObexClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Bluetooth OBEX FileItem support.<br>
 */

final class FtpBluetoothFileItem extends FileItem
 {
  //-------------------------------------------------------------------------

  private final FtpFileSystem fileSystem;
  /**
   * Folder that holds this entry, null for the filesystem root; together with info.name it forms
   * the full remote path.
   */
  private final VfsPath       path;
  private final FtpEntryInfo  info;
  private final ItemType      type;
  /**
   * Only files get a value, taken from the name's extension; folders and the root hold null.
   */
  private final TreePath      capabilities;

  //-------------------------------------------------------------------------

  FtpBluetoothFileItem(FtpFileSystem fs)
   {this(fs,null,null,new FtpEntryInfo(),null);}

  FtpBluetoothFileItem(FtpFileSystem fs,FileItem link,VfsPath path,FtpEntryInfo info,Boolean isFolder)
   {
    super();

    fileSystem = fs;
    this.path  = path;
    this.info  = info;

    // isFolder is compared by identity with the Boolean constants, which callers get through
    // Boolean.valueOf. False gives a file, true a folder, and null the filesystem root.
    type = (isFolder == Boolean.FALSE ? ItemType.IT_FILE : (isFolder == Boolean.TRUE ? ItemType.IT_PATH : ItemType.IT_FSYS));
    capabilities = (type == ItemType.IT_FILE ? FileItem.typeOf(getExtension()) : null);

    // A label from the device is stored under this node's path key, so getNameOf shows it in place
    // of the raw name.
    if (info.label != null)
     {fs.displayNames.put(getPathKey(),encodeSlashes(info.label));}

    copyLinkFrom(link);
   }

  //-------------------------------------------------------------------------

  // Overrider of FileItem

  @Override
  public final boolean isRootLevel()
   {
    boolean root   = super.isRootLevel();
    boolean result = false;

    try
     {
      if (root)
       {
        // A node is root-level only if it is the filesystem itself or if the root can resolve its
        // segment as a child, which may probe the device. YES is passed for files and NO for
        // folders, which selects the matching probe in getChild. Any failure counts as not
        // root-level.
        result = (isFileSystem()  ||  fileSystem.getRoot().getChild(getPathSegment(),(type.isLeaf() ? YES : NO),null) != null);
       }
     }
    catch (Throwable e)
     {/*Failed, don't consider this node as root-level*/}

    return result;
   }

  //-------------------------------------------------------------------------

  @Override
  public final void removeCachedEntries()
   {
    super.removeCachedEntries();

    // The label is dropped as well, so a later node at the same path key does not inherit it.
    fileSystem.displayNames.remove(getPathKey());
   }

  //-------------------------------------------------------------------------

  @Override
  public final long getContentLength()
   {return info.size;}

  @Override
  public final long getContentDate()
   {return info.modified;}

  @Override
  public final FileAttributes getInfo()
   {return new FtpPermissions(info.userPerm,info.groupPerm,info.otherPerm);}

  //-------------------------------------------------------------------------

  @Override
  public final InputStream openStream()
   {
    try
     {
      if (type.isLeaf()  ==  false)
       {throw new Exception("FTPBluetoothFileItem::openFileStream> This FileItem can't be opened as stream (not a file).");}

      // The connection must sit in the file's folder before the name-only request. A null token
      // means this move cannot be cancelled.
      fileSystem.changeDirectory(path,null);

      // The size passed here is -1 when the listing gave none.
      return fileSystem.connection.openInputStream(info.name,(int)info.size,null,null);
     }
    catch (Throwable err)
     {throw sneakyThrow(err);}
   }

  @Override
  public final SeekableInputStream openSeekableStream()
   {
    try
     {throw new Exception("FTPBluetoothFileItem::openFileSeekable> Feature not supported.");}
    catch (Throwable err)
     {throw sneakyThrow(err);}
   }

  //-------------------------------------------------------------------------

  @Override
  public final FileItem getChild(String name,Boolean isFolder,CancelToken cancel)
   {
    FileItem newItem = null;
    VfsPath  newPath = VfsPath.resolve(new VfsPath(getPathKey()),name);

    // The known item tree is searched first; the device is queried only when no matching item is
    // found there.
    newItem = fileSystem.findItem(newPath,isFolder);

    if (newItem == null)
     {
      // The resolved path is split into its parent folder and final name: segments a, b, c give
      // name_1 c and path a/b.
      String[] list = newPath.getSegments();
      String   name_1 = list[list.length-1];
      VfsPath  path = new VfsPath(newPath);

      path.removeLastSegment();

      // Get a file

      try
       {
        // File probe, run when isFolder is UNSET or YES. A successful GET on the name inside the
        // parent folder proves a file exists and yields its length and timestamp; a missing
        // timestamp gives date 0.
        if ((isFolder == UNSET  ||  isFolder == YES)  &&  CancelToken.isCancelledSafely(cancel) == false)
         {
          fileSystem.changeDirectory(path,cancel);

          ObexClient client = fileSystem.connection.getClient();

          if (CancelToken.isCancelledSafely(cancel) == false)
           {
            // abortIfActive in finally ends the GET whether or not the probe worked, so the
            // connection is free for the next request.
            try
             {
              client.getBytes(name_1,-1,null,null);

              long   size = client.getLength();
              byte[] time = client.getTimeBytes();
              long   date = (time == null ? 0 : DateParser.parseDate(new String(time)));

              if (CancelToken.isCancelledSafely(cancel) == false)
               {newItem = new FtpBluetoothFileItem(fileSystem,this,path,new FtpEntryInfo(name_1,size,date),Boolean.valueOf(false));}
             }
            finally
             {client.abortIfActive();}
           }
         }
       }
      catch (Throwable err)
       {newItem = null;} /*Consider this was not a file*/

      // Get a folder

      if (newItem == null)
       {
        try
         {
          // Folder probe, run when the file probe found nothing and isFolder is UNSET or NO:
          // entering the full path succeeds only for a folder. Both probes move the connection,
          // and rootPath follows it.
          if ((isFolder == UNSET  ||  isFolder == NO)  &&  CancelToken.isCancelledSafely(cancel) == false)
           {
            fileSystem.changeDirectory(newPath,cancel);

            if (CancelToken.isCancelledSafely(cancel) == false)
             {newItem = new FtpBluetoothFileItem(fileSystem,this,path,new FtpEntryInfo(name_1),Boolean.valueOf(true));}
           }
         }
        catch (Throwable err)
         {/*Consider this was not a path*/}
       }
     }

    // Null here means not found, excluded by isFolder, cancelled, or both probes failed.
    return newItem;
   }

  //-------------------------------------------------------------------------

  @Override
  public final ItemList listChildren(boolean files,boolean links,CancelToken cancel)
   {
    try
     {
      if (type.isContainer() == false)
       {throw new Exception("FTPBluetoothFileItem::getBrowsingListing> Can't get listing of this FileItem (not a path).");}

      // Both listing methods fetch a fresh listing from the device on every call and forward their
      // flag to prepareList.
      return prepareList(fileSystem.listChildren(this,cancel),files,cancel);
     }
    catch (Throwable err)
     {throw sneakyThrow(err);}
   }

  //-------------------------------------------------------------------------

  @Override
  public final ItemList getCachedChildren(boolean realNames,boolean skipRoot,CancelToken cancel)
   {
    try
     {
      if (type.isContainer() == false)
       {throw new Exception("FTPBluetoothFileItem::getTransferListing> Can't get listing of this FileItem (not a path).");}

      return prepareList(fileSystem.listChildren(this,cancel),realNames,cancel);
     }
    catch (Throwable err)
     {throw sneakyThrow(err);}
   }

  //-------------------------------------------------------------------------

  @Override
  public final FileItem createChild(String name,Boolean overwrite,CancelToken cancel)
   {
    try
     {
      FtpBluetoothFileItem newItem = null;

      if (type.isContainer() == false)
       {throw new Exception("FTPBluetoothFileItem::createFile> Can't create a file inside this FileItem (not a path).");}

      // A null overwrite makes the call do nothing and return null.
      if (overwrite != null)
       {
        VfsPath path = new VfsPath(getRealName());

        fileSystem.changeDirectory(path,cancel);

        String name_1 = encodeSlashes(name);

        if (CancelToken.isCancelledSafely(cancel) == false)
         {
          ObexClient   client = fileSystem.connection.getClient();

          // With overwrite true the call refuses an existing name: a successful GET means the file
          // exists and raises InstantiationException, while any GET failure is taken as absence.
          // With false, the empty PUT below replaces whatever is there.
          if (overwrite.booleanValue())
           {
            boolean found = false;

            try
             {
              client.getBytes(name_1,-1,null,null);

              found = true;

              client.abortIfActive();
             }
            catch (Throwable err)
             {/*A failed request means the file doesn't exist*/}

            if (found)
             {throw new InstantiationException("FTPBluetoothFileItem::createFile> File already exists.");}
           }

          // An empty stream of length 0 creates the file. The new item gets size 0 and the current
          // time without asking the device.
          client.putStream(new ByteArrayInputStream(new byte[0]),name_1,0);

          newItem = new FtpBluetoothFileItem(fileSystem,this,path,new FtpEntryInfo(name_1,0,System.currentTimeMillis()),Boolean.valueOf(false));
         }
       }

      return newItem;
     }
    catch (Throwable err)
     {throw sneakyThrow(err);}
   }

  //-------------------------------------------------------------------------

  @Override
  public final FileItem openChild(String name,Boolean overwrite,CancelToken cancel)
   {
    try
     {
      FtpBluetoothFileItem newItem = null;
      
      if (type.isContainer() == false)
       {throw new Exception("FTPBluetoothFileItem::createPath> Can't create a path inside this FileItem (not a path).");}

      if (overwrite != null)
       {
        VfsPath path = new VfsPath(getRealName());

        fileSystem.changeDirectory(path,cancel);

        String name_1 = encodeSlashes(name);

        if (CancelToken.isCancelledSafely(cancel) == false)
         {
          boolean failed  = true;

          try
           {
            // With overwrite true the call first tries to enter a folder of that name; with false
            // it skips this check and always creates.
            if (overwrite.booleanValue())
             {
              fileSystem.connection.enterFolder(name_1);

              failed = false;
             }
           }
          catch (Throwable err)
           {/*Failed*/}

          if (failed)
           {
            // After createFolder, rootPath gains the new name, so the tracked folder is taken to
            // be the new one and later changeDirectory calls stay in step.
            fileSystem.connection.createFolder(name_1);
            fileSystem.rootPath.appendSegment(name_1);

            newItem = new FtpBluetoothFileItem(fileSystem,this,path,new FtpEntryInfo(name_1),Boolean.valueOf(true));
           }
          else
           {
            // The connection has entered the existing folder
            fileSystem.rootPath.appendSegment(name_1);

            // rootPath is extended before throwing because entering the folder already moved the
            // connection. Otherwise the next changeDirectory would start from the wrong place.
            throw new InstantiationException("FTPBluetoothFileItem::createPath> Path already exists.");
           }
         }
       }

      return newItem;
     }
    catch (Throwable err)
     {throw sneakyThrow(err);}
   }

  //-------------------------------------------------------------------------

  @Override
  public final BaseItemAccess getAccess()
   {return fileSystem;}

  //-------------------------------------------------------------------------

  @Override
  public final Object getExtra(int extra)
   {
    Object obj = null;

    switch (extra)
     {
      case 57344:
           obj = Integer.valueOf(8192);
           break;

      case 57351:
           if (fileSystem.displayNames.contains(getPathKey())) {}

           // falls through

      default: obj = super.getExtra(extra);
     }

    return obj;
   }

  //-------------------------------------------------------------------------

  @Override
  protected final String getNameOf(boolean showRoot)
   {
    // A label stored when the node was built takes priority over the name computed by FileItem.
    String name = (String)fileSystem.displayNames.get(getPathKey());

    return (name == null ? super.getNameOf(showRoot) : name);
   }

  @Override
  protected final String getRealName()
   {return VfsPath.joinPaths(path,info.name);}

  @Override
  protected final VfsPath getRootPaths()
   {return new VfsPath(path);}

  @Override
  protected final String getRawName()
   {return info.name;}

  //-------------------------------------------------------------------------

  @Override
  public final ItemType getType()
   {return type;}

  @Override
  public final TreePath getSourceType()
   {return capabilities;}

  @Override
  public final boolean hasFlagBit(int flag)
   {
    boolean result = false;

    // Filter by flag

    switch (flag)
     {
      // A fixed set of flags gets constant answers. Two more depend on link membership or on being
      // the filesystem node, and all others go to FileItem.
      case 61440:
      case 61441:
      case 61442:
      case 61446:
      case 61450:
      case 61452:
      case 61453: result = true;
                  break;

      case 61443: result = false;
                  break;

      case 61445: result = (!isLinkMember());
                  break;

      case 61449: result = isFileSystem();
                  break;

      // Check from superclass

      default: result = super.hasFlagBit(flag);
     }

    return result;
   }

  //-------------------------------------------------------------------------

  @Override
  public final boolean delete(boolean peerToPeer,CancelToken cancel)
   {
    // Link members delegate to their target, and the filesystem node is never deleted. Other
    // entries are removed by raw name from their containing folder, and the result is false when
    // cancelled.
    boolean can = false;

    // Check

    if (isLinkMember())
     {can = (getLink().target.delete(peerToPeer,cancel));}
    else if (!isFileSystem())
     {
      fileSystem.changeDirectory(path,cancel);

      if (!CancelToken.isCancelledSafely(cancel))
       {can = fileSystem.connection.deleteItem(info.name);}
     }

    return can;
   }

  //-------------------------------------------------------------------------

  // Throws any throwable without declaring it

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable err) throws T
   {throw (T)err;}

  //-------------------------------------------------------------------------

 }
