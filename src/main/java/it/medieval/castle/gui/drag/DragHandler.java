/*
 * Base drag-and-drop listener that turns Android drag events into a highlight, feedback text and a
 * drop call for one view or one of its children. At drag start it takes only file-listing clips
 * and lets the subclass accept the view. On enter, or on every move when continuous, findTarget
 * picks a child index and createFeedback rates it; the child's background and padding are saved
 * and overlaid with a pulsing color keyed to the feedback flag. Exit, end and drop restore the
 * saved state through finishDrag. On drop the target is rated again and, if allowed, dropOn
 * receives the page whose UUID the clip carries.
 */
package it.medieval.castle.gui.drag;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;

import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.DragFeedback;
import it.medieval.castle.gui.DragPointer;
import it.medieval.castle.gui.ListingInfo;
import it.medieval.castle.gui.ambient.Page;

abstract class DragHandler implements View.OnDragListener {
	
	
	
	
	// Vars
	protected final boolean continuous; // whether location events also update the highlight
	//
	private boolean highlighted;
	/**
	 * Null means nothing is highlighted, -1 means the whole view, and any other value is a child
	 * index as given to findChildAt. The saved fields below hold that view's original background
	 * and padding until clearHighlight puts them back.
	 */
	private Integer highlightIndex;
	private Drawable savedBackground;
	private int savedLeft, savedTop;
	private int savedRight, savedBottom;
	/**
	 * Kept so the endless pulse can be cancelled when the highlight moves or ends.
	 */
	private ObjectAnimator highlightAnimator;
	
	//
	public DragHandler() { this(false); }
	public DragHandler(final boolean continuous) {
		this.continuous = continuous;
	}
	
	
	/*======================================================================================*/
	
	// ===================================== PRIVATE =======================================
	
	private final static View findChildAt(final View dragView, final int idx) {
		// -1, or a view with no children, means the view itself; other indexes are child
		// positions, and an index out of range gives null, which callers treat as no target.
		if ((idx == -1) || !(dragView instanceof ViewGroup))
			return dragView;
		//
		final ViewGroup parentView = (ViewGroup)dragView;
		return (idx >= 0) && (idx < parentView.getChildCount()) ?
				parentView.getChildAt(idx) :
				null;
	}
	
    /**
     * Forgets the saved highlight without touching any view; called at drag start and after
     * clearHighlight has restored the view.
     */
    private final void reset() {
    	highlightIndex = null;
    	savedBackground = null;
    	savedLeft = 0; savedTop = 0;
    	savedRight = 0; savedBottom = 0;
    }

	/**
	 * The feedback is reset only if a highlight was shown during this drag.
	 */
	private final void finishDrag(final View dragView) {
		//
		if (highlighted) {
			final DragFeedback dragFeedback = DragFeedback.fromAmbient(dragView.getContext());
			if (dragFeedback != null)
				dragFeedback.reset();
			//
			highlighted = false;
		}
		//
		final DragPointer pointer = DragPointer.fromAmbient(dragView.getContext());
		// The pointer and the highlight are cleared on every call, whether or not feedback was
		// shown.
		if (pointer != null)
			pointer.hide();
		clearHighlight(dragView);
	}

    private final void clearHighlight(final View dragView) {
    	// Restore original background
    	if (highlightIndex != null) {
    		// The animator is cancelled before the background is swapped back, so it stops
    		// changing the discarded overlay.
    		if (highlightAnimator != null) {
    			highlightAnimator.cancel();
    			highlightAnimator = null;
    		}
    		final View toView = findChildAt(dragView, highlightIndex.intValue());
    		if (toView != null) {
    			// Padding is restored too, because setting a background drawable can replace the
    			// view's padding with the drawable's own.
    			toView.setBackgroundDrawable(savedBackground);
    			toView.setPadding(savedLeft, savedTop, savedRight, savedBottom);
    		}
        	reset();
        }
    }
    
    
    /*======================================================================================*/

