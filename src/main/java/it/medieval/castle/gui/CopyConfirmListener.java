/*
 * Positive-button handler for the warning that ClipboardStore.copyToClipboard shows when the
 * clipboard holds another connection's items. On confirm, it empties the clipboard and then starts
 * the same clipboard task that copyToClipboard runs directly for the empty or same-connection
 * case.
 */
package it.medieval.castle.gui;

import android.content.DialogInterface;

import it.medieval.castle.cache.ItemList;
import it.medieval.castle.bluetooth.model.ServiceChannel;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.OperationType;

// Clipboard replacement confirm listener
final class CopyConfirmListener implements DialogInterface.OnClickListener {
  private final Page controller;
  private final ItemList listing;
  private final ServiceChannel connection;
  private final A_Ambient ambient;

  CopyConfirmListener(ServiceChannel connection, ItemList listing, Page controller, A_Ambient ambient) {
    this.controller = controller;
    this.ambient = ambient;
    this.connection = connection;
    this.listing = listing;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Clearing first makes the new listing the only clipboard content, matching the
    // empty-clipboard path in copyToClipboard.
    ClipboardStore.getInstance().clear();
    TypedPreferences params = new TypedPreferences();
    params.put("connection_id", connection);
    params.put("file_listing", listing);
    controller.getState().runTask(ambient.getDelegate(), OperationType.OP_FILE_CLIPBOARD, params);
  }
}
