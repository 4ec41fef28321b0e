/*
 * A ToggleButton that takes its background from the theme's imageButtonStyle. On each draw it
 * paints the checked or unchecked icon centred inside the background bounds, and it shows the icon
 * enabled or disabled to match the button.
 */
package it.medieval.castle.gui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ToggleButton;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.ViewEnabler;

/**
 * Draws a centered icon for the checked or unchecked state; the icons come from indices 0 and 1 of
 * R.styleable.imageToggleButton.
 */
public final class ImageToggleButton extends ToggleButton
{
   /**
    * The two icons are fixed at construction; backgroundIcon is null when the theme style sets no
    * background.
    */
   private final Drawable uncheckedIcon,checkedIcon,backgroundIcon;
   
   
   public ImageToggleButton(final Context context) { this(context,null); }
   /**
    * Uses R.attr.imageToggleButtonStyle as the default style attribute.
    */
   public ImageToggleButton(final Context context, final AttributeSet attrs) { this(context,attrs,R.attr.imageToggleButtonStyle); }
   public ImageToggleButton(final Context context,final AttributeSet attrs,final int defStyle)
   {
      super(context,attrs,defStyle);
      
      TypedArray tarray=context.obtainStyledAttributes(attrs,R.styleable.imageToggleButton,defStyle,0);
      
      uncheckedIcon=tarray.getDrawable(0);
      checkedIcon=tarray.getDrawable(1);
      
      tarray.recycle();
      
      // Set background here
      
      {
         // Receives the resolved imageButtonStyle; the context is cast to Activity to reach its
         // theme, so the context must be an Activity.
         final TypedValue typedValue=new TypedValue();
         final int[] attributes=new int[] { android.R.attr.background };
         
         ((Activity)context).getTheme().resolveAttribute(android.R.attr.imageButtonStyle,typedValue,true);
         
         // typedValue.data holds the resolved style resource, from which only the background
         // attribute is read.
         tarray=context.obtainStyledAttributes(typedValue.data,attributes);
         backgroundIcon=tarray.getDrawable(0);
         tarray.recycle();
         
         // Without a theme background, the ToggleButton's own background stays in place.
         if (backgroundIcon!=null) setBackgroundDrawable(backgroundIcon);
      }
   }
   
   
   @Override
   protected final void onDraw(final Canvas canvas)
   {
      super.onDraw(canvas);
      
      final Drawable drawable=(isChecked()) ? checkedIcon : uncheckedIcon;
      
      if (drawable!=null)
      {
         final Rect bgRect=getBackground().getBounds();
         final int x,y;
         
         // Centres the icon by halving the spare space, rounding down for odd values. For example,
         // a 60-wide background with a 40-wide icon gives x=10, so the bounds run from left+10 to
         // right-10.
         x=(bgRect.width()-drawable.getIntrinsicWidth())>>1;
         y=(bgRect.height()-drawable.getIntrinsicHeight())>>1;
         drawable.setBounds(bgRect.left+x,bgRect.top+y,bgRect.right-x,bgRect.bottom-y);
         // The icon's enabled look follows the button's enabled state on every draw.
         ViewEnabler.setDrawableEnabled(drawable,isEnabled());
         drawable.draw(canvas);
      }
   }
}
