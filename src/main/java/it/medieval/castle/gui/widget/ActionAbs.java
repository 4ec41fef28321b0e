/*
 * Abstract RelativeLayout that shows a title, an icon, a content area, a container and a menu
 * button, all inflated from a layout that each subclass supplies. Page state arrives through the
 * PageHost callbacks. onValueChanged sets the title and icon, onStateChanged locks or unlocks the
 * view and shows or hides the container, and onVisibilityChanged decides whether the menu button
 * appears. Subclasses provide getLayoutId and getCurrentPage, and they may limit the menu through
 * canShowMenu.
 */
package it.medieval.castle.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.ambient.PageHost;
import it.medieval.castle.gui.dialog.UiUtils;
import it.medieval.castle.gui.dialog.ViewEnabler;

public abstract class ActionAbs extends RelativeLayout implements View.OnClickListener,PageHost
{
   protected LinearLayout content;
   TextView titleView;
   ImageView iconView;
   protected ViewGroup container;
   private ImageButton menuButton;

   /**
    * Remembers the last lockView passed to onStateChanged, so the full relayout only runs when
    * that value changes.
    */
   private boolean active;



   public ActionAbs(final Context context) { super(context); initViews(context); }
   public ActionAbs(final Context context,final AttributeSet attrs) { super(context,attrs); initViews(context); }
   public ActionAbs(final Context context,final AttributeSet attrs,final int defStyle) { super(context,attrs,defStyle); initViews(context); }


   /**
    * Runs from the superclass constructor, before subclass fields are assigned, so getLayoutId
    * must not depend on subclass instance state. The layout must define all five ids, since
    * menuButton is used right away.
    */
   private final void initViews(final Context context)
   {
      LayoutInflater.from(context).inflate(getLayoutId(),this);
      
      content=(LinearLayout)findViewById(R.id.action_content);
      titleView=(TextView)findViewById(R.id.action_title);
      iconView=(ImageView)findViewById(R.id.action_icon);
      container=(ViewGroup)findViewById(R.id.action_container);
      menuButton=(ImageButton)findViewById(R.id.action_menu);
      menuButton.setOnClickListener(this);
   }


   public final CharSequence getTitle() { return titleView.getText(); }
   
   
   /**
    * Bit 1 shows the title and bit 2 shows the icon. For example, 3 shows both, 2 shows only the
    * icon, and 0 hides both.
    */
   public final void setFlags(final int x)
   {
      titleView.setVisibility(((x&1)!=0) ? View.VISIBLE : View.GONE);
      iconView.setVisibility(((x&2)!=0) ? View.VISIBLE : View.GONE);
   }
   
   
   @Override
   public final void onValueChanged(final Object data,final Object extra)
   {
      // The views are only touched on the main thread; from any other thread the update is posted
      // to run there later.
      if (UiUtils.isMainThread())
      {
         UiUtils.setTextValue(titleView,data);
         UiUtils.setImageValue(iconView,extra);
      }
      else
      {
         post(new DeferredFieldSetter(this,data,extra));
      }
   }
   
   
   @Override
   public final void onVisibilityChanged(final boolean visible)
   {
      final Page page;
      
      if ((visible)&&(canShowMenu()))
      {
         // The menu stays enabled when there is no page or when the page's state is not done.
         page=getCurrentPage(); menuButton.setEnabled((page==null)||(!page.getState().isDone())); menuButton.setVisibility(View.VISIBLE);
      }
      else
      {
         menuButton.setVisibility(View.GONE);
      }
   }
   
   
   @Override
   public final synchronized void onStateChanged(final boolean lockView,final boolean isActive)
   {
      // When the lock state changes, the view is reconfigured; when it stays locked, only the menu
      // visibility is refreshed. Staying unlocked does nothing.
      if (active!=lockView)
      {
         setEnabled(!lockView); content.setEnabled(!lockView);
         ViewEnabler.setImageEnabled(iconView,!lockView);
         
         // When locking, the menu follows isActive and the container is shown; when unlocking, the
         // container is hidden and the menu is always hidden.
         if (lockView) { onVisibilityChanged(isActive); container.setVisibility(View.VISIBLE); }
         else { container.setVisibility(View.GONE); onVisibilityChanged(false); }
         
         active=lockView;
      }
      else
      if (lockView)
      {
         onVisibilityChanged(isActive);
      }
   }
   
   
   @Override
   public final synchronized boolean isActive() { return active; }
   
   
   protected             boolean   canShowMenu    () { return true; }
   
   
   
   protected abstract int        getLayoutId   ();


   @Override
   public void onClick(final View sender)
   {
      final Page page;
      
      // A menu click disables the button only while the current page has a task active.
      if ((sender==menuButton)&&((page=getCurrentPage())!=null)&&(page.getState().isAnyTaskActive())) sender.setEnabled(false);
   }
}
