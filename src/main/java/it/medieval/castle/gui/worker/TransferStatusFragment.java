/*
 * Serves as the base progress dialog for transfers. On each update, setData takes the worker's
 * preferences and refreshes the file name, the state text, the byte and item progress bars, the
 * rate and time fields and an "n/total" counter. Subclasses supply the state text through
 * stateTextRes. The toggle in the extra view group writes "fullstat" back to the worker, and
 * onResult shows or hides the detail groups from that same flag. The cached fileSource, stateValue
 * and counterValue keep unchanged values from being set again.
 */
package it.medieval.castle.gui.worker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.PageSnapshot;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.dialog.UiUtils;

// ==========================================================================
// Progress dialog fragment class for transfer status                        
// ==========================================================================

public abstract class TransferStatusFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener
{
    // ======================================================================
    // PRIVATE MEMBERS
    // ======================================================================

    private ProgressBar        progressBar;
    private ProgressBar        counterBar;
    private TextView           stateView;
    private TextView           fileNameView;
    private TextView           counterView;
    private TextView           sizeView, rateView, rateTotalView;
    private TextView           bytesView, bytesTotalView;
    private View               basicView, detailsView;
    private ToggleButton       fullStatToggle;

    private String             fileSource;
    /**
     * -1 means nothing has been shown yet.
     */
    private int                stateValue                  = -1;
    /**
     * Once counterValue leaves -1, a payload without data_stat keeps the last counter text.
     */
    private int                counterValue                = -1;

    // ======================================================================
    // PRIVATE METHODS
    // ======================================================================

    private static final boolean isFullStat(TypedPreferences parms)
    {
        // A missing key counts as full statistics.
        return parms.getBooleanOrDefault("fullstat", true);
    }


    /**
     * Maps a state value to the string resource id that setData shows.
     */
    protected abstract int stateTextRes(int state);

    // ======================================================================
    // UI DIALOG                                                             
    // ======================================================================

    @Override public final Float inflateContent(LayoutInflater inflater, ViewGroup extra, ViewGroup parent, Bundle b)
    {
        // Taken from the extra view group, not from the transfer layout.
        fullStatToggle = (ToggleButton)extra.findViewById(R.id.dialog_toggle);

        View content = inflater.inflate(R.layout.i_page_transfer, parent, true);

        fileNameView   = (TextView)content.findViewById(R.id.pgd_filename);
        progressBar    = (ProgressBar)content.findViewById(R.id.pgd_progress);
        counterBar     = (ProgressBar)content.findViewById(R.id.pgd_progress2);
        stateView      = (TextView)content.findViewById(R.id.pgd_state);
        counterView    = (TextView)content.findViewById(R.id.pgd_total);
        sizeView       = (TextView)content.findViewById(R.id.pgd_size);
        rateView       = (TextView)content.findViewById(R.id.pgd_speed);
        rateTotalView  = (TextView)content.findViewById(R.id.pgd_speed2);
        bytesView      = (TextView)content.findViewById(R.id.pgd_size2);
        bytesTotalView = (TextView)content.findViewById(R.id.pgd_size3);

        basicView      = content.findViewById(R.id.pgd_state_grp);
        detailsView    = content.findViewById(R.id.pgd_info_grp);

        return getResources().getDimension(R.dimen.dialog_width_medium);
    }


    @Override public final void onResult(TypedPreferences parms)
    {
        setAnimateLayout(true);

        final boolean full = isFullStat(parms);

        // Both groups follow the same flag: full shows both, anything else hides both.
        basicView.setVisibility(full ? View.VISIBLE : View.GONE);
        detailsView.setVisibility(!full ? View.GONE : View.VISIBLE);

        // If the listener is attached, setChecked reaches onCheckedChanged, which finds the value
        // already stored and writes nothing.
        fullStatToggle.setChecked(full);
    }


