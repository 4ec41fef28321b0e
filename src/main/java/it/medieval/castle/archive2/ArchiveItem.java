package it.medieval.castle.archive2;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.util.WrongPasswordException;
import it.medieval.castle.archive.FileProperties;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileAttributes;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.NameMapper;
import it.medieval.castle.cache.SeekableInputStream;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.category.store.TreePath;

import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;

final class ArchiveItem extends FileItem
{
 private final ArchiveAccess    archive;
 private final FileProperties   entry;
 private final ItemType         kind;
 private final TreePath   hotType;
 private final Integer          archiveIndex;

 /** Crea una copia dell'item collegata ad un diverso accesso all'archivio. **/
 private ArchiveItem(ArchiveItem p_Item, ArchiveAccess p_Magic)
 {
  // Copy that changes only the archive access. The entry object is shared, so the put below is
  // also seen through p_Item.
  super();

  archive      = p_Magic;
  entry        = p_Item.entry;
  kind         = p_Item.kind;
  hotType      = p_Item.hotType;
  archiveIndex = p_Item.archiveIndex;

  // The name is refreshed only when the entry is obtained and the new chain has at least one item.
  if (entry != null && entry.isObtained() && !(archive.chunks.isEmpty()))
   entry.put("fullname", archive.chunks.getPath());

  copyLinkFrom(p_Item);
 }

 /** Crea un figlio di un FileItem, con il relativo archivio. **/
 ArchiveItem(ArchiveAccess p_Container, FileItem p_Source, FileProperties p_Props)
 {
  super();

  archive      = p_Container;
  entry        = p_Props;
  // The assignment order matters: kind decides archiveIndex and hotType, and archive must be set
  // before indexOf. Null properties give the file-system item itself.
  kind         = (p_Props == null ? ItemType.IT_FSYS : (p_Props.isPath() ? ItemType.IT_PATH : ItemType.IT_FILE));
  archiveIndex = (kind != ItemType.IT_PATH ? null : Integer.valueOf(archive.indexOf(p_Props.getFullName())));
  // Only leaves get a media type. Folders and the file-system item keep null.
  hotType      = (kind.isLeaf() ? typeOf(getExtension()) : null);

  copyLinkFrom(p_Source);
 }

 /** Ritorna true se e' un file system di accesso ad archivio. **/
 @Override
 public final boolean hasArchive()
 {
  return true;
 }

 /** Ritorna true se l'item rappresenta un file system. **/
 @Override
 public final boolean isVirtual()
 {
  return isFileSystem();
 }

 /** Ritorna le proprieta' dell'entry dell'archivio. **/
 @Override
 public final FileProperties getArchive()
 {
  return entry;
 }

 /** Ritorna true se l'item, o per un file system l'item host, e' collegato. **/
 @Override
 public final boolean isLinked()
 {
  FileItem l_Parent = archive.getItem();
  // The host's link counts only for the file-system item, not for entries inside the archive.
  return (super.isLinked() || (isFileSystem() && l_Parent != null && l_Parent.isLinked()));
 }

 /** Ritorna true se l'item e' di primo livello, e lo e' anche l'eventuale item host. **/
 @Override
 public final boolean isRootLevel()
 {
  FileItem l_Parent;

  if (!super.isRootLevel())
   return false;

  if ((l_Parent = archive.getItem()) == null)
   return true;

  return l_Parent.isRootLevel();
 }

 /** Ritorna la dimensione del file, oppure -1. **/
 @Override
 public final long getContentLength()
 {
  // Returns -1 both for the file-system item, which has no entry, and for entries without an
  // "uncompressed" value.
  Long l_Value = (entry != null ? (Long)entry.get("uncompressed")
                                : null);

  return (l_Value != null ? l_Value.longValue() : -1);
 }

 /** Ritorna la data del file, oppure -1. **/
 @Override
 public final long getContentDate()
 {
  Long l_Value = (entry != null ? (Long)entry.get("datetime")
                                : null);

  return (l_Value != null ? l_Value.longValue() : -1);
 }

 /** Ritorna gli attributi, sempre in sola lettura. **/
 @Override
 public final FileAttributes getInfo()
 {
  return new ReadOnlyChain();
 }

