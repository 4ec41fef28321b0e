package it.medieval.castle.gui;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.bluetooth.model.ServiceChannel;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.DialogButtons;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.OperationType;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton holding clipboard items keyed by path in insertion order, plus a selected
 * subset of those paths. Locks are taken in this order: instance monitor first, then selectedKeys.
 */
public final class ClipboardStore {

  private static ClipboardStore instance;

  // Put a listing in the clipboard, asking confirmation when the clipboard holds another connection's items
  public static final void copyToClipboard(A_Ambient ambient, Page controller, ServiceChannel connection,
      ItemList listing) {
    // Missing arguments or an empty listing do nothing.
    if ((ambient != null) && (controller != null) && (connection != null) && (listing != null) && !listing.isEmpty()) {
      // A non-empty clipboard always has a connection, so matches() is only reached with a
      // non-null one.
      if (getInstance().isClipboardEmpty() || getInstance().getConnection().matches(connection)) {
        // No clipboard or from the same connection
        TypedPreferences params = new TypedPreferences();
        params.put("connection_id", connection);
        params.put("file_listing", listing);
        controller.getState().runTask(ambient.getDelegate(), OperationType.OP_FILE_CLIPBOARD, params);
      } else {
        // Different connection
        CopyConfirmListener listener = new CopyConfirmListener(connection, listing, controller, ambient);
        DialogButtons buttons = new DialogButtons();
        buttons.setNegativeButton(R.string.str_cancel, null);
        buttons.setPositiveButton(R.string.str_confirm, listener);
        MessageDialog.showDialog(ambient, R.string.str_warning, R.string.msg_clipboard_copy, R.drawable.main_warning,
            buttons);
      }
    }
  }

  // Clipboard entries (key:path, value:file descriptor)
  private final LinkedHashMap entries = new LinkedHashMap();

  // Clipboard selection (keys:paths)
  private final HashSet selectedKeys = new HashSet();

  // Current controller for available clipboard
  private Page controller = null;

  // Current connection for available clipboard
  private ServiceChannel connection = null;

  private ClipboardStore() {
  }

  // Count selected clipboard item(s)
  final int selectedCount() {
    int count = 0;
    synchronized (selectedKeys) {
      count = selectedKeys.size();
    }
    return count;
  }

  // Update all contained entries
  public final synchronized void updateEntries(FileItem source, FileItem target, AbstractMap deltaMap) {
    synchronized (selectedKeys) {
      // Rebuilt from a copy so entries keep their order while keys follow remapped paths. A null
      // or unchanged remap keeps the old key. A selection moves to the new key only if the old key
      // was selected. Two items remapped to one path collapse into one entry.
      LinkedHashMap oldMap = new LinkedHashMap(entries);
      String oldKey, newKey;
      FileItem oldItem, newItem;
      entries.clear();
      for (Iterator i = oldMap.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry entry = (Map.Entry)i.next();
        oldKey = (String)entry.getKey();
        oldItem = (FileItem)entry.getValue();
        newItem = oldItem.remap(source, target, deltaMap);
        if ((newItem == null) || (newItem == oldItem)) {
          entries.put(oldKey, oldItem);
        } else {
          newKey = newItem.getUriString();
          entries.put(newKey, newItem);
          if (selectedKeys.remove(oldKey)) {
            selectedKeys.add(newKey);
          }
        }
      }
    }
  }

  // Remove all potentially contained entries in specified sources or in all sources if set is null
  public final synchronized void removeEntriesIn(Set volumeIds) {
    synchronized (selectedKeys) {
      FileItem item;
      for (Iterator i = entries.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry entry = (Map.Entry)i.next();
        item = (FileItem)entry.getValue();
        // A null set matches every volume; persistent items are always kept. Controller and
        // connection are left as they are, but an empty map still reads as an empty clipboard.
        if ((item != null) && ((volumeIds == null) || volumeIds.contains(item.getAccess().getLabel()))) {
          if (!item.isRootLevel()) {
            selectedKeys.remove(entry.getKey());
            i.remove();
          }
        }
      }
    }
  }

  // Remove the entries of the listed items (those a move took away)
  public final synchronized void removeEntries(ItemList items) {
    synchronized (selectedKeys) {
      for (Iterator i = items.iterator(); i.hasNext(); ) {
        String key = ((FileItem)i.next()).getUriString();
        entries.remove(key);
        selectedKeys.remove(key);
      }
    }
  }

  // Add an item (if not already present)
  public final synchronized boolean addEntry(Page controller, ServiceChannel connection, FileItem item) {
    boolean added = false;
    if ((controller != null) && (connection != null) && (item != null)) {
      String key = item.getUriString();
      // A duplicate path keeps the first item and returns false. Controller and connection change
      // only on a real add, so the last successful add sets them.
      if (!entries.containsKey(key)) {
        entries.put(key, item);
        this.controller = controller;
        this.connection = connection;
        added = true;
      }
    }
    return added;
  }

  // Retrieve current controller
  public final synchronized Page getController() {
    return controller;
  }

  // Retrieve current connection
  public final synchronized ServiceChannel getConnection() {
    return connection;
  }

  // Singleton getter
  public static final synchronized ClipboardStore getInstance() {
    if (instance == null) {
      instance = new ClipboardStore();
    }
    return instance;
  }

  // Test whether clipboard is empty
  public final synchronized boolean isClipboardEmpty() {
    // Empty if any of the three is missing.
    return (controller == null || connection == null || entries.isEmpty());
  }

  // Clear entries and reset controller
  public final synchronized void clear() {
    synchronized (selectedKeys) {
      selectedKeys.clear();
    }
    entries.clear();
    controller = null;
    connection = null;
  }

  // Remove selected entries (and reset controller is clipboard becomes empty)
  public final synchronized void removeSelected() {
    synchronized (selectedKeys) {
      for (Iterator i = selectedKeys.iterator(); i.hasNext(); ) {
        entries.remove((String)i.next());
      }
      selectedKeys.clear();
    }
    if (entries.isEmpty()) {
      controller = null;
      connection = null;
    }
  }

  // Count files configured in the clipboard
  public final synchronized int getDisplayCount() {
    int total = entries.size();
    int count = selectedCount();
    // With 5 entries: 0 selected gives 5, 2 selected gives 2, 5 selected gives 5.
    return ((count <= 0) || (count >= total)) ? total : count;
  }

  // Verify that clipboard is partially (but not fully) selected
  public final synchronized boolean isPartiallySelected() {
    int total = entries.size();
    int count = selectedCount();
    return ((count > 0) && (count < total));
  }

  // Retrieve the entire clipboard mapped items
  public final synchronized ItemList getAll() {
    return new ItemList(entries.values());
  }

  // Retrieve selected items (if any) or all items
  public final synchronized ItemList getSelectedOrAll() {
    // A full selection returns everything. Selected keys with no entry are skipped.
    if (isPartiallySelected()) {
      synchronized (selectedKeys) {
        ItemList selection = new ItemList(selectedKeys.size());
        for (Iterator i = selectedKeys.iterator(); i.hasNext(); ) {
          FileItem item = (FileItem)entries.get((String)i.next());
          if (item != null) {
            selection.add(item);
          }
        }
        return selection;
      }
    }
    return getAll();
  }

  // Retrieve selected keys
  final HashSet getSelectedKeys() {
    // Returns the live set; callers must synchronize on it while using it.
    return selectedKeys;
  }
}
