/*
 * An action widget bound to at most one Page, held in an AtomicReference. setAction swaps the
 * page, detaches this widget from the previous page's state, attaches it to the new state, and
 * then pushes that state's lock status, title and icon into the inherited views. The button also
 * accepts drags and sizes itself from dimension resources.
 */
package it.medieval.castle.gui.widget;

import android.content.Context;
import android.util.AttributeSet;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.BasePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.drag.ActionDragHandler;
import it.medieval.castle.gui.worker.TaskFragmentType;

import java.util.concurrent.atomic.AtomicReference;

public final class ActionBtn extends ActionAbs
{
   /**
    * Holds the Page currently shown; setAction writes it and getCurrentPage reads it.
    */
   private final AtomicReference current;
   
   
   public ActionBtn(final Context context) { super(context); initButton(); current=new AtomicReference(); }
   public ActionBtn(final Context context,final AttributeSet attrs) { super(context,attrs); initButton(); current=new AtomicReference(); }
   public ActionBtn(final Context context,final AttributeSet attrs,final int defStyle) { super(context,attrs,defStyle); initButton(); current=new AtomicReference(); }
   
   
   private final void initButton()
   {
      final int margin,min;
      
      setOnDragListener(new ActionDragHandler());
      
      margin=getResources().getDimensionPixelSize(R.dimen.action_button_margin);
      min=getResources().getDimensionPixelSize(R.dimen.action_button_min_size);

      setBackgroundResource(R.drawable.action_button);
      
      // Leaves room for the side padding set below. For example, a minimum size of 48 and a margin
      // of 4 gives the content a minimum width of 48-8=40.
      content.setMinimumWidth(min-(margin<<1));
      setPadding(margin,0,margin,0);
      setMinimumWidth(min);
   }
   
   
   public final void setAction(final Page page)
                 {
                    // getAndSet swaps the page in one step, so each previous page is detached by
                    // exactly one caller.
                    final Page previous=(Page)current.getAndSet(page);
                    BasePage state;
                    boolean active;
                    
                    if (previous!=null) previous.getState().detachResult(this);
                    
                    if (page!=null)
                    {
                       state=page.getState();
                       
                       // The state is pushed into the views only when attachResult reports
                       // success.
                       if (state.attachResult(this))
                       {
                          active=state.isRunningNow();
                          // The view is locked while the task runs or when a reload is pending. It
                          // is marked active only when it is running with no worker fragment.
                          onStateChanged((active)||(state.shouldReload()),(active)&&(state.getWorker()==TaskFragmentType.TFT_NOFRAGMENT));
                          onValueChanged(state.getData(),state.getExtra());
                       }
                    }
                    else
                    {
                       // A null page clears both the title and the icon.
                       onValueChanged(null,null);
                    }
                 }
   
   
   @Override protected final int   getLayoutId   () { return R.layout.action_button;  }
   @Override public final Page    getCurrentPage() { return (Page)current.get();   }
}
