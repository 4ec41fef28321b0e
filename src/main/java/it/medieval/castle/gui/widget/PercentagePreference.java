/*
 * Keeps a percentage preference as a float, shown as a slider from 0 to 100 between minus and plus
 * buttons. onSetInitialValue loads the persisted or default value, onCreateView builds the row,
 * onBindView puts the stored value on the slider, and each slider change that moves the rounded
 * value is offered to the change listener and, if accepted, stored and persisted.
 */
package it.medieval.castle.gui.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Preference holding a percentage (a float from 0 to 100, stored as a float), set with a slider
 * and with - and + buttons beside it; each change goes through the change listener as a Float.
 */
public final class PercentagePreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	SeekBar progressBar;
	/**
	 * Used when no default is given in the attributes and nothing is persisted.
	 */
	private float percentage = 45.0f;

	public PercentagePreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public final Float getPercentage() {
		return Float.valueOf(percentage);
	}

	@Override
	protected final Object onGetDefaultValue(final android.content.res.TypedArray a, final int index) {
		// The attribute is read as a float, falling back to the current percentage.
		return Float.valueOf(a.getFloat(index, percentage));
	}

	@Override
	protected final void onSetInitialValue(final boolean restore, final Object defaultValue) {
		// On restore the persisted value wins, falling back to the current one; otherwise the
		// default from onGetDefaultValue is taken.
		percentage = restore ? getPersistedFloat(percentage) : ((Float) defaultValue).floatValue();
	}

	@Override
	protected final View onCreateView(final ViewGroup parent) {
		final LinearLayout box = new LinearLayout(getContext());
		// The standard title view is built by Preference and placed above the slider row.
		final View title = super.onCreateView(box);
		final Button minus = new Button(getContext()), plus = new Button(getContext());
		box.setOrientation(LinearLayout.VERTICAL);
		box.addView(title);
		final LinearLayout row = new LinearLayout(getContext());
		progressBar = new SeekBar(getContext());
		// The slider works in whole steps, so a stored 45.6 shows as 46.
		progressBar.setMax(100);
		minus.setText("-");
		plus.setText("+");
		minus.setOnClickListener(new DecrementClickListener(this));
		plus.setOnClickListener(new IncrementClickListener(this));
		row.addView(minus);
		row.addView(progressBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		row.addView(plus);
		box.addView(row);
		return box;
	}

	@Override
	protected final void onBindView(final View view) {
		super.onBindView(view);
		// The listener is detached while the stored value is put on the slider, so this update is
		// not reported as a user change.
		progressBar.setOnSeekBarChangeListener(null);
		progressBar.setProgress(Math.round(percentage));
		progressBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		final Float value = Float.valueOf(progress);
		// Only a change of the whole value reaches the listener: at a stored 45.6, moving to 46 is
		// ignored; a refused value leaves the percentage unchanged.
		if ((progress != Math.round(percentage)) && callChangeListener(value)) {
			percentage = progress;
			persistFloat(percentage);
		}
	}

	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar) {
	}
}
