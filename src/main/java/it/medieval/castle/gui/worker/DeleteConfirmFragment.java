package it.medieval.castle.gui.worker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.util.UUID;

/**
 * Confirmation dialog for a delete worker. The positive button writes the chosen options into the
 * worker's extras and then starts it through notifyListeners.
 */
public final class DeleteConfirmFragment extends BaseFileFragment {
    private CheckBox deepDeleteBox; // boolean deep delete state

    // layout creation
    @Override
    public final Float inflateContent(final LayoutInflater inflater, final ViewGroup container, final ViewGroup superContainer, final Bundle savedInstanceState) {
        // With attachToRoot true, inflate returns superContainer, so the lookups below search the
        // whole container.
        final View layout = inflater.inflate(2130903108, superContainer, true);

        animator = (ViewAnimator) layout.findViewById(R.id.a_contentanim);
        icon = (ImageView) layout.findViewById(R.id.a_progressicon);
        title = (TextView) layout.findViewById(R.id.a_progresstext);
        deepDeleteBox = (CheckBox) layout.findViewById(R.id.a_delete_opt_deep);

        // deep delete argument handling
        final Bundle fragArgs = getArguments();

        // The deep option can be ticked only when newInstance got supportsDeep true. Without
        // fragment arguments it stays disabled.
        deepDeleteBox.setEnabled((fragArgs != null) && (fragArgs.getBoolean("deep_delete", false) == true));

        // return specified layout dimension multiplier
        return Float.valueOf(getResources().getDimension(2131427369));
    }

    // primary button click handling
    @Override
    protected final void onButtonClick(DialogButton id) {
        // deep_delete and state_value are stored before notifyListeners, so listeners see both
        // when the task starts. If the registry no longer knows the task id, the click does
        // nothing.
        if (id == DialogButton.BTN_POSITIVE) {
            // capture the proper id
            final WorkerRegistry handle = WorkerRegistry.find(getTaskId());

            // if handle is valid start task
            if (handle != null) {
                // deep delete option
                handle.values.put("deep_delete", Boolean.valueOf(deepDeleteBox.isChecked()));

                // result value
                handle.values.put("state_value", Boolean.TRUE);

                // explicit task start
                handle.notifyListeners();
            }
        }

        else {
            // preserve default behaviour
            super.onButtonClick(id);
        }
    }

    @Override
    public final void onActivityCreated(final Bundle state) {
        super.onActivityCreated(state);

        // custom icons
        showProgress(2130837698);

        // title description
        setMessageRes(2131296795);

        // button texts
        setButtonText(DialogButton.BTN_POSITIVE, 2131296485);
        setButtonText(DialogButton.BTN_NEGATIVE, 2131296504);
    }

    // this fragment purpose is to accept file parameters
    // and to fire deletion operation on confirm button
    public static final DeleteConfirmFragment newInstance(final UUID workerUUID, final Page page, final TypedPreferences item, final boolean supportsDeep) {
        final DeleteConfirmFragment fragment = new DeleteConfirmFragment();
        final Bundle args = BaseFragment.createArguments(workerUUID, page, item);

        // Read back from getArguments in inflateContent to enable or disable the deep delete box.
        args.putBoolean("deep_delete", supportsDeep);

        fragment.setArguments(args);
        return fragment;
    }
}
