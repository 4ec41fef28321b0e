/*
 * Lets the user pick a size limit on a logarithmic seek bar and passes it to the target
 * SearchDialog through applyResult when OK is pressed. onCreateDialog reads and clamps the current
 * size and the bounds from the arguments, converts the size to a bar position, and wires up the
 * bar, the plus/minus zoom buttons and the dialog buttons. Each bar change recomputes currentSize
 * and refreshes the label, the zoom buttons and the OK state. A size of -1 means no limit and sits
 * at position 0.
 */
package it.medieval.castle.gui.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomButton;

import it.medieval.castle.R;
import it.medieval.castle.gui.SafeDialogFragment;
import it.medieval.castle.gui.dialog.UiUtils;
import it.medieval.castle.gui.dialog.ViewEnabler;

public abstract class
AbstractSizeDialog
    extends SafeDialogFragment
    implements DialogInterface.OnClickListener,
               View.OnClickListener,
               SeekBar.OnSeekBarChangeListener {

    /**
     * onCreateDialog clamps all three to -1..maxInt. -1 means no limit for currentSize and no
     * bound for minSize and maxSize.
     */
    private long                currentSize,
                                minSize, maxSize;
    private Button              positiveButton, resetButton;
    /**
     * Package-private so that IncrementListener and DecrementListener can step it.
     */
    SeekBar                     seekBar;
    private TextView            sizeLabel;
    private ZoomButton          plusButton, minusButton;
    private AlertDialog         dialog;
    private View                contentView;

    /******************************************************************************/
    /********************************* ABSTRACTIONS *******************************/
    /******************************************************************************/

    protected abstract int  getTitleResId();
    protected abstract void applyResult(SearchDialog target, long value);

    /******************************************************************************/
    /*********************************** STATICS **********************************/
    /******************************************************************************/

    private static final long   maxInt      = 1l << 32;

    // logarithmic mapping of a size onto the 0..3000 seek bar range
    private static final long
    sizeToProgress(final long size) {
        // Inverse of the mapping in onProgressChanged: progress = 3000 × (1 + ln(size / 2^32) /
        // 12). 2^32 maps to 3000, and each factor of e below that lowers the position by 250. So
        // e^-6 × 2^32, about 10.6 million, maps to 1500.
        return size == -1 ? 0 : size >= maxInt ? 3000 : Math.round((1+Math.log(size / ((double) maxInt))/12) * 3000);
    }

    /******************************************************************************/
    /************************************ SUPPORT *********************************/
    /******************************************************************************/

    private final void
    updateZoomButtons(final int progress, final SeekBar bar) {
        // Plus is disabled at the bar's maximum and minus at 0, so neither can step past the ends.
        plusButton.setEnabled(progress < bar.getMax());
        minusButton.setEnabled(progress > 0);
        ViewEnabler.refreshImageTint(minusButton);
        ViewEnabler.refreshImageTint(plusButton);
    }

    private final void
    updateSizeLabel() {

        // -1 shows the no-limit text instead of a formatted size.
        if (currentSize >= 0)
            sizeLabel.setText(UiUtils.formatSize(currentSize));
        else
            sizeLabel.setText(R.string.no_limit);
    }

    private final synchronized void
    updateOkButton() {
        if (positiveButton != null) {
            // No limit is always accepted. Otherwise the size must lie inside each bound that is
            // not negative; with minSize 1,000,000, a size of 500,000 disables OK.
            positiveButton.setEnabled(currentSize == -1 || ((minSize < 0 || currentSize >= minSize) &&
                                                            (maxSize < 0 || currentSize <= maxSize) ) );
        }
    }

    /******************************************************************************/
    /************************************ LISTENERS *******************************/
    /******************************************************************************/

    @Override
    public final void
    onClick(final DialogInterface dialog, final int which) {

        final Fragment              fragment;

        // Only OK delivers a result. Cancel has no listener, and the reset button is handled in
        // onClick(View).
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment = getTargetFragment();
            if (fragment instanceof SearchDialog)
                applyResult((SearchDialog)fragment, currentSize);
        }
    }

    @Override
    public final void
    onClick(final View view) {
        // setProgress reports no change when the bar is already at 0, so onProgressChanged is
        // called directly. This resets the size, label and buttons in every case.
        if (view == resetButton) {
            seekBar.setProgress(0);
            onProgressChanged(seekBar, 0, false);
        }
    }

    @Override
    public final void
    onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateZoomButtons(progress, seekBar);
        // Position 0 is no limit and 3000 is exactly maxInt. In between, size = 2^32 × e^(12 ×
        // (p/3000 − 1)), so position 1 is about 26,000 and each step multiplies the size by about
        // 1.004. fromUser is ignored, so programmatic changes update the state too.
        currentSize = progress <= 0 ?  -1l : progress >= 3000 ? maxInt : Math.round(Math.exp((progress/(double)3000 -1)*12) * maxInt);
        updateSizeLabel();
        updateOkButton();
    }

    @Override
    public final void
    onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void
    onStopTrackingTouch(SeekBar seekBar) {
    }

    /******************************************************************************/

    @Override
    public final Dialog
    onCreateDialog(Bundle bundle) {

        final AlertDialog.Builder           builder;
        final Context                       context  = getActivity();
        final LayoutInflater                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // The arguments, not the saved state, supply the initial values here.
        if ((bundle = getArguments()) != null) {
            currentSize = bundle.getLong("cur_size");
            minSize     = bundle.getLong("min_size");
            maxSize     = bundle.getLong("max_size");
            // Clamping keeps each value at -1 or no higher than maxInt, the range where
            // sizeToProgress stays within 0..3000.
            if (minSize    < 0     ) minSize = -1;
            if (minSize    > maxInt) minSize = maxInt;
            if (maxSize    < 0     ) maxSize = -1;
            if (maxSize    > maxInt) maxSize = maxInt;
            if (currentSize < 0    ) currentSize  = -1;
            if (currentSize > maxInt) currentSize = maxInt;
        }

        contentView = inflater.inflate(R.layout.dialog_search_size, null);

        seekBar     = (SeekBar)     contentView.findViewById(R.id.search_size_seekbar);
        sizeLabel   = (TextView)    contentView.findViewById(R.id.search_size_label);
        plusButton  = (ZoomButton)  contentView.findViewById(R.id.search_size_plus);
        minusButton = (ZoomButton)  contentView.findViewById(R.id.search_size_minus);

        seekBar.setMax(3000);
        seekBar.setProgress((int) sizeToProgress(currentSize));
        // The secondary progress marks the lower bound if there is one, otherwise the upper one.
        if (minSize >= 0)
            seekBar.setSecondaryProgress((int) sizeToProgress(minSize));
        else
            if (maxSize >= 0)
                seekBar.setSecondaryProgress((int) sizeToProgress(maxSize));

        // The listener is attached after the initial position is set, so the label and zoom
        // buttons are initialised explicitly just below.
        seekBar.setOnSeekBarChangeListener(this);

        updateSizeLabel();
        updateZoomButtons(seekBar.getProgress(), seekBar);

        // A held zoom button repeats its click every 50 ms, stepping the bar one position each
        // time.
        plusButton.setZoomSpeed(50);
        minusButton.setZoomSpeed(50);
        plusButton.setOnClickListener(new IncrementListener(this));
        minusButton.setOnClickListener(new DecrementListener(this));

        builder = new AlertDialog.Builder(context, getTheme());

        builder.setNegativeButton(R.string.cancel, null);
        // Reset gets no dialog listener here. onResume sets a View listener on that button
        // instead, which replaces the default handler, so pressing it keeps the dialog open.
        builder.setNeutralButton(R.string.reset, null);
        builder.setPositiveButton(R.string.ok, this);
        builder.setIcon(R.drawable.ic_dialog_save);
        builder.setTitle(getTitleResId());
        builder.setView(contentView);
        return (dialog = builder.create());
    }

    /******************************************************************************/

    @Override
    public final void
    onResume() {
        // The button views exist only once the dialog is shown, which happens before onResume. The
        // lookup is repeated until both are found.
        if (positiveButton == null || resetButton == null) {
            positiveButton = (Button) dialog.findViewById(android.R.id.button1);
            if ((resetButton = (Button) dialog.findViewById(android.R.id.button3)) != null)
                resetButton.setOnClickListener(this);
        }
        super.onResume();
    }

    /******************************************************************************/
}
