/*
 * Three text alignment choices, each converted by toGravity to the matching Android Gravity
 * constant; the default branch shares the left case, so any unmatched value yields Gravity.LEFT.
 */
package it.medieval.castle.gui.file_explorer.widget;

import android.view.Gravity;

public enum TextAlignment
{
   TTV_LEFT, TTV_CENTER, TTV_RIGHT;

   public final int toGravity ()
   {
      final int gravity;

      switch (this)
      {
         case TTV_CENTER:
            gravity = Gravity.CENTER;
            break;

         case TTV_RIGHT:
            gravity = Gravity.RIGHT;
            break;

         default:
         case TTV_LEFT:
            gravity = Gravity.LEFT;
            break;
      }

      return gravity;
   }
}
