/*
 * A LinearLayout that caps its width at an optional maximum by rewriting the width spec before
 * measuring as usual.
 */
package it.medieval.castle.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public final class LimitedLinearLayout extends LinearLayout
{
   /**
    * Null means no cap.
    */
   private Float maxWidth;
   
   
   public LimitedLinearLayout(final Context context) { super(context); }
   public LimitedLinearLayout(final Context context, final AttributeSet attrs) { super(context,attrs); }
   public LimitedLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) { super(context,attrs,defStyle); }
   

   public final void setMaxWidth(final Float maxWidth) { this.maxWidth=maxWidth; }
   
   
   @Override
   protected final void onMeasure(final int widthMeasureSpec,final int heightMeasureSpec)
   {
      final int specMode,specSize,newSpec;

      // The cap applies only when the mode is not UNSPECIFIED and the offered size exceeds the
      // maximum; the mode is kept. For example, AT_MOST 900 with a maximum of 600.4 becomes
      // AT_MOST 600.
      if ((maxWidth!=null)&&((specMode=MeasureSpec.getMode(widthMeasureSpec))!=MeasureSpec.UNSPECIFIED)&&((specSize=MeasureSpec.getSize(widthMeasureSpec))>maxWidth)) newSpec=MeasureSpec.makeMeasureSpec(Math.round(maxWidth.floatValue()),specMode); else newSpec=widthMeasureSpec;
      
      super.onMeasure(newSpec,heightMeasureSpec);
   }
}
