/*
 * Long-press handler for the log list that copies the pressed line's text to the clipboard and
 * shows a confirmation toast.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import it.medieval.castle.gui.dialog.Toasts;

/**
 * The listener that copies the selected log line to the clipboard.
 */
final class LogLineLongClickListener
implements AdapterView.OnItemLongClickListener {
    LogLineLongClickListener(
            final LogFragment logFragment) {
        super();
        this.fragment = logFragment;
    }

    /**
     * Casts each row view to a TextView and copies its displayed text under the label "log".
     * Returning true consumes the long press, so no normal item click follows it.
     */
    @Override
    public final boolean onItemLongClick(
            final AdapterView<?> parent, final View view, final int position, final long id) {
        final ClipboardManager clipboard =
                (ClipboardManager) this.fragment.getActivity().getSystemService(
                        Context.CLIPBOARD_SERVICE);

        Toasts.showToast(
            this.fragment.getActivity(),
            "Clipboard",
            "Log line has been copied to the clipboard.",
            R.drawable.tick);
        clipboard.setPrimaryClip(ClipData.newPlainText("log", ((TextView) view).getText()));
        return true;
    }

    final LogFragment fragment;
}
