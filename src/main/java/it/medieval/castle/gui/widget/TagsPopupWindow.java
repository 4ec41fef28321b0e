package it.medieval.castle.gui.widget;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import it.medieval.castle.gui.dialog.CancellableInputListener;
import it.medieval.castle.gui.dialog.InputDialogBuilder;

import java.util.Hashtable;

/**
 * This class is a {@link ListPopupWindow} to enter one or more text tags.<br />
 * <br />
 * The class: <br />
 * <br />
 * &bull; joins the tags with a pipe ('|') character; <br />
 * &bull; only accepts alphanumeric and spaces characters; <br />
 * &bull; adds the strings at the end, with the duplicate ones being removed.
 */
public final class TagsPopupWindow extends ListPopupWindow implements InputFilter, View.OnClickListener, PopupWindow.OnDismissListener, CancellableInputListener {

    // The map of instances.
    private static final Hashtable instances = new Hashtable();

    // The input helper.
    private final InputDialogBuilder helper;

    // The original dismissal listener to call after our processing.
    private PopupWindow.OnDismissListener dismissListener;

    // The adapter to use.
    private final TagsAdapter adapter;

    // The key.
    private final String key;

    /**
     * Constructor.
     * 
     * @param context
     *            the context.
     * @param key
     *            the key of this instance.
     */
    public TagsPopupWindow(final Context context, final String key) {
        super(context);

        // 1. Inflate the prompt view.
        final View prompt = LayoutInflater.from(context).inflate(2130903123, null);

        // 2. Calculate the size of the prompt view.
        final int size = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        prompt.measure(size, size);

        // 3. Set the dimensions and the prompt view.
        setContentWidth(prompt.getMeasuredWidth());
        setPromptView(prompt);

        // 4. Create the adapter.
        final TagsAdapter adapter = new TagsAdapter(this, context);

        // 5. Register ourselves to be notified when the popup is dismissed (calling the super because our
        // setOnDismissListener() only stores the listener to call after removing our instance from the hashtable).
        super.setOnDismissListener(this);

        // 6. Set the adapter and set the popup to be modal.
        setAdapter(adapter);
        setModal(true);

        // 7. Set the references.
        this.adapter = adapter;
        this.key = key;

        // 8. If possible, create the input helper.
        this.helper = (context instanceof Activity) ? new InputDialogBuilder((Activity) context) : null;
    }

    /**
     * Called to notify the listener that the user canceled the input.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public final void onInputCancelled() {
        final TagsPopupWindow tags = (TagsPopupWindow) TagsPopupWindow.instances.get(key);
        if (tags != null) {
            tags.dismiss();
        }
    }

    /**
     * Sets the tag string.
     * 
     * @param tags
     *            the tag string. Can be {@code null}.
     */
    @SuppressWarnings("unchecked")
    public final void setTags(final String tags) {
        adapter.clear();
        if (tags != null) {
            adapter.addAll(tags.split("\\|", -1));
        }
        adapter.add("");
        adapter.notifyDataSetChanged();
    }

    /**
     * Called to notify the listener that the user accepted the input.
     * 
     * @param result
     *            the input text.
     * @param unchanged
     *            whether the text is the one the dialog was given; not used.
     * @param which
     *            an extra value; not used.
     */
    @SuppressWarnings("boxing")
    @Override
    public final void onInputResult(final String result, final boolean unchanged, final int which) {
        final String tag = (result == null) ? null : result.trim().toLowerCase();
        if (tag != null) {
            final TagsPopupWindow tags = (TagsPopupWindow) TagsPopupWindow.instances.get(key);
            if (tags != null) {
                tags.adapter.remove("");
                tags.adapter.remove(tag);
                tags.adapter.add(tag);
                tags.adapter.add("");
                tags.dismiss();
            }
        }
    }

    /**
     * Returns the tag string.
     * 
     * @return the tag string. Can be {@code null}.
     */
    public final String getTagsString() {
        // 1. Create a new string.
        final int last = adapter.getCount();
        final StringBuilder sb = new StringBuilder();

        // 2. Append the strings.
        for (int i = 0, idx = 0; i < last; i++) {
            final String s = (String) adapter.getItem(i);
            if (s != null && !"".equals(s)) {
                if (idx > 0) {
                    sb.append('|');
                }
                sb.append(s);
                idx++;
            }
        }

        // 3. Return the string.
        final String res = sb.toString();
        return res.isEmpty() && last == 1 ? null : res;
    }

    /**
     * Called by the system when the input changes.<br />
     * <br />
     * See the interface documentation for details.
     * 
     * @param source
     *            the {@link CharSequence} that is being edited.
     * @param start
     *            the start of the range to be replaced, inclusive.
     * @param end
     *            the end of the range to be replaced, exclusive.
     * @param dest
     *            the {@link Spanned} that is the current text being edited.
     * @param dstart
     *            the start of the range to replace, inclusive.
     * @param dend
     *            the end of the range to be replaced, exclusive.
     * @return the replacement for source (in this case, "" or null).
     */
    @Override
    public final CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
        for (int i = start; i < end; i++) {
            if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.isWhitespace(source.charAt(i))) {
                return "";
            }
        }
        return null;
    }

    /**
     * Called when a tag item button is clicked.
     * 
     * @param view
     *            the button that was clicked.
     */
    @Override
    public final void onClick(final View view) {
        final String tag = (String) view.getTag();
        if (tag == null || "".equals(tag)) {
            helper.setAllowEmpty(true);
            helper.setHint(2131296646);
            helper.setTitle(2131296644);
            helper.setIcon(2130837793);
            helper.setMessage(2131296645);
            helper.setListener(this);
            helper.setInputFilter(this);
            helper.show(null, 0);
            view.setEnabled(false);
        }
        else {
            adapter.remove(tag);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called when the popup window is dismissed.
     */
    @Override
    public final void onDismiss() {
        // 1. Forget our instance.
        TagsPopupWindow.instances.remove(key);

        // 2. Call the original listener, if any.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * Sets the listener that will be called when the popup window is dismissed.
     * 
     * @param listener
     *            the listener.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public final void setOnDismissListener(final PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Shows the tag popup.<br />
     * <br />
     * Prior to calling this, you probably want to set the on-dismiss listener with {@link TagsPopupWindow#setOnDismissListener(android.widget.PopupWindow.OnDismissListener)}, to get a
     * chance to read the tag string from the field.
     */
    @SuppressWarnings("boxing")
    @Override
    public final void show() {
        TagsPopupWindow.instances.put(key, this);
        super.show();
    }
}
