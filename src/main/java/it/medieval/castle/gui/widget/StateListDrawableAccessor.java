package it.medieval.castle.gui.widget;

import android.graphics.drawable.Drawable;

import java.lang.reflect.Method;

/**
 * This class contains methods to access undocumented methods from {@link android.graphics.drawable.StateListDrawable}.
 */
final class StateListDrawableAccessor {

    // The list of empty method parameter types.
    private static final Class[] noArgTypes = new Class[0];

    // The list of int array method parameter types.
    private static final Class[] intArrayParamTypes = new Class[] { int[].class };

    // The list of int method parameter types.
    private static final Class[] intParamTypes = new Class[] { int.class };

    // The list of index method parameter types (an int).
    private static final Class[] indexParamTypes = new Class[] { int.class };

    // The getStateCount() method.
    private static final Method getStateCountMethod;

    // The getStateDrawableIndex() method.
    private static final Method getStateDrawableIndexMethod;

    // The getStateDrawable() method.
    private static final Method getStateDrawableMethod;

    // The getStateSet() method.
    private static final Method getStateSetMethod;

    /**
     * Initialize.
     */
    static {

        // Access to the hidden methods; all of them are null if any lookup fails.
        Method stateCount = null, dwIndex = null, dw = null, stateSet = null;
        try {
            final Class cls = Class.forName("android.graphics.drawable.StateListDrawable");
            stateCount = cls.getDeclaredMethod("getStateCount", noArgTypes);
            dwIndex = cls.getDeclaredMethod("getStateDrawableIndex", intArrayParamTypes);
            dw = cls.getDeclaredMethod("getStateDrawable", intParamTypes);
            stateSet = cls.getDeclaredMethod("getStateSet", indexParamTypes);
            stateCount.setAccessible(true);
            dwIndex.setAccessible(true);
            dw.setAccessible(true);
            stateSet.setAccessible(true);
        }
        catch (final Throwable th) {
            stateCount = null;
            dwIndex = null;
            dw = null;
            stateSet = null;
        }
        getStateCountMethod = stateCount;
        getStateDrawableIndexMethod = dwIndex;
        getStateDrawableMethod = dw;
        getStateSetMethod = stateSet;
    }

    /**
     * Returns the index of the drawable that matches the state.<br />
     * <br />
     * The {@link android.graphics.drawable.StateListDrawable#getStateDrawableIndex(int[])} method is hidden in {@link android.graphics.drawable.StateListDrawable}.
     * 
     * @param peer
     *            the StateListDrawable.
     * @param stateSet
     *            the state.
     * @return the index of the matching drawable. 0 in case of errors.
     */
    public static final int getStateDrawableIndex(final Object peer, final int[] stateSet) {
        try {
            return ((Integer) getStateDrawableIndexMethod.invoke(peer, new Object[] { stateSet })).intValue();
        }
        catch (final Throwable th) {
            return 0;
        }
    }

    /**
     * Returns the {@link android.graphics.drawable.Drawable} for the specified index.<br />
     * <br />
     * The {@link android.graphics.drawable.StateListDrawable#getStateDrawable(int)} method is hidden in {@link android.graphics.drawable.StateListDrawable}.
     * 
     * @param peer
     *            the StateListDrawable.
     * @param index
     *            the index of the drawable to return.
     * @return the drawable at the specified index or {@code null} if it cannot be be retrieved.
     */
    public static final Drawable getStateDrawable(final Object peer, final int index) {
        try {
            return (Drawable) getStateDrawableMethod.invoke(peer, index);
        }
        catch (final Throwable th) {
            return null;
        }
    }
}
