package it.medieval.castle.gui.file_explorer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.filename.ItemThumbnails;
import it.medieval.castle.gui.thumbnail.ThumbManager;
import it.medieval.castle.gui.thumbnail.Thumbnail;
import it.medieval.castle.gui.widget.ThumbViewSquare;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Grid cell whose checkbox shows the name and carries the FileItem tag, so the shared listener can
 * resolve the item.
 */
final class GridItemView extends RelativeLayout implements Checkable, CompoundButton.OnCheckedChangeListener, SelectableItemView
{
	private final ThumbManager data;

	private final XFileViewGrid grid;
	private final ItemThumbnails loader;

	private final ProgressBar progress;
	private final ThumbViewSquare thumb;
	private final CheckBox checkBox;

	private Boolean lastDetail;
	private final CompoundButton.OnCheckedChangeListener checkListener;
	/**
	 * While true, checkbox changes are forwarded to the linked listener; bind clears it briefly,
	 * so setting the state during recycling does not change the selection.
	 */
	private final AtomicBoolean ignoreChecks;

	GridItemView(Context context, XFileViewGrid source, ItemThumbnails fill, ThumbManager data, CompoundButton.OnCheckedChangeListener listener)
	{
		// Create item view
		super(context);

		// Save options instance
		this.data = data;

		// Save explorer parent
		this.grid = source;

		// Save thumbnail loader
		this.loader = fill;

		// Save linked checkbox listener
		this.checkListener = listener;

		// Create ignore checks atomic boolean
		this.ignoreChecks = new AtomicBoolean(true);

		// Read self inflater from application context
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Read layout resource
		inflater.inflate(R.layout.file_viewer_grid, this);

		// Get inner components
		thumb = (ThumbViewSquare)findViewById(R.id.fvg_thumb);
		progress = (ProgressBar)findViewById(R.id.fvg_progress);
		checkBox = (CheckBox)findViewById(R.id.fvg_selected);

		// Load control attributes
		TypedArray ta = context.obtainStyledAttributes(R.styleable.Theme);
		Drawable draw;

		// Get control attributes
		if ((draw = ta.getDrawable(R.styleable.Theme_android_activatedBackgroundIndicator)) != null)
			setBackgroundDrawable(draw);

		// Recycle typed array
		ta.recycle();

		// Check if we have a valid checkbox
		if (checkBox != null)
		{
			// Set on-check listener
			checkBox.setOnCheckedChangeListener(this);
		}
	}

	@Override
	public final void setCallback(Thumbnail taskInfo)
	{
		if (taskInfo != null)
		{
			// Calculate the file bitmap result
			Drawable result = taskInfo.toDrawable(getResources());

			// Show it on the view
			thumb.setImage(result);
		}
	}

	/**
	 * The thumbnail and name are reloaded only when a different item instance is bound; otherwise
	 * only the name is refreshed, and only if the detail flag changed.
	 */
	@Override
	public final void bind(Object item, Boolean detailed, boolean showCheckbox, Boolean checked)
	{
		// Check if we have a non-null item
		if (item != null)
		{

			// Check if we have an item change
			if (getTag() != item)
			{
				// Bind new item
				setTag(item);
				checkBox.setTag(item);

				// Set thumbnail data
				loader.bindThumb(((FileItem)item), this, thumb);

				// Set item name
				checkBox.setText(((FileItem)item).getDisplayName(detailed));
			}
			else
			{
				// Check if detail was changed
				if (detailed != lastDetail)
				{
					// Set the name with or without the extension
					checkBox.setText(((FileItem)item).getDisplayName(detailed));
				}
			}

			// Save last displayed info
			lastDetail = detailed;

			// Set clickable state
			checkBox.setClickable(showCheckbox);

			// Set checked state without notifying the linked listener
			boolean ignored = ignoreChecks.compareAndSet(true, false);

			try
			{
				// A null checked value shows as unchecked.
				setChecked(Boolean.TRUE == checked);
			}
			finally
			{
				if (ignored)
				{
					ignoreChecks.set(true);
				}
			}
		}
	}

	@Override
	public final void setSelectable(boolean enable)
	{
		progress.setVisibility(enable ? VISIBLE : GONE);
	}
	@Override
	public final void setOwnEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
	}
	@Override
	public final ThumbManager getOptions()
	{
		return data;
	}
	@Override
	public final boolean isChecked()
	{
		return checkBox != null ? checkBox.isChecked() : false;
	}
	/**
	 * The drawable state is refreshed on every change, so the background follows the checkbox even
	 * when the listener is skipped.
	 */
	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked)
	{
		// Check if we should ignore checks due to list view recycling
		if (checkListener != null && ignoreChecks.get())
		{
			// Call linked listener
			checkListener.onCheckedChanged(button, checked);
		}

		// Update drawable state
		refreshDrawableState();
	}
	@Override
	protected final int[] onCreateDrawableState(int extraSpace)
	{
		// One extra slot is reserved for the checked state merged below.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		mergeDrawableStates(drawableState, new int[] { isChecked() ? android.R.attr.state_checked : -android.R.attr.state_checked });
		return drawableState;
	}
	@Override
	public final void setChecked(boolean checked)
	{
		if (checkBox != null)
		{
			// Mark checkbox as checked
			checkBox.setChecked(checked);
		}
	}
	@Override
	public final void toggle()
	{
		// Toggle selection state
		setChecked(!isChecked());
	}
	@Override
	public final void setEnabled(boolean enabled)
	{
		ViewEnabler.setViewEnabled(this, enabled);
	}
}
