/*
 * An action widget that lives inside an ActionBar tab's view. Its current page is the tab's tag,
 * set through bind. When first attached, it takes over the parent tab view and measures a bottom
 * inset from the transparent part of the selected-state nine-patch. It then builds an inset
 * background from that measurement. setTabActive makes the widget clickable only while active; a
 * click selects the tab, and a long click selects it while SEPARATOR is set as the tab's content
 * description.
 */
package it.medieval.castle.gui.widget;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.BasePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.drag.ActionDragHandler;

public final class ActionTab extends ActionAbs implements View.OnLongClickListener
{
   /**
    * Set as the tab's content description only for the length of a long-click select, then cleared
    * again.
    */
   public static final CharSequence SEPARATOR="\r";
   
   /**
    * bottomInset is the height of the transparent strip at the bottom of the selected tab
    * background; padding is the side padding read from resources.
    */
   private int bottomInset,padding;
   private android.app.ActionBar actionBar;
   private android.app.ActionBar.Tab tab;
   private InsetDrawable background;
   private View parentView;

   
   public ActionTab(final Context context) { super(context); initPadding(); }
   public ActionTab(final Context context,final AttributeSet attrs) { super(context,attrs); initPadding(); }
   public ActionTab(final Context context,final AttributeSet attrs,final int defStyle) { super(context,attrs,defStyle); initPadding(); }
   
   
   
   private static final void setDescription(final android.app.ActionBar.Tab tab,final CharSequence description)
   {
      // Any failure from setContentDescription is ignored.
      try { tab.setContentDescription(description); } catch (final Throwable e) {}
   }
   
   
   private boolean isTabSelected()
   {
      final android.app.ActionBar actionBar=getActionBar();
      final android.app.ActionBar.Tab tab=getTab();
      
      // True only when both the action bar and the tab are bound and the tab is the same object as
      // the selected one.
      return ((actionBar!=null)&&(tab!=null)&&(tab==actionBar.getSelectedTab()));
   }
   
   
   /**
    * These synchronized getters pair with the synchronized block in bind, so the action bar and
    * tab are read as bind left them.
    */
   private final synchronized android.app.ActionBar      getActionBar     () { return actionBar;     }
   private final synchronized android.app.ActionBar.Tab  getTab           () { return tab;           }
   
   
   
   public final void setTabActive(final boolean x)
          {
             // Does nothing until onAttachedToWindow has found the parent view.
             if (parentView!=null)
             {
                // When active, the bottom padding equals the inset, so the content sits above the
                // background's transparent strip.
                setBackgroundDrawable((x) ? background : null); setPadding(padding,0,padding,(x) ? bottomInset : 0);
                
                setOnLongClickListener((x) ? this : null);
                setOnClickListener((x) ? this : null);
                setLongClickable(x); setClickable(x);
             }
          }
   
   
   private final void initPadding()
   {
      padding=getResources().getDimensionPixelSize(R.dimen.tab_size_increment);
      setPadding(padding,0,padding,0);
   }
   
   
   
   public final void bind(final android.app.ActionBar actionBar,final android.app.ActionBar.Tab tab)
   {
      final Page page;
      final BasePage state;
      
      synchronized (this)
      {
         this.actionBar=actionBar;
         this.tab=tab;
      }

      // Once a tab is bound, the title and icon are refreshed at once from its page's state.
      if ((page=getCurrentPage())!=null) { state=page.getState(); onValueChanged(state.getData(),state.getExtra()); }
   }
   
   
   /**
    * The menu appears only on the selected tab.
    */
   @Override protected final                  boolean        canShowMenu    () { return isTabSelected(); }
   @Override protected final                  int            getLayoutId    () { return R.layout.action_tab; }
   @Override public final                     Page           getCurrentPage () { final android.app.ActionBar.Tab tab=getTab(); return (tab!=null) ? (Page)tab.getTag() : null; }
   
   
   @Override
   protected final void onAttachedToWindow()
   {
      Drawable drawable,stateful;
      int stateIndex;
      
      super.onAttachedToWindow();
      
      // The setup runs once; later attaches skip it because parentView is already set.
      if (parentView==null)
      {
         try
         {
            parentView=(View)getParent();
            // The tab view's tag points back to this widget.
            parentView.setTag(this);
            parentView.setPadding(0,0,0,0);
            parentView.setOnDragListener(new ActionDragHandler());
            
            // Looks up the drawable for the selected state; an index of -1 means the background
            // has none.
            if (((stateful=parentView.getBackground())!=null)&&(stateful.isStateful())&&((stateIndex=StateListDrawableAccessor.getStateDrawableIndex(stateful,new int[] { android.R.attr.state_selected }))!=-1))
            {
               if ((drawable=StateListDrawableAccessor.getStateDrawable(stateful,stateIndex)) instanceof NinePatchDrawable)
               {
                  final NinePatchDrawable ninePatch=(NinePatchDrawable)drawable;
                  final int height=ninePatch.getIntrinsicHeight();
                  final Region region;
                  final Rect bounds;
                  
                  // Lays the nine-patch out at its intrinsic height so its transparent region can
                  // be measured. For example, a height of 48 with a region 44 high gives a
                  // bottomInset of 4.
                  ninePatch.setBounds(0,0,1,height);
                  if (((region=ninePatch.getTransparentRegion())!=null)&&((bounds=region.getBounds())!=null)) bottomInset=height-bounds.height();
               }
            }
            
            // Built even when no inset was found, in which case the inset stays 0.
            background=new InsetDrawable(getResources().getDrawable(R.drawable.action_button),0,0,0,bottomInset);
            setTabActive(isTabSelected());
         }
         catch (final Throwable e)
         {
         }
      }
   }
   
   
   @Override
   public final void onClick(final View sender)
   {
      super.onClick(sender);
      // Clears any description left behind, then selects the tab.
      if ((sender==this)&&(getTab()!=null)) { setDescription(tab,null); tab.select(); }
   }
   
   
   @Override
   public final boolean onLongClick(final View sender)
   {
      final boolean consumed;
      
      if ((sender==this)&&(getTab()!=null))
      {
         // The description is SEPARATOR only during the select call and is cleared right after it.
         setDescription(tab,SEPARATOR); tab.select(); setDescription(tab,null);
         consumed=true;
      }
      else
      {
         consumed=false;
      }
      
      return consumed;
   }
}