    // ===================================== OVERRIDE ======================================
    
    protected abstract DragFeedbackEntry createFeedback(final View viewUnder, final ListingInfo source);
    
	protected abstract boolean accepts(final View dragView);
	protected abstract Page getTarget(final View dragView);
	
	protected abstract boolean dropOn(
			final View toView,
			final A_Ambient ambient,
			final Page data, // Dropped data
			final Page target, // Destination
			final ListingInfo source);
	
	/**
	 * Default hooks: highlighting is always allowed, nothing extra happens at drag end, and the
	 * whole view (-1) is the target; an override of findTarget may return null for no target.
	 */
	protected boolean canHighlight(final View dragView, final DragEvent event) {
		return true;
	}
	protected void onDragEnded(final View dragView) {
		// Do nothing
	}
	protected Integer findTarget(final View dragView, final DragEvent event) {
		return -1;
	}
    
    
    /*======================================================================================*/
	
	@SuppressWarnings("deprecation")
    @Override
    public final boolean onDrag(final View dragView, final DragEvent event) {
    	final int action = event.getAction();
    	boolean result = false;
    	// At drag start the saved state is cleared. The view takes part only if the clip has
    	// exactly one MIME type and both the label and the type name a file listing; returning
    	// false here stops further events for this view.
    	if (action == DragEvent.ACTION_DRAG_STARTED) {
			// This is a new drag, reset
			reset();
			highlighted = false;
			//
			final ClipDescription desc = event.getClipDescription();
			if ((desc != null) && (desc.getMimeTypeCount() == 1) && "CASTLE-FileListing".equals(desc.getLabel()) &&
					"application/castle-filelisting".equals(desc.getMimeType(0)))
				result = accepts(dragView);
    	}
    	else if ((action == DragEvent.ACTION_DRAG_ENTERED) || (continuous && (action == DragEvent.ACTION_DRAG_LOCATION))) {
        	//
        	if (canHighlight(dragView, event)) {
        		final Integer newIdx = findTarget(dragView, event);
        		// Objects.equals compares the Integer values and handles null, so repeated
        		// location events over the same child keep the running highlight instead of
        		// restarting it.
        		if (!java.util.Objects.equals(highlightIndex, newIdx)) {
		    		clearHighlight(dragView);
		    		//
		    		if (newIdx != null) {
	    	    		final View toView = findChildAt(dragView, newIdx);
	    	    		if (toView != null) {
				    		// A null result means the child is not a target, so there is no
				    		// highlight and highlightIndex stays null.
				    		final DragFeedbackEntry dragFeedback = 
				    				createFeedback( 
				    						toView,
				    						(ListingInfo)event.getLocalState());
				    		// Should be processed ?
				    		if (dragFeedback != null) {
				    			//
				    			highlighted = true;
					    		highlightIndex = newIdx.intValue();
					    		// Calculate and apply the highlight color function of drag action
				                savedBackground = toView.getBackground();
				                savedLeft = toView.getPaddingLeft();
				                savedTop = toView.getPaddingTop();
				                savedRight = toView.getPaddingRight();
				                savedBottom = toView.getPaddingBottom();
				                final DragFeedback feedbackView = DragFeedback.fromAmbient(toView.getContext());
								dragFeedback.deliver(feedbackView);
								// The pointer rings the center of the target.
								final DragPointer pointer = DragPointer.fromAmbient(toView.getContext());
								// Example: a child 120 by 48 places the pointer at 60, 24.
								if (pointer != null)
									pointer.show(toView, toView.getWidth() >> 1, toView.getHeight() >> 1);
								//
                                final int highlightColor;
                                // One base color for each flag value: TRUE, FALSE, or null for a
                                // neutral tip.
                                if (dragFeedback.flag == Boolean.TRUE)
                                    highlightColor = 0xFF009A14;
                                else if (dragFeedback.flag == Boolean.FALSE)
                                    highlightColor = 0xFF9A0019;
                                else
                                    highlightColor = 0xFF00189A;
					            // The RGB part is kept and the alpha forced to 0x7F, so 0xFF009A14
					            // becomes 0x7F009A14, a half-transparent overlay.
					            final ColorDrawable colorDrawable = new ColorDrawable((highlightColor & 0x00FFFFFF) | 0x7F000000);
					            // Image buttons and views without a background get the overlay
					            // alone; any other view gets it layered over the saved background,
					            // so the original stays visible beneath.
					            toView.setBackgroundDrawable(
					            	savedBackground == null || toView instanceof ImageButton ?
										colorDrawable :
				            			new LayerDrawable(new Drawable[]{
				            					savedBackground,
									            colorDrawable
				            			})
                                );
					            // Pulse the highlight
					            final ObjectAnimator animator = ObjectAnimator.ofInt(
					                    colorDrawable, "alpha", 127, 255);
					            // The overlay alpha swings between 127 and 255 every 750 ms,
					            // reversing each time, until clearHighlight cancels it.
					            animator.setInterpolator(new AccelerateInterpolator());
					            animator.setRepeatCount(ValueAnimator.INFINITE);
					            animator.setRepeatMode(ValueAnimator.REVERSE);
					            animator.setDuration(750);
					            animator.start();
					            highlightAnimator = animator;
				    		}
	    	    		}
		    		}
        		}
        	}
        	else
        		finishDrag(dragView);
            // When canHighlight refuses, the else branch clears any highlight and the pointer.
            // Either way, enter events return true and location events return false.
            result = (action != DragEvent.ACTION_DRAG_LOCATION);
        }
        else if ((action == DragEvent.ACTION_DRAG_ENDED) || (action == DragEvent.ACTION_DRAG_EXITED)) {
        	// Stop dragging display, the highlight is always hidden
    		finishDrag(dragView);
    		// Call the end of drag function
        	onDragEnded(dragView);
    		// Processed
        	result = true;
        }
        //
        else if (action == DragEvent.ACTION_DROP) {
        	// The highlight is cleared first, and the target is rated again at the drop point,
        	// because with continuous off the highlight reflects only where the drag entered.
        	finishDrag(dragView);
        	boolean accepted = false;
        	Integer dropIdx = findTarget(dragView, event);
        	if (dropIdx != null) {
	            // Find the listing view at specified position
	            final View toView = findChildAt(dragView, dropIdx);
	            if (toView != null) {
		            final DragFeedbackEntry dragFeedback = 
		            		createFeedback(
		            				toView,
	            					(ListingInfo)event.getLocalState());
		            // Only a TRUE flag can lead to a drop; FALSE and neutral feedback make onDrag
		            // return false.
		            if ((dragFeedback != null) && (dragFeedback.flag == Boolean.TRUE)) {
						final Context context = dragView.getContext();
						if (context instanceof A_Ambient) {
							final A_Ambient ambient = (A_Ambient)context;
							final ClipData clipData = event.getClipData();
							// The clip must carry exactly one item whose text is a page UUID. That
							// page is looked up in the ambient, and a missing page or listing
							// makes the drop fail.
							if ((clipData != null) && (clipData.getItemCount() == 1)) {
								final ClipData.Item clipItem = clipData.getItemAt(0);
								if ((clipItem != null) && (clipItem.getText() != null)) {
									final String pageUuid = clipItem.getText().toString();
									final ListingInfo listingData = (ListingInfo)event.getLocalState();
									// Try to find the page that has to be dropped
									final Page dropped = ambient.getAmbient().findPage(pageUuid);
									// getTarget receives the listening view, not the child under
									// the drop.
									if ((listingData != null) && (dropped != null))
										accepted = dropOn(
												toView,
												ambient,
												dropped,
												getTarget(dragView),
												listingData);
								}
							}
						}
		            }
	            }
        	}
        	//
        	return accepted;
        }
    	//
    	return result;
	}


	/*======================================================================================*/
}