 /** Ritorna un flusso di dati sequenziali in sola lettura. **/
 @Override
 public final InputStream openStream()
 {
  ArrayList<String> l_Defaults;
  InputStream l_Result;
  FileItem    l_Parent;
  NameMapper  l_Proxy;
  String      l_Password;
  String      l_Path;
  int         l_Index;

  try
  {
   // Folders and the file-system item are rejected. The exception surfaces unchecked through the
   // catch at the end.
   if (!kind.isLeaf())
    throw new Exception("ArchiveFileSystem::openFileStream> This FileItem can't be opened as stream (not a file).");

   archive.load(null);

   // Returns null, rather than throwing, when loading left the archive closed or the entry has no
   // full name.
   if ((l_Path = entry.getFullName()) == null || !archive.isReady())
    return null;

   if (!entry.isPasswordRequired())
    return archive.archive.openEntry(archive.chunks, l_Path, null);

   // Password gia' associata a questa entry.
   if ((l_Password = archive.index.getValue(l_Path)) != null)
    return archive.archive.openEntry(archive.chunks, l_Path, l_Password);

   // Nessuna password corrisponde con questa entry ?
   l_Defaults = archive.index.sortedNames();
   // Only WrongPasswordException moves on to the next default. Any other failure leaves the
   // method. A default that works is remembered for this path.
   for (String l_Key : l_Defaults)
   {
    try
    {
     l_Result = archive.archive.openEntry(archive.chunks, l_Path, l_Key);
     archive.index.putMapping(l_Path, l_Key);
     archive.index.register(l_Key);
     return l_Result;
    }

    catch (WrongPasswordException l_FailPass) {}
   }

   // Richiedi la password all'utente.
   if ((l_Proxy = getAccess().getContext().descriptor) == null)
    throw new WrongPasswordException("Password is required but the callback is null.");

   // The host is passed to the callback, so without one the entry cannot be opened and null is
   // returned. The callback check above runs only after every default has failed.
   if ((l_Parent = archive.getItem()) == null)
    return null;

   // Asks again with an increasing index until a password opens the entry. A null answer ends the
   // loop as a cancellation.
   for (l_Index = 0; ; l_Index++)
   {
    if ((l_Password = l_Proxy.resolveName(l_Parent, l_Path, l_Index)) == null)
     throw new WrongPasswordException("Password request cancelled by user.");

    try
    {
     l_Result = archive.archive.openEntry(archive.chunks, l_Path, l_Password);
     archive.index.putMapping(l_Path, l_Password);
     archive.index.register(l_Password);
     break;
    }

    catch (WrongPasswordException l_SinglePass) {}
   }

   return l_Result;
  }

  catch (Throwable l_Why)
  {
   // Runtime exceptions are rethrown as they are, and checked ones escape undeclared through
   // throwUnchecked.
   throw (l_Why instanceof RuntimeException ? (RuntimeException)(RuntimeException)l_Why
                                            : throwUnchecked(l_Why));
  }
 }

 /** Apre l'item come flusso seekabile. **/
 @Override
 public final SeekableInputStream openSeekableStream()
 {
  try
  {
   throw new Exception("ArchiveFileSystem::openFileSeekable> Feature not supported.");
  }

  catch (Throwable l_Why)
  {
   throw (l_Why instanceof RuntimeException ? (RuntimeException)(RuntimeException)l_Why
                                            : throwUnchecked(l_Why));
  }
 }

 /** Ritorna l'item aggiornato dopo la sostituzione di un item con un altro. **/
 @Override
 public final FileItem remap(FileItem p_Old, FileItem p_New, AbstractMap p_Dirty)
 {
  ArchiveAccess l_Archive;
  ArchiveAccess l_Merged;
  ArchiveItem   l_Base;
  FileItem      l_Super;
  FileItem      l_Result;

  // Memoises per item, so an item reached more than once during one replacement is merged only
  // once and always gives the same result.
  if (p_Dirty != null && p_Dirty.containsKey(this))
   return (FileItem)p_Dirty.get(this);

  l_Super   = super.remap(p_Old, p_New, p_Dirty);
  l_Base    = (l_Super instanceof ArchiveItem ? (ArchiveItem)l_Super : this);
  l_Result  = l_Base;
  // The archive is taken from the merged base, so a change from super is not lost when the access
  // changes too.
  l_Archive = l_Base.archive;

  // L'accesso all'archivio puo' a sua volta cambiare.
  if ((l_Merged = l_Archive.rebase(p_Old, p_New, p_Dirty)) == null)
   l_Result = l_Super;
  else if (l_Merged != l_Archive)
   l_Result = new ArchiveItem(l_Base, l_Merged);

  // Stored even when unchanged, so later lookups skip the work.
  if (p_Dirty != null)
   p_Dirty.put(this, l_Result);

  return l_Result;
 }

