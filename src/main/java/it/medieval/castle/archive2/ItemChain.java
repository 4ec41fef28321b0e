package it.medieval.castle.archive2;

import it.medieval.castle.archive.ArchiveEntry;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;

/**
 * Read-only chain of items that share one archive entry. Size, date, name and flags come from the
 * last item, and an empty chain falls back to the defaults below.
 */
public final class ItemChain extends ItemList implements ArchiveEntry
{
 /** Costruisce una catena a partire da una lista di item. **/
 public ItemChain(ItemList p_Source)
 {
  super(p_Source);
 }

 /** Costruisce una nuova catena di item vuota. **/
 protected ItemChain()
 {
  super();
 }

 /** Ritorna il numero di elementi della catena. **/
 @Override
 public final int getCompressionMethod()
 {
  return size();
 }

 /** Ritorna la catena aggiornata dopo la sostituzione di un item: this se nulla cambia, null se nessun item e' coinvolto. **/
 public final ItemChain remap(FileItem p_Old, FileItem p_New, AbstractMap p_Dirty)
 {
  // Tri-state: null means no item was affected, FALSE means items were affected but none changed,
  // and TRUE means at least one was replaced. Once TRUE, the state never goes back to FALSE.
  Boolean l_Dirty = null;
  FileItem l_Patched;
  FileItem l_Entry;
  ItemChain l_Mod;

  // An empty chain counts as not affected and returns null, never this.
  if (isEmpty())
   return null;

  // The copy is always built but only returned when some item actually changed.
  l_Mod = new ItemChain();
  for (Object l_Ref : this)
  {
   l_Entry = (FileItem)l_Ref;
   // A null from mergeWith means the item does not take part in the replacement, so it is kept as
   // is.
   if ((l_Patched = l_Entry.remap(p_Old, p_New, p_Dirty)) == null)
   {
    l_Mod.add(l_Entry);
    continue;
   }

   if (l_Patched == l_Entry)
   {
    l_Mod.add(l_Entry);
    if (l_Dirty == null)
     l_Dirty = Boolean.FALSE;
    continue;
   }

   l_Mod.add(l_Patched);
   l_Dirty = Boolean.TRUE;
  }

  // Example: for [A,B,C] where A gives null, B gives B and C gives C2, the result is a new chain
  // [A,B,C2]. If B and C both return themselves, this is returned.
  return (l_Dirty != null ? (l_Dirty == Boolean.FALSE ? this : l_Mod) : null);
 }

 /** Ritorna un oggetto che rappresenta un flusso di dati in lettura. **/
 @Override
 public final InputStream openPart(int p_Index) throws IOException
 {
  // With zero or one item, p_Index is ignored. An empty chain makes openFirstEntry fail with an
  // IOException.
  return (size() <= 1 ? openFirstEntry(getLast()) : new MultiPartInputStream(this, p_Index));
 }

 /** Ritorna la data dell'ultimo elemento della catena, o -1 in caso di errore. **/
 @Override
 public final long getUncompressedSize()
 {
  try
  {
   return getLast().getContentDate();
  }

  catch (Throwable l_Why)
  {
   return -1;
  }
 }

 /** Ritorna la dimensione dell'ultimo elemento della catena, o -1 in caso di errore. **/
 @Override
 public final long getCompressedSize()
 {
  try
  {
   return getLast().getContentLength();
  }

  catch (Throwable l_Why)
  {
   return -1;
  }
 }

 /** Ritorna il nome dell'ultimo elemento senza percorso ne' estensione. **/
 @Override
 public final String getPath()
 {
  FileItem l_Last;
  String l_Temp;
  int l_Index;

  // An empty chain gives a null last item, and the resulting exception lands in the catch below.
  try
  {
   l_Last = getLast();
   l_Temp = l_Last.getLocation(Boolean.FALSE);
   l_Index = l_Temp.lastIndexOf('/');
   if (l_Index != -1)
    l_Temp = l_Temp.substring(l_Index + 1);

   l_Index = l_Temp.lastIndexOf('.');
   // Using > 0 rather than != -1 keeps names that start with a dot, such as ".profile", whole.
   // Example: "dir/backup.tar" gives "backup".
   if (l_Index > 0)
    l_Temp = l_Temp.substring(0, l_Index);

   return l_Temp;
  }

  catch (Throwable l_Why)
  {
   return "Filename";
  }
 }

 @Override
 public final InputStream openStream() throws IOException
 {
  return openFirstEntry(getLast());
 }

 /** Ritorna l'informazione 57344 dell'ultimo elemento se intera, altrimenti 8192. **/
 @Override
 public final int getFlags()
 {
  FileItem l_Last = getLast();
  Object   l_HoFle;

  // Null-safe on an empty chain, which returns 8192. A chain ending in an ArchiveItem yields
  // 16384, the value of its extra 57344.
  return (l_Last != null && (l_HoFle = l_Last.getExtra(57344)) instanceof Integer ? ((Integer)l_HoFle).intValue() : 8192);
 }

 /** Importa gli item di un'altra lista. **/
 protected final void appendItems(ItemList p_Other)
 {
  replaceAllFrom(p_Other);
 }

 /** Apre l'item della catena all'indice richiesto come flusso. **/
 protected final InputStream openAt(int p_Index) throws IOException
 {
  return openFirstEntry((FileItem)get(p_Index));
 }

 /** Apre un item come flusso, seekabile se supportato. **/
 private static final InputStream openFirstEntry(FileItem p_Parent) throws IOException
 {
  try
  {
   // Flag 61443 selects openSeekable. ArchiveItem always reports it false, so archive entries go
   // through openStreamCached.
   return (p_Parent.hasFlagBit(61443) ? p_Parent.openSeekableStream() : p_Parent.openFileStreamCached());
  }

  catch (Throwable l_Why)
  {
   // Only the message is kept: the cause and its stack trace are not attached to the IOException.
   throw new IOException(l_Why.getMessage());
  }
 }

 /** Ritorna l'ultimo item della catena, o null se vuota. **/
 public final FileItem getLast()
 {
  // Callers that dereference the result must handle null for an empty chain.
  return (isEmpty() ? null : (FileItem)lastElement());
 }
}