    @Override protected final void setData(TypedPreferences parms, boolean force)
    {
        super.setData(parms, force);

        // A counter_tot above 1 shows the item bar even before any data_stat arrives.
        final int total = parms.getIntOrDefault("counter_tot");

        if (total > 1)
        {
            counterBar.setVisibility(View.VISIBLE);
        }

        // Do not update the same filename over and over: references are compared on purpose.

        if (parms.containsKey("file_source") == true)
        {
            final String name = parms.getString("file_source");

            if (name != fileSource)
            {
                fileSource = name; fileNameView.setText(name);
            }
        }

        if (parms.containsKey("state") == true)
        {
            final int state = parms.getInt("state");

            // setText is skipped while the state is unchanged.
            if (state != stateValue)
            {
                stateValue = state; stateView.setText(stateTextRes(state));
            }
        }

        // Update data stats
        if (parms.containsKey("data_stat") == true)
        {
            final PageSnapshot info  = (PageSnapshot)parms.get("data_stat");
            // Text fields are refreshed only while this group is visible, so hidden details are
            // not formatted.
            final boolean      extra = basicView.getVisibility() == View.VISIBLE;

            if (extra == true)
            {
                // Zero or negative values blank the field instead of showing 0.
                bytesView.setText(info.posX > 0 ? UiUtils.formatSeconds(info.posX) : "");
                bytesTotalView.setText(info.posY > 0 ? UiUtils.formatSeconds(info.posY) : "");
                rateView.setText(info.scaleX > 0 ? UiUtils.formatRate(info.scaleX) : "");
                rateTotalView.setText(info.scaleY > 0 ? UiUtils.formatRate(info.scaleY) : "");
            }

            // startOffset serves as the total byte count and endOffset as the bytes done; a
            // non-positive total switches the bar to indeterminate below.
            if (info.startOffset > 0L)
            {
                if (progressBar.isIndeterminate() == true)
                {
                    progressBar.setIndeterminate(false);
                }

                // Both values are divided by 16, so byte counts up to 2^35 - 1 still fit in an
                // int; for example a total of 1,048,576 with 524,288 done gives max 65,536 and
                // progress 32,768.
                progressBar.setMax((int)(info.startOffset >>> 4));
                progressBar.setProgress((int)(info.endOffset >>> 4));

                if (extra == true)
                {
                    if (info.endOffset > 0L)
                    {
                        // Shows done / total once some bytes are done, otherwise the total alone.
                        sizeView.setText(UiUtils.formatHumanSize(info.endOffset) + " / " + UiUtils.formatHumanSize(info.startOffset));
                    }
                    else
                    {
                        sizeView.setText(UiUtils.formatHumanSize(info.startOffset));
                    }
                }
            }
            else
            {
                if (progressBar.isIndeterminate() == false)
                {
                    // Progress and max are zeroed before the bar goes indeterminate, so a later
                    // switch back starts from an empty scale.
                    progressBar.setProgress(0); progressBar.setMax(0); progressBar.setIndeterminate(true);
                }

                if (extra == true)
                {
                    if (info.endOffset > 0L)
                    {
                        sizeView.setText(UiUtils.formatHumanSize(info.endOffset));
                    }
                    else
                    {
                        sizeView.setText("");
                    }
                }
            }

            // The item bar is used only for more than one item; a positive startTime replaces the
            // item count as its scale and is divided by 16 like the byte bar.
            if (info.itemCount > 1)
            {
                if (counterBar.isIndeterminate() == true)
                {
                    counterBar.setIndeterminate(false);
                }

                counterBar.setVisibility(View.VISIBLE);

                if (info.startTime > 0L)
                {
                    counterBar.setMax((int)(info.startTime >>> 4));
                    counterBar.setProgress((int)(info.endTime >>> 4));
                }
                else
                {
                    counterBar.setMax(info.itemCount); counterBar.setProgress(info.rowCount);
                }
            }
            else if (info == PageSnapshot.DEFAULT)
            {
                // Only the shared DEFAULT instance, compared by reference, resets the item bar to
                // indeterminate; other single-item snapshots leave it as it was.
                counterBar.setProgress(0); counterBar.setMax(0); counterBar.setIndeterminate(true);
            }

            if (info.itemCount > 0)
            {
                if (counterValue != info.rowCount)
                {
                    // rowCount is zero-based, so rowCount 2 of itemCount 5 shows "3/5"; the return
                    // skips the clearing at the end.
                    counterValue = info.rowCount; counterView.setText(Integer.toString(counterValue + 1) + "/" + Integer.toString(info.itemCount));
                }
                return;
            }
        }
        else
        {
            // Keeps the last counter when a payload carries no data_stat.
            if (counterValue != -1)
            {
                return;
            }

            if (total > 0)
            {
                // Before any snapshot arrives, a known total shows for example "0/4".
                counterView.setText("0/" + Integer.toString(total));
                return;
            }
        }

        // Reached when data_stat has no items, or when no counter and no total are known.
        counterView.setText("");
    }


    // ======================================================================
    // PROGRESS DIALOG                                                       
    // ======================================================================

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Restore task result
        restoreTaskResult();

        // Show the toggle button
        fullStatToggle.setVisibility(View.VISIBLE);
        // Registered after restoreTaskResult, so any setChecked made while restoring does not
        // reach onCheckedChanged.
        fullStatToggle.setOnCheckedChangeListener(this);
    }

    // ======================================================================
    // CALLBACKS
    // ======================================================================

    @Override public final void onCheckedChanged(CompoundButton view, boolean flag)
    {
        final WorkerRegistry task = WorkerRegistry.find(getTaskId());

        if (task != null)
        {
            // Writes and notifies only on a real change, so the setChecked in onResult, which sets
            // the stored value, causes no further write.
            if (isFullStat(task.values) != flag)
            {
                task.values.put("fullstat", flag); task.notifyListeners();
            }
        }
    }
}
