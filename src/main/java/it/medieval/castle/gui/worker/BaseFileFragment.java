package it.medieval.castle.gui.worker;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import it.medieval.castle.cache.FileUri;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.filename.ItemThumbnails;

/**
 * Base for worker dialogs that show one file reference as an icon and a title. Subclasses must
 * assign animator, icon and title in inflateContent, because setData and onResult use them without
 * null checks.
 */
abstract class BaseFileFragment extends BaseFragment {
    protected ViewAnimator animator;    // view switcher component
    protected ImageView icon;           // fs/item icon view
    protected TextView title;           // item/directory name
    protected ItemThumbnails thumbLoader; // generic purpose item thumbnail loader

    // fs/item icon resource handling
    private String iconName;    // last used fs/item icon

    // icon on fs state change
    private final void setIconName(final String path) {
        // The drawable is reloaded only when the path differs from the last one. A null path
        // clears both the drawable and iconName, so the next non-null path is always applied.
        if (path != null) {
            // save on change only
            if (path.equals(iconName) == false) {
                // resolve and apply the fs/item icon
                icon.setImageDrawable(thumbLoader.getIconForPath(path));

                // update state
                iconName = path;
            }
        }

        else {
            // reset twin vars
            icon.setImageDrawable(null);
            iconName = null;
        }
    }

    // this provides a dedicated backend result handler,
    // sub-classes are expected to process local stuff
    // as well as to call the parent's version
    @Override
    public void onResult(final TypedPreferences values) {
        // if a task completes we switch to
        // the completed animator state sheet
        if (values.getBooleanOrDefault("state_value", false) == true) {
            // disable the primary button
            setButtonEnabled(DialogButton.BTN_POSITIVE, false);

            // switch to completed state
            animator.setDisplayedChild(1);
        }
    }

    // file to work on
    @Override
    protected final void setData(final TypedPreferences args, final boolean redraw) {
        // redirect if needed
        super.setData(args, redraw);

        // argument checking
        if (args.containsKey("file_name") == true) {
            // "file_name" may hold a String file reference or an Integer passed to
            // TextView.setText(int) as a string resource. Any other value, including null, clears
            // both icon and title.
            final Object obj = args.get("file_name");

            // parse out a valid file reference
            if (obj instanceof String) {
                final FileUri uri = FileUri.tryParse((String) obj);

                // A string that FileUri.tryParse cannot read leaves the icon and title as they
                // were.
                if (uri != null) {
                    // initialize embedded icon and path view
                    setIconName(uri.fileSystem);
                    // A null or empty path shows "<root>", so the title is never blank for a
                    // parsed reference.
                    title.setText((uri.path != null) && (uri.path.isEmpty() == false) ? uri.path : "<root>");
                }
            }

            else {
                // no fs icon for non file references
                setIconName(null);

                if ((obj != null) && (obj instanceof Integer)) {
                    title.setText(((Integer) obj).intValue());
                }

                else {
                    title.setText("");
                }
            }
        }
    }

    // generic "button press" handler, capturing both
    // the standard negative button and the neutral button
    @Override
    protected void onButtonClick(final DialogButton id) {
        // Neutral and negative both go to validate(). The positive button is left to subclasses,
        // which handle it before calling up.
        if ((id == DialogButton.BTN_NEUTRAL) || (id == DialogButton.BTN_NEGATIVE)) {
            validate();
        }
    }

    @Override
    public void onActivityCreated(final Bundle state) {
        super.onActivityCreated(state);

        // This runs after the parent's onActivityCreated, once the views from inflateContent
        // exist, so a restored result can reach onResult safely.
        restoreTaskResult();
    }

    // thumb loader initialization
    @Override
    public final void onCreate(final Bundle state) {
        // The loader is built here, before any view, so setIconName always has one. The method is
        // final, so subclasses cannot skip this step.
        super.onCreate(state);

        // thumbnail loader init
        thumbLoader = new ItemThumbnails(this.getActivity());
    }
}
