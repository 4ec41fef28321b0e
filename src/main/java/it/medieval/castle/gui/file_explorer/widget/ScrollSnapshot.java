/*
 * Captures a PBCHorizontalScrollView's horizontal scroll position, the width of its first child
 * and its maximum scroll amount in one immutable, serializable value. Instances come only from the
 * static snapshot method, which returns null when the container or its first child is missing.
 */
package it.medieval.castle.gui.file_explorer.widget;

import android.view.View;

import java.io.Serializable;

final class ScrollSnapshot implements Serializable
{
   public final int scrollX;
   public final int childWidth;
   public final int maxScrollAmount;

   private ScrollSnapshot (final int scrollX, final int childWidth, final int maxScrollAmount)
   {
      this.scrollX = scrollX;
      this.childWidth = childWidth;
      this.maxScrollAmount = maxScrollAmount;
   }

   public static final ScrollSnapshot snapshot (final PBCHorizontalScrollView container)
   {
      if (container != null)
      {
         // Only the first child is measured, and its width is taken as the width of the scrolled
         // content.
         final View scrollContent = container.getChildAt (0);

         if (scrollContent != null)
         {
            return new ScrollSnapshot (container.getScrollX (), scrollContent.getWidth (), container.getMaxScrollAmount ());
         }
      }

      return null;
   }
}
