/*
 * Overlay with a zoom slider and a button that edits a bound ZoomControl model and fades itself in
 * and out. bind supplies the model and a BaseAdapter; slider drags and button clicks write item
 * spacing to the model, and the adapter is notified only when the model reports a change.
 * syncSlider maps the model back onto the slider after the first layout, on refresh, after a
 * button change and before each fade-in. One alpha ObjectAnimator serves every fade, and a
 * ZoomFadeListener sets visibility when a fade starts or ends; visibility can be saved to and
 * restored from a Bundle.
 */
package it.medieval.castle.gui.file_explorer.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import it.medieval.castle.R;
import it.medieval.castle.gui.file_explorer.ZoomControl;

import java.util.concurrent.atomic.AtomicReference;

public final class ZoomController extends LinearLayout implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, SeekBar.OnSeekBarChangeListener
{
   private final SeekBar           zoomSlider;
   private final ObjectAnimator    fadeAnimator;
   private final ImageButton       zoomButton;
   /**
    * Both references stay empty until bind is called, and until then slider and button input does
    * nothing.
    */
   private final AtomicReference   model;
   private final AtomicReference   adapter;

   public ZoomController (final Context context)
   {
      this (context, null);
   }

   public ZoomController (final Context context, final AttributeSet attrs)
   {
      this (context, attrs, R.attr.zoomLayoutStyle);
   }

   public ZoomController (final Context context, final AttributeSet attrs, final int defStyle)
   {
      super (context, attrs, defStyle);

      LayoutInflater.from (context).inflate (R.layout.zoom_layout, this);

      this.zoomSlider = (SeekBar)findViewById (R.id.zoomSlider);
      // The same animator is reused for every fade, so its duration, values and start delay are
      // reset before each start.
      this.fadeAnimator = ObjectAnimator.ofFloat (this, "alpha", 0.0f, 1.0f);
      this.zoomButton = (ImageButton)findViewById (R.id.zoomButton);
      this.model = new AtomicReference ();
      this.adapter = new AtomicReference ();

      zoomButton.setOnClickListener (this);
      zoomSlider.setOnSeekBarChangeListener (this);
      getViewTreeObserver ().addOnGlobalLayoutListener (this);
   }

   /**
    * A negative delay hides the control at once with alpha 0 and no animation; otherwise the fade
    * takes 500 ms scaled by the current alpha (alpha 0.5 gives 250 ms) and starts after the given
    * delay.
    */
   void fadeOut (final long delay)
   {
      // Listeners are removed before cancel so that the end callback of the superseded fade cannot
      // change visibility.
      fadeAnimator.removeAllListeners ();
      fadeAnimator.cancel ();

      if (delay < 0l)
      {
         this.setVisibility (GONE);
         this.setAlpha (0.0f);
      }
      else
      {
         final float a0 = this.getAlpha ();
         final float a1 = 0.0f;

         fadeAnimator.addListener (new ZoomFadeListener (this, false));
         fadeAnimator.setDuration (Math.round (500f * a0)); // milliseconds
         fadeAnimator.setFloatValues (a0, a1);
         fadeAnimator.setStartDelay (delay);
         fadeAnimator.start ();
      }
   }

   /**
    * Duration is proportional to the alpha still to gain; from alpha 0.2 the fade takes round(0.8
    * × 500) = 400 ms.
    */
   private final void fadeIn (final Boolean forever)
   {
      // The slider is synced first so that it shows the model's current value as it appears.
      syncSlider ();
      fadeAnimator.removeAllListeners ();
      fadeAnimator.cancel ();

      final float a0 = this.getAlpha ();
      final float a1 = 1.0f;

      fadeAnimator.addListener (new ZoomFadeListener (this, forever));
      fadeAnimator.setDuration (Math.round ((a1 - a0) * 500f)); // milliseconds
      fadeAnimator.setFloatValues (a0, a1);
      fadeAnimator.setStartDelay (0l);
      fadeAnimator.start ();
   }

