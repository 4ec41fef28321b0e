/*
 * Shows a running task's progress: counters, found and processed values, the current path and a
 * progress bar, with stop and cancel buttons. setData fills the views from each data update.
 * onResult posts this fragment to the UI thread when a result mentions "stop_button" or
 * "cancel_button". run then reads those flags from the task's WorkerRegistry entry to mark the
 * task stopped and to enable or disable the two buttons. Button clicks reset the registry flags
 * when either is set.
 */
package it.medieval.castle.gui.worker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.util.UUID;

public final class ProgressFragment extends BaseFragment implements Runnable {

    private ProgressBar progressBar;
    private TextView processedView;
    private TextView foundView;
    private TextView counterView;
    private TextView filePathView;
    /**
     * Set once run sees a stop flag; after that, each setData call writes the stopped status to
     * the path view before the data fields are applied.
     */
    private boolean stopRequested;

    public static final ProgressFragment newInstance(final UUID taskUuid, 
                                                      final Page page,
                                                      final TypedPreferences info) {
        
        final ProgressFragment fragment = new ProgressFragment();
        final Bundle args = createArguments(taskUuid, page, info);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final Float inflateContent(final LayoutInflater inflater,
                                      final ViewGroup tree,
                                      final ViewGroup view,
                                      final Bundle state) {

        final View content = inflater.inflate(R.layout.content_progress, view, true);

        processedView = (TextView) content.findViewById(R.id.processedText);
        foundView = (TextView) content.findViewById(R.id.foundText);
        counterView = (TextView) content.findViewById(R.id.progressCount);
        filePathView = (TextView) content.findViewById(R.id.path);
        progressBar = (ProgressBar) content.findViewById(R.id.progressBar);

        // Fixed content width
        return Float.valueOf(getResources().getDimension(R.dimen.ambient_large_size));
    }

    @Override
    public final void onResult(final TypedPreferences results) {

        // Only results naming the stop or cancel flag schedule run.
        if ((results.containsKey("stop_button") != false) || 
            (results.containsKey("cancel_button") != false)) {

            getActivity().runOnUiThread(this);
        }
    }

    @Override
    protected final void setData(final TypedPreferences data, 
                                 final boolean canceled) {

        super.setData(data, canceled);

        if (stopRequested != false) {

            filePathView.setText(getResources().getString(R.string.status_stopped));
        }

        if (data != null) {
            // The bar becomes determinate only when both counters are present: 3 and 10 give a bar
            // at 3 of 10 and the text "3 / 10". Without them the bar and counter keep their
            // previous state.
            if (data.containsKey("counter_cur") != false && data.containsKey("counter_tot") != false) {

                final int current = data.getInt("counter_cur");
                final int total = data.getInt("counter_tot");

                progressBar.setIndeterminate(false);
                progressBar.setMax(total);
                progressBar.setProgress(current);

                counterView.setText((new StringBuilder(Integer.toString(current))).append(" / ").append(Integer.toString(total)).toString());
            }

            // Missing keys clear their view, so values from an earlier update do not linger.
            if (data.containsKey("file_path") != false) {
                filePathView.setText(data.getString("file_path"));
            } else {
                filePathView.setText("");
            }

            if (data.containsKey("found") != false) {
                foundView.setText(data.get("found").toString());
            } else {
                foundView.setText("");
            }

            if (data.containsKey("processed") != false) {
                processedView.setText(data.get("processed").toString());
            } else {
                processedView.setText("");
            }
        }
    }

    @Override
    protected final void onButtonClick(final DialogButton button) {
        final WorkerRegistry entry = WorkerRegistry.find(getTaskId());

        // Both flags are reset to false when either is set, before the button's own action runs.
        if (entry != null && (entry.values.getBooleanOrDefault("stop_button", false) ||
                              entry.values.getBooleanOrDefault("cancel_button", false))) {

            // Reset the stop and cancel flags
            entry.values.put("cancel_button", false);
            entry.values.put("stop_button", false);
        }

        if (button == DialogButton.BTN_NEUTRAL) {
            // Neutral is the stop button, and it sends the "[STOP_HERE]" page action.
            checkPageAction("[STOP_HERE]");
        } else if (button == DialogButton.BTN_NEGATIVE) {
            // Negative is cancel; when validate returns false the buttons are disabled.
            if (!validate()) {
                disableButtons();
            }
        }
    }

    @Override
    public final void onActivityCreated(final Bundle state) {
        super.onActivityCreated(state);
        restoreTaskResult();
        showProgress(R.drawable.ic_run);
        setMessageRes(R.string.message_please_wait);
        setButtonText(DialogButton.BTN_NEUTRAL, R.string.button_stop);
        setButtonText(DialogButton.BTN_NEGATIVE, R.string.button_cancel);
    }

    @Override
    public final void run() {

        // Runs on the UI thread, posted by onResult.
        final WorkerRegistry entry = WorkerRegistry.find(getTaskId());

        if (entry != null) {

            if (entry.values.containsKey("stop_button")) {

                stopRequested = true;
                // setData(null, false) applies only the stopped status, because the data branch is
                // skipped for null.
                setData(null, false);
                // The flag's value becomes the button's enabled state, so a false stop flag
                // disables the stop button.
                setButtonEnabled(DialogButton.BTN_NEUTRAL, entry.values.getBoolean("stop_button").booleanValue());
            }

            if (entry.values.containsKey("cancel_button")) {
                setButtonEnabled(DialogButton.BTN_NEGATIVE, entry.values.getBoolean("cancel_button").booleanValue());
            }
        }
    }
}
