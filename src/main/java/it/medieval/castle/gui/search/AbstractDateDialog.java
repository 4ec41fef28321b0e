/*
 * Lets the user pick a search date, either as an absolute calendar day or as a relative choice,
 * and hands the result to the target SearchDialog through applyResult. onCreate reads the current
 * value and the bounds from the arguments and moves the dates to midnight GMT. onCreateDialog
 * builds a two-tab view and selects the tab and radio button that match the current value. Each
 * change of date, radio button or tab refreshes both the title and the OK button. Results are a
 * positive millisecond time for an absolute day, -1 for the beginning option, -2 for today and 0
 * for no date.
 */
package it.medieval.castle.gui.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import it.medieval.castle.R;
import it.medieval.castle.gui.SafeDialogFragment;
import it.medieval.castle.gui.viewsettings.SortPreferences;
import it.medieval.castle.gui.dialog.MessageDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public abstract class
AbstractDateDialog
    extends SafeDialogFragment
    implements DialogInterface.OnClickListener,
               View.OnClickListener,
               DatePicker.OnDateChangedListener,
               RadioGroup.OnCheckedChangeListener,
               TabHost.OnTabChangeListener    {

    /**
     * curDate uses the same encoding as the result. minDate and maxDate bound the absolute date,
     * and a value of 0 or less means no bound.
     */
    private long                     curDate, minDate, maxDate;
    /**
     * splKey and uuid are only used to build the SortPreferences lookup behind the filter button.
     */
    private String                   splKey;
    private UUID                     uuid;
    private Resources                resources;
    private Button                   positiveButton;
    private ImageButton              filterButton;
    private TabHost                  tabHost;
    private DatePicker               datePicker;
    private RadioGroup               radioGroup;
    private AlertDialog              dialog;
    /**
     * Title prefix that ends in a newline, so the description that updateTitle adds goes on a
     * second line.
     */
    private String                   baseTitle;
    /**
     * Both hold midnight GMT after onCreate; today is the reference for the day offset shown in
     * the title.
     */
    private Calendar                 today, selectedDate;

    protected abstract int  getTitleResId();
    protected abstract void applyResult(SearchDialog target, long date);

    /******************************************************************************/
    /********************************** LISTENERS *********************************/
    /******************************************************************************/

    @Override
    public final void onDateChanged(final DatePicker  dp,   final int year,
                                    final int month,        final int day  ) {
        // DatePicker months are zero-based like Calendar's, so the values pass through unchanged.
        // The time of day stays at midnight from clearTime.
        selectedDate.set(year, month, day);
        updateTitle();
        updateOkButton();
    }

    @Override
    public final void onCheckedChanged(final RadioGroup radioGroup, final int checkedId) {
        updateTitle();
        updateOkButton();
    }

    @Override
    public final void onTabChanged(final String tabId) {
        updateTitle();
        updateOkButton();
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        Fragment target;
        final String id;
        long date;
        // The absolute tab yields the selected day in milliseconds. The relative tab yields -1 or
        // -2, or 0 when no radio button is checked.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if ((target = getTargetFragment()) instanceof SearchDialog) {
                id = tabHost.getCurrentTabTag();
                if ("absolute".equals(id))
                    date = selectedDate.getTimeInMillis();
                else if ("relative".equals(id)) {
                    switch (radioGroup.getCheckedRadioButtonId()) {
                        case R.id.date_beginning: { date = -1; break; }
                        case R.id.date_today:     { date = -2; break; }
                        default:                  { date =  0; break; }
                    }
                }
                else
                    date = 0;
                applyResult((SearchDialog) target, date);
            }
        }
        // The Clear button always sends 0, meaning no date, whichever tab is showing.
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            if ((target = getTargetFragment()) instanceof SearchDialog)
                applyResult((SearchDialog) target, 0);
        }
    }

    @Override
    public final void onClick(final View view) {
        // Shows a message dialog titled with the checked radio button's text. The body is a value
        // from SortPreferences, formatted as a date and time: getFreeSpace for the beginning
        // option, sizeOf with splKey for today. Any other choice, or a value that is not positive,
        // shows the not-available text.
        if (view == filterButton) {
            final UUID                  uuid        = this.uuid;
            final SortPreferences       sortPrefs   = new SortPreferences(getActivity(), uuid, false, false, false);
            final int                   id          = radioGroup.getCheckedRadioButtonId();
            final long                  msecs;

            switch (id) {
                case R.id.date_beginning: { msecs = sortPrefs.getFreeSpace(); break; }
                case R.id.date_today:     { msecs = sortPrefs.sizeOf(this.splKey); break; }
                default:                  { msecs = -1; break; }
            }

            // With no radio button checked the id is -1, the lookup finds no RadioButton, and the
            // title is empty.
            final String        charSeq    = radioGroup.findViewById(id) instanceof RadioButton ?
                                             ((RadioButton) radioGroup.findViewById(id)).getText().toString() :
                                             "";
            if (msecs > 0)
                MessageDialog.showDialog(getActivity(),
                                         charSeq,
                                         DateFormat.getDateTimeInstance(DateFormat.LONG,
                                                                        DateFormat.LONG).format(new Date(msecs)),
                                         R.drawable.ic_dialog_search,
                                         null);
            else
                MessageDialog.showDialog(getActivity(),
                                         charSeq,
                                         resources.getString(R.string.not_available),
                                         R.drawable.ic_dialog_search,
                                         null);
        }
    }

    /******************************************************************************/
    /************************************ MISC ************************************/
    /******************************************************************************/

    protected static final String formatDateLabel(final long    date,
                                                  final Resources resources) {
        // The calendar starts at the current time in GMT and clearTime moves it to today's
        // midnight, so the label ends with the whole-day offset of the date from today.
        final Calendar  calendar    = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        StringBuilder   stringBld;

        stringBld = new StringBuilder(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(date)));
        clearTime(calendar);
        stringBld.append(" - ")
                 .append(formatDuration(date - calendar.getTimeInMillis(),
                                        resources));
        return stringBld.toString();
    }

    private static final void clearTime(final Calendar  calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE,      0);
        calendar.set(Calendar.SECOND,      0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Keeps a cleared time from being exactly 0, which is the value this class uses for no
        // date.
        if (calendar.getTimeInMillis() == 0)
            calendar.setTimeInMillis(1);
    }

    private static final String formatDuration(final long       delta,
                                               final Resources  res  ) {

        final long      days;

        // Integer division truncates toward zero. A delta of +36 hours gives 1 (in one day), while
        // -12 hours gives 0 and reads as today.
        days = delta / 86400000L;
        return   days == 0    ? res.getString(R.string.since_today) :
                 days > 0     ? res.getQuantityString(R.plurals.in_some_days, (int) days, (int) days) :
                                res.getQuantityString(R.plurals.some_days_ago, (int) (-days), (int) (-days));
    }

    private final void updateOkButton() {
        final long      date;
        final String    id;

        // The button is only looked up in onResume, so calls made before that do nothing.
        if (positiveButton != null) {

            id = tabHost.getCurrentTabTag();
            if ("absolute".equals(id)) {
                date = selectedDate.getTimeInMillis();
                // Example: with minDate at midnight on 1 March and maxDate 0, choosing 28 February
                // disables OK and choosing 1 March enables it.
                positiveButton.setEnabled((minDate <= 0  ||  date >= minDate) &&
                                          (maxDate <= 0  ||  date <= maxDate) );
            }
            // Relative choices are never out of range, so OK stays enabled even when no radio
            // button is checked.
            if ("relative".equals(id))
                positiveButton.setEnabled(true);
        }
    }

    private final void updateTitle() {

        final String    id;

        // dialog is assigned at the end of onCreateDialog, so calls made earlier are ignored.
        if (dialog != null) {
            id = tabHost.getCurrentTabTag();
            // The absolute title describes the selected day relative to today's midnight; a day
            // three days ahead gives the in-some-days text for 3.
            if ("absolute".equals(id))
                dialog.setTitle(this.baseTitle +
                                formatDuration(selectedDate.getTimeInMillis() - today.getTimeInMillis(),
                                               resources));
            if ("relative".equals(id))
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.date_beginning: { dialog.setTitle(this.baseTitle + resources.getString(R.string.from_first_date)); break; }
                    case R.id.date_today:     { dialog.setTitle(this.baseTitle + resources.getString(R.string.from_today));      break; }
                    // With no radio button checked, only the base title is shown.
                    default:                  { dialog.setTitle(this.baseTitle); }
                }
        }
    }

    /******************************************************************************/
    /*********************************** OVERRIDES ********************************/
    /******************************************************************************/

    @Override
    public final void onCreate(final Bundle args) {

        // Arguments come from newInstance in SinceDateDialog or UntilDateDialog. Missing keys read
        // as 0 or null.
        final Bundle    bundle  = getArguments();

        super.onCreate(args);

        if (bundle != null) {
            this.curDate = bundle.getLong("cur_date");
            this.minDate = bundle.getLong("min_date");
            this.maxDate = bundle.getLong("max_date");
            this.splKey  = bundle.getString("spl_key");
            this.uuid    = (UUID) bundle.getSerializable("uuid");
            selectedDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            today        = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // Only a positive curDate is a real day. Zero and the negative relative codes leave
            // selectedDate at now, which clearTime then moves to midnight.
            if (this.curDate > 0)
                selectedDate.setTimeInMillis(this.curDate);

            clearTime(today);
            clearTime(selectedDate);
        }
        // resources and baseTitle are needed later by onCreateDialog and updateTitle.
        resources = getActivity().getResources();
        baseTitle = resources.getString(getTitleResId())+"\n";
    }

    @Override
    public final Dialog  onCreateDialog(final Bundle args) {

        final Context           ctx;
        final AlertDialog.Builder bld ;
        final TabHost.TabSpec   abs,
                                rel  ;
        // Inflated without a parent because the AlertDialog takes it as its whole content view.
        tabHost    = (TabHost) LayoutInflater.from(ctx = getActivity()).inflate(R.layout.dialog_search_date, null);
        datePicker = (DatePicker)   tabHost.findViewById(R.id.date_picker);
        radioGroup = (RadioGroup)   tabHost.findViewById(R.id.date_option);
        filterButton = (ImageButton) tabHost.findViewById(R.id.button_toggle_date);

        // setup must come before adding tabs to a TabHost that was inflated from a layout.
        tabHost.setup();
        abs  = tabHost.newTabSpec("absolute");
        rel  = tabHost.newTabSpec("relative");

        abs.setContent(R.id.date_abs_tab);
        rel.setContent(R.id.date_rel_tab);
        abs.setIndicator(resources.getString(R.string.absolution));
        rel.setIndicator(resources.getString(R.string.realtivity));
        tabHost.addTab(abs);
        tabHost.addTab(rel);

        // Lets the picker go back to the epoch; the range checks are done by updateOkButton, not
        // by the picker's limits.
        datePicker.setMinDate(0);
        // Registers this as the date listener, so picker changes flow into onDateChanged.
        datePicker.init(selectedDate.get(Calendar.YEAR),
                        selectedDate.get(Calendar.MONTH),
                        selectedDate.get(Calendar.DAY_OF_MONTH),
                        this);
        /* select the currently active page */
        if (curDate < 0) {
            // A negative value selects the relative tab. A zero or positive value leaves the
            // absolute tab current, because it was added first.
            tabHost.setCurrentTabByTag("relative");
            if (curDate == -1)
                radioGroup.check(R.id.date_beginning);
            else
                if (curDate == -2)
                    radioGroup.check(R.id.date_today);
                else
                    radioGroup.clearCheck();
        }
        /* if there is a savedinstancestate, restore previous state */
        if (args != null)
            if (args.containsKey("sis_tab"))
                tabHost.setCurrentTabByTag(args.getString("sis_tab"));

        // Listeners are attached after the initial tab and radio state are set, so that setup
        // fires no callbacks. The saved tab tag, when present, has already replaced the tab chosen
        // from curDate.
        radioGroup.setOnCheckedChangeListener(this);    // setup listeners
        tabHost.setOnTabChangedListener(this);
        filterButton.setOnClickListener(this);

        bld = new AlertDialog.Builder(ctx, getTheme());

        bld.setNegativeButton(R.string.cancel,  null);
        // Clear and OK both go to onClick(DialogInterface, int); Cancel only dismisses.
        bld.setNeutralButton(R.string.clear,    this);
        bld.setPositiveButton(R.string.ok,      this);
        bld.setIcon(R.drawable.ic_dialog_search);
        // Replaced by the composite title from updateTitle once onResume runs.
        bld.setTitle(getTitleResId());
        bld.setView(tabHost);

        dialog = bld.create();
        return dialog;
    }

    @Override
    public final void   onResume() {

        // onResume runs after the dialog has been shown, so its positive button view exists by
        // then.
        if (positiveButton == null)
            positiveButton = (Button) dialog.findViewById(android.R.id.button1);

        // Sets the title and button for the initial state, since no listener fired during setup.
        updateTitle();
        updateOkButton();
        super.onResume();
    }

    @Override
    public final void   onSaveInstanceState(Bundle args) {

        super.onSaveInstanceState(args);
        // Read back in onCreateDialog to restore the tab after recreation.
        args.putString("sis_tab", tabHost.getCurrentTabTag());
    }

    /******************************************************************************/
}