 /** Ritorna l'oggetto FileSystem a cui l'item e' collegato. **/
 @Override
 public final BaseItemAccess getAccess()
 {
  return archive;
 }

 /** Ritorna un figlio. Se non esiste la relativa propriety, ritorna null. **/
 @Override
 public final FileItem getChild(String p_Name, Boolean p_isFile, CancelToken p_Cancel)
 {
  VfsPath        l_Path  = VfsPath.resolve(new VfsPath(getPathKey()), p_Name);
  FileProperties l_Entry;
  FileItem l_Child;
  String        l_Key;

  // Cerca tra gli item gia' noti.
  if ((l_Child = archive.findItem(l_Path, p_isFile)) == null)
  {
   // Devi leggere la mappa.
   archive.load(p_Cancel);
   // The cache miss forces the archive map to be read, which can be cancelled through p_Cancel.
   if (CancelToken.isCancelledSafely(p_Cancel) || !archive.isReady())
    return null;

   // Aggiungi o cerca la propriety relativa a questo figlio.
   if (p_isFile == NO)
   {
    // Il file dev'essere considerato un path.
    l_Entry = archive.archive.getFileProperties(l_Path.toTrailingSlashString());
   }

   else
   {
    // Il file dev'essere considerato un file, o di tipo sconosciuto.
    l_Key   = l_Path.getPath();
    // Entries are keyed without a trailing slash for files and with one for folders. An unknown
    // type tries the file key first, then the folder key.
    l_Entry = archive.archive.getFileProperties(l_Key);

    // Prova a cercare anche il path.
    if (p_isFile == UNSET && l_Entry == null && !CancelToken.isCancelledSafely(p_Cancel))
     l_Entry = archive.archive.getFileProperties(l_Key + '/');
   }

   // Ritorna null se l'operazione e' stata cancellata o se non esiste l'item relativo.
   if (l_Entry == null || CancelToken.isCancelledSafely(p_Cancel))
    return null;

   // Il tipo dev'essere rispettato ?
   if (p_isFile != UNSET)
   {
    // With a known type, an entry of the other kind is treated as missing.
    if (p_isFile == YES && !l_Entry.isFile())
     return null;

    if (p_isFile == NO && !l_Entry.isPath())
     return null;
   }

   // Crea e ritorna l'item.
   l_Child = new ArchiveItem(archive, this, l_Entry);
  }

  return l_Child;
 }

 /** Ritorna il listing, eventualmente filtrato, della directory. **/
 @Override
 public final ItemList listChildren(boolean p_Full, boolean p_Unroll, CancelToken p_Cancel)
 {
  try
  {
   if (!kind.isContainer())
    throw new Exception("ArchiveFileItem::getBrowsingListing> Can't get listing of this FileItem (not a path).");

   // p_Full and p_Cancel are handed on. The transfer listing below builds the same list.
   return prepareList(archive.listChildren(this, p_Cancel), p_Full, p_Cancel);
  }

  catch (Throwable l_Why)
  {
   throw (l_Why instanceof RuntimeException ? (RuntimeException)(RuntimeException)l_Why
                                            : throwUnchecked(l_Why));
  }
 }

 /** Ritorna il listing, eventualmente filtrato, da trasferire. **/
 @Override
 public final ItemList getCachedChildren(boolean p_Full, boolean p_Unroll, CancelToken p_Cancel)
 {
  try
  {
   if (!kind.isContainer())
    throw new Exception("ArchiveFileItem::getTransferListing> Can't get listing of this FileItem (not a path).");

   return prepareList(archive.listChildren(this, p_Cancel), p_Full, p_Cancel);
  }

  catch (Throwable l_Why)
  {
   throw (l_Why instanceof RuntimeException ? (RuntimeException)(RuntimeException)l_Why
                                            : throwUnchecked(l_Why));
  }
 }

 /** Cancella l'item (non supportato). **/
 @Override
 public final boolean delete(boolean p_Force, CancelToken p_Cancel)
 {
  try
  {
   throw new Exception("ArchiveFileItem::delete> Feature not supported.");
  }

  catch (Throwable l_Why)
  {
   throw (l_Why instanceof RuntimeException ? (RuntimeException)(RuntimeException)l_Why
                                            : throwUnchecked(l_Why));
  }
 }

