/*
 * Dialog listener that, on any button, finishes the ambient registered under the main screen's
 * key, with cleanup.
 */
package it.medieval.castle.gui;

import android.content.DialogInterface;

// Main dialog click listener
final class MainDialogClickListener implements DialogInterface.OnClickListener {
  final A_AmbientAbFlatMain main;

  MainDialogClickListener(A_AmbientAbFlatMain main) {
    this.main = main;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    A_Ambient.findByKey(main.getAmbient()).finishWithCleanup();
  }
}
