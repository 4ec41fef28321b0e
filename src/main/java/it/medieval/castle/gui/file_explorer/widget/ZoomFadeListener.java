/*
 * Animator callback that sets a ZoomController's visibility around a fade according to a
 * three-state target. TRUE makes the controller visible at start and leaves it shown; FALSE
 * removes it with GONE at end. null makes it visible at start and then schedules another fadeOut
 * after 2500 ms when the animation ends.
 */
package it.medieval.castle.gui.file_explorer.widget;

import android.animation.Animator;
import android.view.View;

final class ZoomFadeListener implements Animator.AnimatorListener
{
   final ZoomController zoomController;
   private final Boolean target;

   public ZoomFadeListener (final ZoomController zoomController, final Boolean target)
   {
      this.zoomController = zoomController;
      this.target = target;
   }

   @Override
   public final void onAnimationCancel (final Animator animation)
   {
   }

   @Override
   public final void onAnimationEnd (final Animator animation)
   {
      // Targets are compared by identity, which matches here because autoboxed true and false are
      // the Boolean.TRUE and Boolean.FALSE instances.
      if (target == Boolean.FALSE)
      {
         zoomController.setVisibility (View.GONE);
      }

      if (target == null)
      {
         zoomController.fadeOut (2500l);
      }
   }

   @Override
   public final void onAnimationRepeat (final Animator animation)
   {
   }

   @Override
   public final void onAnimationStart (final Animator animation)
   {
      if (target == null || target == Boolean.TRUE)
      {
         zoomController.setVisibility (View.VISIBLE);
      }
   }
}
