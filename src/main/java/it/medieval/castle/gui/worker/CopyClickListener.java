package it.medieval.castle.gui.worker;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A package visible click listener used to copy the selected list item text to the clipboard.
 */
final class CopyClickListener implements DialogInterface.OnClickListener {
   private final ActionItem item;
   /**
    * Used at click time for the activity's clipboard and for resources; getActivity returns null
    * once the fragment is detached.
    */
   final         TabbedListFragment owner;
   /** Package visible constructor used to create an instance for an active view */
   CopyClickListener(final TabbedListFragment owner, final ActionItem residentView) {
      // The clip is labelled with the item's resolved label and holds its description.
      super(); this.owner=owner; this.item=residentView;
   }
   // ======================================================================
   // INTERFACE DialogInterface.OnClickListener
   // ======================================================================
   /** Internal helper used to copy the content of the preference item view */
   @Override
   public final void onClick(DialogInterface finestra, int zero) {
      ((ClipboardManager)this.owner.getActivity().getSystemService(Context.CLIPBOARD_SERVICE))
       .setPrimaryClip(ClipData.newPlainText(this.item.resolveLabel(this.owner.resources),this.item.getDescription()));
   }
}
