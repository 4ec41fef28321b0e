/*
 * Runnable that starts an activity for a result with the given request code; the context must be
 * an Activity, or the cast fails when it runs.
 */
package it.medieval.castle.gui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

final class StartActivityForResultTask implements Runnable {

  private final Context ctx;
  private final Intent intent;
  private final int code;


  StartActivityForResultTask (Context ctx, Intent intent, int code) {
    this.ctx = ctx;
    this.intent = intent;
    this.code = code;
  }

  @Override
  public final void run () {
    ((Activity) ctx).startActivityForResult (intent, code);
  }

} // StartActivityForResultTask
