package it.medieval.castle.gui.widget;

import android.animation.Animator;
import android.view.View;

/**
 * This class is a listener for the opening or closing animation of the {@link SplitView} second pane.<br />
 * <br />
 * Package private.
 */
final class SplitViewAnimatorListener implements Animator.AnimatorListener {

    /**
     * The view.
     */
    final SplitView view;

    // True if it's visible.
    private final boolean showing;

    /**
     * Constructor.
     * 
     * @param view
     *            the {@link SplitView}.
     * @param showing
     *            {@code true} if it's displaying the second pane, {@code false} otherwise.
     */
    public SplitViewAnimatorListener(final SplitView view, final boolean showing) {
        super();
        this.view = view;
        this.showing = showing;
    }

    /**
     * Notifies the cancellation of an animation.
     * 
     * @param animation
     *            the animation which was canceled.
     */
    @Override
    public final void onAnimationCancel(final Animator animation) {
    }

    /**
     * Notifies the end of an animation. This callback is not invoked for animations with repeat count set to INFINITE.
     * 
     * @param animation
     *            the animation which reached its end.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public final void onAnimationEnd(final Animator animation) {
        if (!this.showing) {
            view.secondPane.setVisibility(View.GONE);
            view.divider.setVisibility(View.GONE);
        }
        view.animating.set(Boolean.FALSE);
    }

    /**
     * Notifies the repetition of an animation.
     * 
     * @param animation
     *            the animation which was repeated.
     */
    @Override
    public final void onAnimationRepeat(final Animator animation) {
    }

    /**
     * Notifies the start of an animation.
     * 
     * @param animation
     *            the animation which started.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public final void onAnimationStart(final Animator animation) {
        if (this.showing) {
            view.setOneSize(0);
            view.secondPane.setVisibility(View.VISIBLE);
            view.divider.setVisibility(View.VISIBLE);
        }
    }
}
