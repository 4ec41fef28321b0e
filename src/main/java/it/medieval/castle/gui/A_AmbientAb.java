/*
 * Adds drag overlays to an action-bar ambient. onCreate resolves the system ids of the action bar
 * and its container. onPostCreate adds a DragPointer over the content frame and a DragFeedback at
 * the top right of the action bar container, ignoring any failure. getDragFeedback sizes that
 * overlay against the action bar's menu area on every call.
 */
package it.medieval.castle.gui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Iterator;
import java.util.TreeMap;

public abstract class A_AmbientAb extends A_Ambient
{
	private int           actionBarId, actionBarContainerId;
	private DragPointer    dragPointer;
	private DragFeedback  dragFeedback;
	private View        actionMenuView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    Resources sys    = Resources.getSystem();
	    
	    actionBarId          = sys.getIdentifier("action_bar","id","android");
	    actionBarContainerId = sys.getIdentifier("action_bar_container","id","android");
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);

        // create drag overlay...
		try
		{
            dragPointer  = new DragPointer(this); 
            dragPointer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT));
            ((FrameLayout)findViewById(android.R.id.content)).addView(dragPointer);
		}
		catch(Throwable e) { }
		
        // create drag overlay on top of action bar only...
		try
		{
            dragFeedback = new DragFeedback(this);
            dragFeedback.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.RIGHT | Gravity.TOP));
            ((FrameLayout)findViewById(actionBarContainerId)).addView(dragFeedback);
		}
		catch(Throwable e) { }
	}
	
	@Override
	public final   DragPointer getDragPointer () { return dragPointer; }
	
	@Override
	public final DragFeedback getDragFeedback() 
	{
	    DragFeedback res = null;
	    
	    // Any failure, such as no ActionMenuView being found or an overlay missing, makes this
	    // return null.
	    try
	    {
    	    if (actionMenuView == null)
    	    {
                // action bar children sorted by their left position...
                TreeMap<Integer,View> children = new TreeMap<Integer,View>();
                // Found once and cached: children are keyed by left edge, so children sharing a
                // left edge keep only the last one, and the chosen view is the one just left of
                // the first ActionMenuView, or that view itself when it comes first.
                ViewGroup                  bar = (ViewGroup)findViewById(actionBarId);
                
                for (int i = 0;i < bar.getChildCount();i++)
                {
                    View child = bar.getChildAt(i);

                    if (child != null) children.put(child.getLeft(),child);
                }

                Iterator<View> iterator = children.values().iterator();
                View           previous = null;

                while (iterator.hasNext())
                {
                    View current = iterator.next();

                    if ("ActionMenuView".equals(current.getClass().getSimpleName()))
                    {
                        this.actionMenuView = previous != null ? previous : current;
                        break;
                    }
                    previous = current;
                }
    	    }

            ViewGroup.LayoutParams params = dragFeedback.getLayoutParams();

            // Width is the space to the right of the chosen view: a parent 1080 wide with the view
            // at left 600 and 200 wide gives 280; height is the view's height less 3.
            params.width  = ((View)actionMenuView.getParent()).getWidth() - (actionMenuView.getLeft() + actionMenuView.getWidth());
            params.height = actionMenuView.getHeight() - 3;
            dragFeedback.setLayoutParams(params);
            res = dragFeedback;
	    }
	    catch(Throwable e) { }
	    return res;
	}
}