 /** Crea un file (non supportato). **/
 @Override
 public final FileItem createChild(String p_Name, Boolean p_Force, CancelToken p_Cancel)
 {
  try
  {
   throw new Exception("ArchiveFileItem::createFile> Feature not supported.");
  }

  catch (Throwable l_Why)
  {
   throw (l_Why instanceof RuntimeException ? (RuntimeException)(RuntimeException)l_Why
                                            : throwUnchecked(l_Why));
  }
 }

 /** Crea una sottodirectory (non supportato). **/
 @Override
 public final FileItem openChild(String p_Name, Boolean p_Force, CancelToken p_Cancel)
 {
  try
  {
   throw new Exception("ArchiveFileItem::createPath> Feature not supported.");
  }

  catch (Throwable l_Why)
  {
   throw (l_Why instanceof RuntimeException ? (RuntimeException)(RuntimeException)l_Why
                                            : throwUnchecked(l_Why));
  }
 }

 /** Ritorna il tipo dell'item. **/
 @Override
 public final ItemType getType()
 {
  return kind;
 }

 @Override
 public final boolean hasFlagBit(int p_Id)
 {
  FileItem l_Parent;

  switch (p_Id)
  {
   case 61442:
   case 61450:
   case 61452:
   case 61453:
    return true;

   // Keeps ItemChain.openFirstEntry away from openSeekable, which always throws here.
   case 61443: // Nessun accesso seekabile.
    return false;

   case 61444: // Dipende dall'item host.
    // Without a host this flag is false.
    return ((l_Parent = archive.getItem()) == null ? false : l_Parent.hasFlagBit(p_Id));

   case 61445:
    return !isLinkMember();

   case 61449:
    // True only for the item built with null properties.
    return isFileSystem();

   default:
    return super.hasFlagBit(p_Id);
  }
 }

 /** Ritorna informazioni addizionali. **/
 @Override
 public final Object getExtra(int p_Id)
 {
  switch (p_Id)
  {
   case 57344: return Integer.valueOf(16384);
   case 57345: return archiveIndex;
   // Null when no password is needed. Otherwise it reports whether a password is remembered for
   // this entry.
   case 57347: return (entry != null && entry.isPasswordRequired() ? Boolean.valueOf(archive.index.hasValue(entry.getFullName())) : null);
  }

  return super.getExtra(p_Id);
 }

 /** Ritorna il percorso standard del file. **/
 @Override
 protected final String getRealName()
 {
  // Assumes a non-null entry. The item built with null properties has none.
  return VfsPath.normalize(entry.getFullName());
 }

 /** Ritorna il nome originale del file. **/
 @Override
 protected final String getRawName()
 {
  return entry.getName();
 }

 /** Compone il nome dell'item, con " *" se protetto da password. **/
 @Override
 protected final String getNameOf(boolean p_UseHints)
 {
  String l_Former;

  l_Former = stripExtension(entry.getName(), p_UseHints);
  // Formatting comes first, then " *" is appended, so "a.txt" shows as the formatted name followed
  // by " *".
  return (!entry.isPasswordRequired() ? l_Former : l_Former + " *");
 }

 @Override
 protected final VfsPath getRootPaths()
 {
  return new VfsPath(entry.getParentPath());
 }

 /** Ritorna una collezione di parametri usati nella formattazione del percorso. **/
 @Override
 protected final Object[] getFormatArgs()
 {
  FileItem l_Parent = archive.getItem();

  // Only the file-system item gets a format argument, which is the host's full name or "Dummy.zip"
  // when there is no host.
  return (isFileSystem() ? new Object[] {(l_Parent == null ? "Dummy.zip" : l_Parent.getFullName())} : null);
 }

 /** Ritorna un tipo dell'item, relativo ad un media. **/
 @Override
 public final TreePath getSourceType()
 {
  return hotType;
 }

 /** Rilancia un'eccezione qualsiasi senza doverla dichiarare. **/
 @SuppressWarnings("unchecked")
 private static <T extends Throwable> RuntimeException throwUnchecked(Throwable p_Why) throws T
 {
  // T is inferred as RuntimeException at the call site, so a checked exception passes without a
  // throws clause. The method never returns normally, and the caller's throw exists only to
  // compile.
  throw (T)p_Why;
 }
}
