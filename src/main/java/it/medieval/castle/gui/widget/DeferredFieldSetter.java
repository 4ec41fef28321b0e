package it.medieval.castle.gui.widget;

import it.medieval.castle.gui.dialog.UiUtils;

/**
 * This class sets two values on the targets of an {@link ActionAbs} when it's run.<br />
 * <br />
 * Package private.
 */
final class DeferredFieldSetter implements Runnable {

    /**
     * The owner instance.
     */
    final ActionAbs owner;

    // First value.
    private final Object first;

    // Second value.
    private final Object second;

    /**
     * Constructor.
     * 
     * @param owner
     *            the owner instance.
     * @param first
     *            the first value.
     * @param second
     *            the second value.
     */
    DeferredFieldSetter(final ActionAbs owner, final Object first, final Object second) {
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    /**
     * Runs the task.
     */
    @Override
    @SuppressWarnings("synthetic-access")
    public final void run() {
        UiUtils.setTextValue(owner.titleView, this.first);
        UiUtils.setImageValue(owner.iconView, this.second);
    }
}
