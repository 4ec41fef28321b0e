/*
 * An ImageView that always measures as a square whose side is its measured width.
 */
package it.medieval.castle.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public final class ImageViewSquare extends ImageView
{
   public ImageViewSquare(final Context context) { super(context); }
   public ImageViewSquare(final Context context, final AttributeSet attrs) { super(context,attrs); }
   public ImageViewSquare(final Context context, final AttributeSet attrs, final int defStyle) { super(context,attrs,defStyle); }
   
   
   @Override
   protected final void onMeasure(final int widthMeasureSpec,final int heightMeasureSpec)
   {
      super.onMeasure(widthMeasureSpec,heightMeasureSpec);
      // The measured height is replaced by the width, whatever height the parent allowed.
      setMeasuredDimension(getMeasuredWidth(),getMeasuredWidth());
   }
}
