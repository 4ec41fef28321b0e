package it.medieval.castle.gui.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Check box with a third, partial state. Once enableTristate was called, a click goes from unchecked
 * (state FALSE) to partial (null), then checked (TRUE), then unchecked again; setState(checked, partial) shows a
 * partial mark without the cycle (a "select all" box over a partial selection).
 */
public final class TristateCheckBox extends CheckBox {

	private boolean tristate, partial;
	private OnCheckedChangeListener listener;

	public TristateCheckBox(final Context context) { super(context); }
	public TristateCheckBox(final Context context, final AttributeSet attrs) { super(context, attrs); }

	public final void enableTristate() {
		tristate = true;
	}

	public final boolean isTristate() {
		return tristate;
	}

	public final boolean isIndeterminate() {
		return partial;
	}

	/** TRUE checked, FALSE unchecked, null partial. */
	public final Boolean getState() {
		return partial ? null : Boolean.valueOf(isChecked());
	}

	public final void setState(final Boolean state) {
		setState(state == Boolean.TRUE, state == null);
	}

	public final void setState(final boolean checked, final boolean partial) {
		this.partial = partial;
		setChecked(checked);
		// The partial state shows the box faded.
		if (getButtonDrawable() != null)
			getButtonDrawable().setAlpha(partial ? 96 : 255);
	}

	@Override
	public final void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
		this.listener = listener;
		super.setOnCheckedChangeListener(listener);
	}

	@Override
	public final void toggle() {
		final boolean before = isChecked();
		if (partial)
			setState(true, false);
		else if (tristate && !isChecked())
			setState(false, true);
		else
			setState(!isChecked(), false);
		// Entering or leaving the partial state keeps the check mark, so the listener is told here.
		if ((before == isChecked()) && (listener != null))
			listener.onCheckedChanged(this, isChecked());
	}

	@Override
	public final Parcelable onSaveInstanceState() {
		final TriSavedState state = new TriSavedState(super.onSaveInstanceState());
		state.tristate = tristate;
		state.partial = partial;
		return state;
	}

	@Override
	public final void onRestoreInstanceState(final Parcelable state) {
		if (state instanceof TriSavedState) {
			super.onRestoreInstanceState(((TriSavedState) state).getSuperState());
			tristate = ((TriSavedState) state).tristate;
			setState(isChecked(), ((TriSavedState) state).partial);
		} else
			super.onRestoreInstanceState(state);
	}

	/** Saved state: the check box's own plus the tristate and partial flags. */
	static final class TriSavedState extends BaseSavedState {

		public static final Parcelable.Creator CREATOR = new TriSavedStateCreator();

		boolean tristate, partial;

		TriSavedState(final Parcelable superState) {
			super(superState);
		}

		TriSavedState(final Parcel in, final byte unused) {
			super(in);
			tristate = in.readInt() != 0;
			partial = in.readInt() != 0;
		}

		@Override
		public final void writeToParcel(final Parcel out, final int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(tristate ? 1 : 0);
			out.writeInt(partial ? 1 : 0);
		}
	}
}
