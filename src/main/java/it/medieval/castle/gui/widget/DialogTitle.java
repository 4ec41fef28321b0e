package it.medieval.castle.gui.widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public final class DialogTitle extends TextView
{
   public DialogTitle(final Context context) { super(context); }
   
   public DialogTitle(final Context context,final AttributeSet attrs) { super(context,attrs); }
   
   public DialogTitle(final Context context,final AttributeSet attrs,final int defStyle) { super(context,attrs,defStyle); }
   
   private boolean shrunk;
   
   
   @Override
   protected final void onMeasure(final int widthMeasureSpec,final int heightMeasureSpec)
   {
      Layout layout; int lines; float s;
      
      super.onMeasure(widthMeasureSpec,heightMeasureSpec);
      
      // If the text of the title doesn't fit on 1 line
      // adjust the style and re-measure.
      
      if (((layout=getLayout())!=null)&&((lines=layout.getLineCount())>0)&&(layout.getEllipsisCount(lines-1)>0))
      {
         setSingleLine(false);
         setMaxLines(2);
         
         // Shrinks the text to 75%, e.g. 20px to 15px. This is done only once, so later
         // re-measures keep the same size.
         if (!shrunk&&((s=getTextSize())!=0)) { setTextSize(TypedValue.COMPLEX_UNIT_PX,s*0.75f); shrunk=true; }
         
         // Measures again with two lines and the smaller size.
         super.onMeasure(widthMeasureSpec,heightMeasureSpec);
      }

   }
}
