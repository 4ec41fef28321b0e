/*
 * Runnable that starts an activity from the stored context; the context must be an Activity, or
 * the cast fails when it runs.
 */
package it.medieval.castle.gui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

final class StartActivityTask implements Runnable {

  private final Context ctx;
  private final Intent intent;


  StartActivityTask (Context ctx, Intent intent) {
    this.ctx    = ctx;
    this.intent = intent;
  }

  @Override
  public final void run () {
    ((Activity) ctx).startActivity (intent);
  }

} // StartActivityTask
