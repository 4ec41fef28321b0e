/*
 * Animator callback that applies a toolbar show or hide around its animation. At start it sets the
 * toolbar's show or hide request flag to match the direction, and makes the toolbar visible when
 * showing. At end it removes the toolbar from layout with GONE when hiding and resets both flags
 * to null.
 */
package it.medieval.castle.gui.file_explorer.widget;

import android.animation.Animator;
import android.view.View;

final class ToolBarVisibilityListener implements Animator.AnimatorListener
{
   final ToolBar toolBar;
   private final boolean visible;

   public ToolBarVisibilityListener (final ToolBar toolBar, final boolean visible)
   {
      this.toolBar = toolBar;
      this.visible = visible;
   }

   /**
    * Nothing happens here; a cancelled Animator still calls onAnimationEnd, which resets the
    * flags.
    */
   @Override
   public final void onAnimationCancel (final Animator animation)
   {
   }

   @Override
   public final void onAnimationEnd (final Animator animation)
   {
      if (!visible)
      {
         toolBar.setVisibility (View.GONE);
      }

      toolBar.showRequested = null;
      toolBar.hideRequested = null;
   }

   @Override
   public final void onAnimationRepeat (final Animator animation)
   {
   }

   @Override
   public final void onAnimationStart (final Animator animation)
   {
      toolBar.showRequested = visible;
      toolBar.hideRequested = !visible;

      if (visible)
      {
         toolBar.setVisibility (View.VISIBLE);
      }
   }
}
