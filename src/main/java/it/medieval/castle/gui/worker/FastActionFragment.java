/*
 * Shows a message step with a fixed width for a task. newInstance stores a fast-mode flag in the
 * fragment arguments next to the shared task arguments. onActivityCreated reads that flag back to
 * choose between the fast-access message and the processing message. Any button press goes to
 * validate.
 */
package it.medieval.castle.gui.worker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.util.UUID;

public final class FastActionFragment extends BaseFragment {

    public static final FastActionFragment newInstance(final UUID taskUuid,
                                                       final Page page,
                                                       final TypedPreferences info,
                                                       final boolean fastAction) {

        final FastActionFragment fragment = new FastActionFragment();
        final Bundle args = createArguments(taskUuid, page, info);

        // The flag is stored under "arg_is_fast" in the arguments Bundle, so it is kept when the
        // fragment is re-created; onActivityCreated reads the same key with a default of false.
        args.putBoolean("arg_is_fast", fastAction);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final Float inflateContent(final LayoutInflater inflater,
                                      final ViewGroup tree,
                                      final ViewGroup view,
                                      final Bundle state) {

        inflater.inflate(R.layout.content_message, view, true);

        // Fixed content width
        return Float.valueOf(getResources().getDimension(R.dimen.ambient_medium_size));
    }

    @Override
    protected final void onButtonClick(final DialogButton button) {
        validate();
    }

    @Override
    public final void onActivityCreated(final Bundle state) {
        super.onActivityCreated(state);
        
        showProgress(R.drawable.content_cut);
        setButtonText(DialogButton.BTN_NEGATIVE, R.string.button_cancel);

        // True selects message_fast_access; false or a missing key selects message_processing.
        setMessageRes(getArguments().getBoolean("arg_is_fast", false) ? R.string.message_fast_access : R.string.message_processing);
    }
}