   private final void syncSlider ()
   {
      final ZoomControl model = (ZoomControl)(this.model.get ());

      if (model != null)
      {
         final int progress;
         final int range;

         switch (model.getValueType ())
         {
            // Example: item width 10, item height 6 and scroll offset 2 give slider max 8 and
            // progress 4.
            case ZT_INTEGER:
               range = (int)(model.getItemWidth () - model.getScrollOffset ());
               progress = Math.round (model.getItemHeight () - model.getScrollOffset ());
               break;

            case ZT_SCALAR:
               // the scalar range is mapped onto 250 slider steps
               final float reduction = (model.getItemWidth () - model.getScrollOffset ()) / 250f;

               range = (int)(250f);
               // Example: width 52 and offset 2 give a reduction of 0.2; height 27 then gives
               // progress round(25 / 0.2) = 125.
               progress = Math.round ((model.getItemHeight () - model.getScrollOffset ()) / reduction);
               break;

            // Any other value type leaves the slider as it is.
            default:
               return;
         }

         zoomSlider.setMax (range);
         zoomSlider.setProgress (progress);
      }
   }

   private final void notifyAdapter ()
   {
      final BaseAdapter adapter = (BaseAdapter)(this.adapter.get ());

      if (adapter != null)
      {
         adapter.notifyDataSetChanged ();
      }
   }

   public final void restoreState (final Bundle state, final String name)
   {
      // An absent key changes nothing; a saved true shows the control, which then fades out after
      // 2500 ms, and false hides it at once.
      if (state != null && state.containsKey (name))
      {
         if (state.getBoolean (name, false))
         {
            show ();
         }
         else
         {
            fadeOut (-1l);
         }
      }
   }

   public final void bind (final ZoomControl model, final BaseAdapter adapter)
   {
      this.model.set (model);
      this.adapter.set (adapter);
   }

   public final boolean isZoomVisible ()
   {
      // Counts as visible only while shown in the view hierarchy and not fully faded out.
      return isShown () && getAlpha () > 0.0f;
   }

   public final void refresh ()
   {
      syncSlider ();
   }

   public final void saveState (final Bundle state, final String name)
   {
      if (state != null)
      {
         state.putBoolean (name, isZoomVisible ());
      }
   }

   public final void keepVisible ()
   {
      fadeIn (true);
   }

   public final void show ()
   {
      // Jumps to full alpha with no fade-in, then schedules the fade-out to begin after 2500 ms.
      setAlpha (1.0f);
      setVisibility (VISIBLE);
      fadeOut (2500l);
   }

   public final void hide ()
   {
      fadeOut (-1l);
   }

   @Override
   public final void onClick (final View view)
   {
      final ZoomControl model = (ZoomControl)(this.model.get ());

      if (view == zoomButton && model != null)
      {
         // The button sets the spacing to the model's text width; adapter and slider update only
         // when the model reports a change.
         final boolean changed = model.setItemSpacing (model.getTextWidth ());

         if (changed)
         {
            notifyAdapter ();
            syncSlider ();
         }
      }
   }

   @Override
   public final void onGlobalLayout ()
   {
      final ViewTreeObserver observer = getViewTreeObserver ();

      // The listener is removed on its first call, so the slider is synced once after layout
      // rather than on every layout pass.
      observer.removeGlobalOnLayoutListener (this);
      syncSlider ();
   }

   @Override
   public final void onProgressChanged (final SeekBar seekBar, final int progress, final boolean fromUser)
   {
      // Only user drags write to the model; setProgress calls from syncSlider arrive with fromUser
      // false and are ignored here.
      if(fromUser)
      {
         final ZoomControl model = (ZoomControl)(this.model.get ());
         boolean changed = false;

         if(model != null)
         {
            switch(model.getValueType())
            {
               case ZT_INTEGER:
                  // This reverses syncSlider by adding the scroll offset back to the progress.
                  changed = model.setItemSpacing(progress + model.getScrollOffset());
                  break;

               case ZT_SCALAR:
                  // the scalar range is mapped onto 250 slider steps
                  final float reduction = (model.getItemWidth() - model.getScrollOffset()) / 250f;
                  // Example: reduction 0.2, offset 2 and progress 125 give a spacing of 125 × 0.2
                  // + 2 = 27.
                  changed = model.setItemSpacing((progress * reduction) + model.getScrollOffset());
                  break;

               default:
                  break;
            }
         }

         if(changed)
         {
            notifyAdapter ();
         }
      }
   }

   @Override
   public final void onStartTrackingTouch (final SeekBar seekBar)
   {
      // While the user drags, the control fades in and stays visible; onStopTrackingTouch then
      // starts a fade-out after 2500 ms.
      fadeIn (Boolean.TRUE);
   }

   @Override
   public final void onStopTrackingTouch (final SeekBar seekBar)
   {
      fadeOut (2500l);
   }
}
