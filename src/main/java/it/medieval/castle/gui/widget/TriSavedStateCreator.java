package it.medieval.castle.gui.widget;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class is the creator for {@link TristateCheckBox.TriSavedState} objects.<br />
 * <br />
 * Package private.
 */
final class TriSavedStateCreator implements Parcelable.Creator {

    /**
     * Creates a state from a {@link Parcel}.
     * 
     * @param in
     *            the parcel.
     * @return the state.
     */
    @Override
    public final Object createFromParcel(final Parcel in) {
        return new TristateCheckBox.TriSavedState(in, (byte) 0);
    }

    /**
     * Creates an array of states.
     * 
     * @param size
     *            the size of the array.
     * @return the array of {@code null}s.
     */
    @Override
    public final Object[] newArray(final int size) {
        return new TristateCheckBox.TriSavedState[size];
    }
}
