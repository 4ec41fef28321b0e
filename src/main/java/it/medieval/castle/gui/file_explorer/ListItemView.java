package it.medieval.castle.gui.file_explorer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileAttributes;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.gui.dialog.UiUtils;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.file_explorer.widget.TextInfoView;
import it.medieval.castle.gui.filename.ItemThumbnails;
import it.medieval.castle.gui.thumbnail.ThumbManager;
import it.medieval.castle.gui.thumbnail.Thumbnail;
import it.medieval.castle.gui.widget.ThumbView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * List row whose thumbnail and text sizes are scaled by the list's item height.
 */
final class ListItemView extends RelativeLayout implements View.OnClickListener, Checkable,
														CompoundButton.OnCheckedChangeListener, SelectableItemView
{
	private final ThumbManager source;

	private final XFileViewList list;
	private final ItemThumbnails loader;

	private final ThumbView thumb;
	private final ProgressBar progress;

	private final CheckBox checkBox;
	private final CompoundButton.OnCheckedChangeListener checkListener;
	private final AtomicBoolean ignoreChecks;

	private final TextView nameView;
	private final TextInfoView infoView;
	private Boolean lastChecked;

	private final Resources resources;
	private final AtomicReference scale;

	/**
	 * Base sizes are read from the inflated layout once; scaling always multiplies these bases, so
	 * repeated changes never compound.
	 */
	private final float baseTextSize;
	private final float baseInfoTextSize;

	private final float baseWidth;
	private final float baseHeight;

	private DateFormat dateFormat;
	private Locale locale;

	ListItemView(Context context, XFileViewList source, ItemThumbnails loader, ThumbManager options, CompoundButton.OnCheckedChangeListener listener)
	{
		// Create item view
		super(context);

		// Save options instance
		this.source = options;

		// Save explorer parent
		this.list = source;

		// Save resources instance
		this.resources = getResources();

		// Save linked loader
		this.loader = loader;

		// Save listener
		this.checkListener = listener;

		// Create ignore checks atomic boolean
		this.ignoreChecks = new AtomicBoolean(true);

		// Create scale factor
		this.scale = new AtomicReference(source.getTextWidth());

		// Read self inflater from application context
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Read layout resource
		inflater.inflate(R.layout.file_viewer_list, this);

		// Get inner components
		nameView = (TextView)findViewById(R.id.fvl_name);
		thumb = (ThumbView)findViewById(R.id.fvl_thumb);
		progress = (ProgressBar)findViewById(R.id.fvl_progress);
		infoView = (TextInfoView)findViewById(R.id.fvl_info);
		checkBox = (CheckBox)findViewById(R.id.fvl_selected);

		// Get scale values
		ViewGroup.LayoutParams params = thumb.getLayoutParams();

		baseWidth = (float)params.width;
		baseHeight = (float)params.height;
		baseTextSize = nameView.getTextSize();
		baseInfoTextSize = infoView.getTextSize();

		// Load control attributes
		TypedArray ta = context.obtainStyledAttributes(R.styleable.Theme);
		Drawable draw;

		// Get control attributes
		if ((draw = ta.getDrawable(R.styleable.Theme_android_activatedBackgroundIndicator)) != null)
			setBackgroundDrawable(draw);

		// Recycle typed array
		ta.recycle();

		// Set on-check listener
		checkBox.setOnCheckedChangeListener(this);

		// Apply scaling factor
		applyScale();
	}

	@Override
	public final ThumbManager getOptions()
	{
		return source;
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

	@Override
	public final void bind(Object item, Boolean detailed, boolean showCheckbox, Boolean checked)
	{
		FileItem info;

		// Check if we have a non-null item
		if (item != null)
		{
			// Get item type
			info = (FileItem)item;

			// Check API to avoid loading again binded items
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || getTag() != info)
			{
				// Get item type
				ItemType type = info.getType();

				// Bind new item
				setTag(info);
				checkBox.setTag(info);

				// Set the checkbox as (in)visible. Also, enable or disable
				// receiving onClick() events on the thumbnail
				checkBox.setVisibility(showCheckbox ? VISIBLE : GONE);
				// Clicking the thumbnail toggles the checkbox only when the checkbox is shown.
				thumb.setOnClickListener(showCheckbox ? this : null);
				thumb.setClickable(showCheckbox);

				// Apply text scaling factor
				applyScale();

				// Set item name
				nameView.setText(info.getDisplayName(detailed));

				// Set thumbnail data
				loader.bindThumb(info, this, thumb);

				// lastChecked holds the detail flag; a later rebind of the same item compares
				// against it to decide whether to refresh the name.
				lastChecked = detailed;

				// Set checked source
				applyChecked(Boolean.TRUE == checked);

				// Select which information need to be shown
				boolean showSecondary = true;
				Object data;

				// If we have an application, show the application size. Otherwise, we have
				// a link, show its target. For anything else, check if we have item count
				if (type != ItemType.IT_FSYS)
				{
					// Check if we have a link
					if (info.getExtra(57349) == Boolean.TRUE)
					{
						// Show link target
						infoView.setSectionText(it.medieval.castle.gui.file_explorer.widget.TextAlignment.TTV_LEFT, "\u2192" + " " + info.getRelativePath());
						infoView.setSectionText(it.medieval.castle.gui.file_explorer.widget.TextAlignment.TTV_CENTER, "");
						infoView.setSectionText(it.medieval.castle.gui.file_explorer.widget.TextAlignment.TTV_RIGHT, "");
					}
					else
					{
						// Check if we have pre-formatted date information
						data = info.getExtra(57358);

						if (data == null)
						{
							// Check the date of the object
							long date = info.getContentDate();

							// Non-positive dates clear the left section.
							if (date > 0)
							{
								// Format it using the default locale
								Locale locale = Locale.getDefault();

								// Check if the locale changed
								if (this.locale != locale || dateFormat == null)
								{
									// Get date format for this locale
									dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
																				DateFormat.SHORT);

									// Save locale
									this.locale = locale;
								}

								// Format date using current locale
								infoView.setSectionText(it.medieval.castle.gui.file_explorer.widget.TextAlignment.TTV_LEFT, dateFormat.format(new Date(date)));
							}
							else
							{
								// Clear date
								infoView.setSectionText(it.medieval.castle.gui.file_explorer.widget.TextAlignment.TTV_LEFT, "");
							}
						}
						else
						{
							// Use pre-formatted text
							infoView.setSectionText(it.medieval.castle.gui.file_explorer.widget.TextAlignment.TTV_LEFT, data.toString());
						}

						// Check number of sub-objects
						data = info.getExtra(57345);

						if (data == null)
						{
							// Get the size of the element
							long size = info.getContentLength();

							// Check for valid size
							if ((type == ItemType.IT_FILE && size >= 0) ||
								(type == ItemType.IT_PATH && size >  0))
							{
								// Size is OK
								infoView.setSectionText(it.medieval.castle.gui.file_explorer.widget.TextAlignment.TTV_RIGHT, UiUtils.formatSize(size));
							}
							else
							{
								// Clear size
								infoView.setSectionText(it.medieval.castle.gui.file_explorer.widget.TextAlignment.TTV_RIGHT, "");
							}
						}
						else
						{
							// Show the item count
							setCountInfo(info, type, (Integer)data, it.medieval.castle.gui.file_explorer.widget.TextAlignment.TTV_RIGHT);
						}

						// Get the item attributes
						FileAttributes attr = info.getInfo();

						// Show attributes only if we have some
						if (attr != null)
						{
							// Show attributes after padding, that acts as drawable offset
							infoView.setSectionText(it.medieval.castle.gui.file_explorer.widget.TextAlignment.TTV_CENTER, "       " + attr.toString());
						}
						else
						{
							// Clear attr
							infoView.setSectionText(it.medieval.castle.gui.file_explorer.widget.TextAlignment.TTV_CENTER, "");
						}
					}
				}
				else
				{
					// Show application used and free size if available
					data = info.getExtra(57346);
					// Filesystem entries hide the info row unless sizes or a count are present.
					showSecondary = false;

					// Do not show counts if we have sizes
					if (data != null)
					{
						// At least two entries are expected: index 0 is shown as app size, index 1
						// as free space.
						long [] sizes = (long [])data;

						// Show disk used/total size
						infoView.setSectionText(it.medieval.castle.gui.file_explorer.widget.TextAlignment.TTV_LEFT, String.format(resources.getString(R.string.size_app_size), UiUtils.formatSize(sizes[0])));
						infoView.setSectionText(it.medieval.castle.gui.file_explorer.widget.TextAlignment.TTV_CENTER, "");
						infoView.setSectionText(it.medieval.castle.gui.file_explorer.widget.TextAlignment.TTV_RIGHT, String.format(resources.getString(R.string.size_free_space), UiUtils.formatSize(sizes[1])));

						// Mark that we have some info to show
						showSecondary = true;
					}
					else
					{
						// Check number of sub-objects
						data = info.getExtra(57345);

						// Check for object count
						if (data != null)
						{
							// Mark that we have some info to show
							showSecondary = true;

							// Show the item count
							infoView.setSectionText(it.medieval.castle.gui.file_explorer.widget.TextAlignment.TTV_LEFT, "");
							infoView.setSectionText(it.medieval.castle.gui.file_explorer.widget.TextAlignment.TTV_CENTER, "");
							setCountInfo(info, type, (Integer)data, it.medieval.castle.gui.file_explorer.widget.TextAlignment.TTV_RIGHT);
						}
					}
				}

				// Show or hide info view as needed
				infoView.setVisibility(showSecondary ? VISIBLE : GONE);
			}
			else
			{
				// Check if detail was changed
				if (detailed != lastChecked)
				{
					nameView.setText(info.getDisplayName(detailed));
					lastChecked = detailed;
				}

				// Set checked source
				applyChecked(Boolean.TRUE == checked);

				// Check if we have scaling
				applyScale();
			}
		}
	}

	@Override
	public final void setSelectable(boolean enable)
	{
		progress.setVisibility(enable ? VISIBLE : GONE);
	}

	/**
	 * A negative count means the items were not counted. Zero gives the "empty" text for
	 * containers and for tags, and the "no recent" text otherwise.
	 */
	private final void setCountInfo(FileItem item, ItemType type, int count, it.medieval.castle.gui.file_explorer.widget.TextAlignment align)
	{
		// Check if this item is a container
		if (type.isContainer())
		{
			// Check number of elements
			if (count > 0) infoView.setSectionText(align, resources.getQuantityString(R.plurals.filecount_items, count, count));
			else if (count == 0) infoView.setSectionText(align, resources.getString(R.string.filecount_empty));
			else infoView.setSectionText(align, resources.getString(R.string.filecount_long));
		}
		else
		{
			// Check number of elements
			if (count >= 0)
			{
				// Check if this element has an extra associated
				if (item.getExtra(57355) == null)
				{
					// Check number of recents
					if (count > 0) infoView.setSectionText(align, resources.getQuantityString(R.plurals.filecount_recents, count, count));
					else infoView.setSectionText(align, resources.getString(R.string.filecount_norecent));
				}
				else
				{
					// Check number of tags
					if (count > 0) infoView.setSectionText(align, resources.getQuantityString(R.plurals.filecount_tags, count, count));
					else infoView.setSectionText(align, resources.getString(R.string.filecount_empty));
				}
			}
			else
			{
				// Object count is not counted
				infoView.setSectionText(align, resources.getString(R.string.filecount_long));
			}
		}
	}

	/**
	 * Sets the state without forwarding it to the listener; only the call that cleared the flag
	 * restores it, even if setChecked throws.
	 */
	private final void applyChecked(boolean checked)
	{
		// Did we ignore last change due to list reusal
		boolean ignored = ignoreChecks.compareAndSet(true, false);

		try
		{
			// Change the checkbox state
			setChecked(checked);
		}
		finally
		{
			// Release ignored state
			if (ignored)
			{
				ignoreChecks.set(true);
			}
		}
	}

	/**
	 * Returns true only when sizes were changed. Example: base width 48 at scale 1.25 becomes
	 * Math.round(60.0) = 60, and base text 14px becomes 17.5px.
	 */
	private boolean applyScale()
	{
		// Get actual scale factor
		float scale = list.getItemHeight();
		boolean changed = false;

		// Check if layout was scaled
		synchronized (this.scale)
		{
			// Exact float comparison: any difference re-applies all sizes.
			if (getScale() != scale)
			{
				// Scale resources
				ViewGroup.LayoutParams params = thumb.getLayoutParams();

				// Scale thumbnail base size
				params.width = Math.round(baseWidth * scale);
				params.height = Math.round(baseHeight * scale);

				thumb.setLayoutParams(params);

				// Scale checkBox size
				ViewGroup.LayoutParams checkParams = checkBox.getLayoutParams();

				// Apply same height of the thumbnail
				checkParams.height = params.height;

				checkBox.setLayoutParams(checkParams);

				// Apply scale to the textviews
				nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * scale);
				infoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseInfoTextSize * scale);

				// Save scale factor
				this.scale.set(scale);
				changed = true;
			}
		}

		return changed;
	}

	public final float getScale()
	{
		return (Float)scale.get();
	}

	@Override
	public final void setOwnEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
	}
	@Override
	public final boolean isChecked()
	{
		return checkBox != null ? checkBox.isChecked() : false;
	}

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

	/**
	 * Toggling here passes through onCheckedChanged and therefore reaches the adapter's listener.
	 */
	@Override
	public final void onClick(View sender)
	{
		// Toggle only when the checkbox is shown
		if (checkBox.getVisibility() == VISIBLE)
		{
			// Toggle check
			toggle();
		}
	}

	@Override
	protected final int[] onCreateDrawableState(int extraSpace)
	{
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
