package it.medieval.castle.archive2;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.archive.bzip2.Bzip2Reader;
import it.medieval.castle.archive.ArchiveHandler;
import it.medieval.castle.gzip.GzipReader;
import it.medieval.castle.tar.TarReader;
import it.medieval.castle.archive.zip.ZipReader;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.category.store.HotCategory;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.category.store.TreePath;

import java.util.HashMap;

public final class ArchiveTypes
{
 /** Dichiara i mime-type di un archivio TAR. **/
 private static final String[] tarMimeTypes  = new String[] {"application/tar", "application/x-tar", "applicaton/x-gtar", "multipart/x-tar",
                                                             "application/vnd.eri.thm"};

 /** Dichiara i mime-type di un archivio ZIP. **/
 private static final String[] zipMimeTypes  = new String[] {"application/zip", "application/x-zip", "application/x-zip-compressed", "multipart/x-zip",
                                                             "application/java-archive", "application/x-jar", "application/x-java-jar",
                                                             "application/vnd.nok-s40theme", "application/vnd.uiq.thm"};

 /** Dichiara i mime-type di un archivio GZIP. **/
 private static final String[] gzipMimeTypes = new String[] {"application/gzip", "application/x-gzip", "application/x-gunzip", "application/gzipped",
                                                             "application/gzip-compressed", "application/x-gzip-compressed", "gzip/document", "application/z",
                                                             "application/x-z", "application/x-compressed", "application/x-compress"};

 /** Dichiara i mime-type di un archivio BZIP2. **/
 private static final String[] bzip2MimeTypes = new String[] {"application/bzip2", "application/x-bz2", "application/x-bzip"};

 /** Mappa che associa un tipo di archivio a ciascun mime-type. **/
 private static final HashMap mimeTypeMap;

 /** Crea una mappa per l'associazione. **/
 static
 {
  // No mime-type appears in two lists, so the fill order never decides the type.
  mimeTypeMap = new HashMap();
  for (String l_TarType : tarMimeTypes)
   mimeTypeMap.put(l_TarType, ArchiveType.AFT_TAR);
  for (String l_ZipType : zipMimeTypes)
   mimeTypeMap.put(l_ZipType, ArchiveType.AFT_ZIP);
  for (String l_GzipType : gzipMimeTypes)
   mimeTypeMap.put(l_GzipType, ArchiveType.AFT_GZIP);
  for (String l_Bzip2Type : bzip2MimeTypes)
   mimeTypeMap.put(l_Bzip2Type, ArchiveType.AFT_BZIP2);
 }

 /** Crea un lettore di archivi se possibile, altrimenti ritorna null. **/
 public static final ArchiveHandler createHandler(ArchiveType p_Type)
 {
  // A new reader is created on every call. A null type gives null.
  if (p_Type != null)
  {
   switch (p_Type)
   {
    case AFT_TAR  : return new TarReader();
    case AFT_ZIP  : return new ZipReader();
    case AFT_GZIP : return new GzipReader();
    case AFT_BZIP2: return new Bzip2Reader();
   }
  }

  return null;
 }

 /** Ritorna il tipo di archivio come attributo del gruppo di categoria assegnato all'item. **/
 public static final ArchiveType getItemArchiveType(FileItem p_FileItem)
 {
  // TAR is tested before ZIP, GZIP and BZIP2, so a category that matches several gets the first
  // type.
  return (p_FileItem == null ? null : getHotArchiveType(p_FileItem.getSourceType()));
 }

 /** Ritorna il tipo di archivio come attributo del gruppo di categoria. Se non e' un archivio, ritorna null. **/
 public static final ArchiveType getHotArchiveType(TreePath p_Category)
 {
  //Non e' una categoria ?
  if (p_Category == null)
   return null;

  //E' un TAR ?
  if (ResourceCache.getInstance().matchesHotType(p_Category, HotCategory.HOT_ARCHIVE_TAR))
   return ArchiveType.AFT_TAR;

  //E' uno ZIP ?
  if (ResourceCache.getInstance().matchesHotType(p_Category, HotCategory.HOT_ARCHIVE_ZIP))
   return ArchiveType.AFT_ZIP;

  //E' un GZIP ?
  if (ResourceCache.getInstance().matchesHotType(p_Category, HotCategory.HOT_ARCHIVE_GZIP))
   return ArchiveType.AFT_GZIP;

  //E' un BZIP2 ?
  if (ResourceCache.getInstance().matchesHotType(p_Category, HotCategory.HOT_ARCHIVE_BZIP2))
   return ArchiveType.AFT_BZIP2;

  return null;
 }

 /** Ritorna il tipo di archivio corrispondente al tipo ricavato dalla stringa richiesta. **/
 public static final ArchiveType getMimeArchiveType(String p_MediaType)
 {
  // Resolved through the category tree, so a string with no category gives null.
  return getHotArchiveType(FileItem.typeOf(p_MediaType));
 }

 /** Ritorna la lista di item da cui leggere l'archivio. **/
 public static final ItemList listArchive(FileItem p_Host, ArchiveType p_Type, CancelToken p_Cancel)
 {
  ItemList l_Content;

  if (p_Host == null || p_Type == null || CancelToken.isCancelledSafely(p_Cancel))
   return null;

  // When extra 57349 is TRUE, the archive is read from the host's parent rather than from the host
  // itself.
  if (p_Host.getExtra(57349) == Boolean.TRUE)
   p_Host = p_Host.getParent(p_Cancel);

  // Checked again because getParent was given the same token.
  if (CancelToken.isCancelledSafely(p_Cancel))
   return null;

  switch (p_Type)
  {
   case AFT_ZIP : l_Content = ChainBuilder.buildChain(p_Host, p_Cancel); break;
   // Only ZIP gathers several volumes. Every other type reads from the single host item.
   default      : l_Content = new ItemList(p_Host);
  }

  return l_Content;
 }

 /** Modifica un listing applicando il filtro relativo all'archivio. **/
 public static final ItemList filterListing(ItemList p_Content, ArchiveType p_Type)
 {
  ItemList l_Filtered;
  FileItem l_Item;

  if (p_Content == null || p_Type == null)
   return null;

  // The filter builds a new list and leaves p_Content untouched.
  l_Filtered = new ItemList();
  for (int l_Index = 0, l_Count = p_Content.size(); l_Index < l_Count; l_Index++)
  {
   l_Item = (FileItem)p_Content.get(l_Index);
   if (isListable(l_Item, p_Type))
    l_Filtered.add(l_Item);
  }

  return l_Filtered;
 }

 /** Controlla se l'item deve essere incluso nel listing filtrato. **/
 private static boolean isListable(FileItem p_Item, ArchiveType p_Type)
 {
  if (p_Item == null || p_Type == null)
   return false;

  // GZIP and BZIP2 listings always come out empty.
  switch (p_Type)
  {
   case AFT_GZIP :
   case AFT_BZIP2:
    return false;
  }

  try
  {
   // Items with flag 61443 or a cached file are left out.
   if (p_Item.hasFlagBit(61443) || p_Item.fileFileStreamCached() != null)
    return false;
  }

  catch (Throwable l_Why)
  {
   // A failing check drops only this item, so the listing as a whole does not fail.
   return false;
  }

  return true;
 }
}
