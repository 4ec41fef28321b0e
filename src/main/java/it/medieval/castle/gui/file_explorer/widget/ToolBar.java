/*
 * Tool bar for file operations. populate rebuilds the action row with one evenly weighted button
 * per operation whose rule is true, taking icons and labels from the static resource maps, and
 * changes its height when labels are toggled. show and hide slide it along translationY between 0
 * and expandedHeight, with durations in proportion to the distance left. The label group hides at
 * narrow measured widths, and setSelectionCount writes a plural count text.
 */
package it.medieval.castle.gui.file_explorer.widget;

import static it.medieval.castle.gui.FileOperation.*;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.FileOperation;
import it.medieval.castle.gui.dialog.EnabledControl;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.drag.FileOperationDragHandler;

import java.util.HashMap;
import java.util.Map;

public final class ToolBar extends LinearLayout implements EnabledControl {

	/**
	 * Both maps must hold the same keys: populate unboxes the lookups into int, so an enabled
	 * operation missing from either map throws NullPointerException.
	 */
	private static final Map<FileOperation, Integer> ICON_RES, LABEL_RES;
	static {
		ICON_RES = new HashMap<FileOperation, Integer>();
		ICON_RES.put(FO_CLIPBOARD, 2130837520);
		ICON_RES.put(FO_ADDBOOK, 2130837519);
		ICON_RES.put(FO_DELETE, 2130837522);
		ICON_RES.put(FO_RENAME, 2130837526);
		ICON_RES.put(FO_COMPRESS, 2130837521);
		ICON_RES.put(FO_EXTRACT, 2130837523);
		ICON_RES.put(FO_SHARE, 2130837527);
		ICON_RES.put(FO_INFO, 2130837525);
		ICON_RES.put(FO_HIDE, 2130837524);

		LABEL_RES = new HashMap<FileOperation, Integer>();
		LABEL_RES.put(FO_CLIPBOARD, 2131297007);
		LABEL_RES.put(FO_ADDBOOK, 2131297008);
		LABEL_RES.put(FO_DELETE, 2131297009);
		LABEL_RES.put(FO_RENAME, 2131297010);
		LABEL_RES.put(FO_COMPRESS, 2131297011);
		LABEL_RES.put(FO_EXTRACT, 2131297012);
		LABEL_RES.put(FO_SHARE, 2131297013);
		LABEL_RES.put(FO_INFO, 2131297014);
		LABEL_RES.put(FO_HIDE, 2131297015);
	}

	private final int compactWidth;
	/**
	 * Starts true; populate changes the height only when the requested label setting differs from
	 * it.
	 */
	private boolean labelsVisible;
	/**
	 * Full slide distance for show and hide, shifted by collapseStep whenever label visibility
	 * changes.
	 */
	private float expandedHeight;
	private float collapseStep;
	private ObjectAnimator animator;
	/**
	 * Read by show and hide; when both are null, the current visibility decides whether anything
	 * happens.
	 */
	Boolean showRequested;
	Boolean hideRequested;
	private LayoutInflater inflater;
	private TextView countText;
	private LinearLayout labelGroup;
	private LinearLayout actionRow;

	public ToolBar(Context context) {
		super(context);
		this.initView(context);
		this.labelsVisible = true;
		this.expandedHeight = this.getResources().getDimension(2131427330);
		this.collapseStep = this.getResources().getDimension(2131427331);
		this.compactWidth = this.getResources().getDimensionPixelSize(2131427332);
	}

	public ToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView(context);
		this.labelsVisible = true;
		this.expandedHeight = this.getResources().getDimension(2131427330);
		this.collapseStep = this.getResources().getDimension(2131427331);
		this.compactWidth = this.getResources().getDimensionPixelSize(2131427332);
	}

	public ToolBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initView(context);
		this.labelsVisible = true;
		this.expandedHeight = this.getResources().getDimension(2131427330);
		this.collapseStep = this.getResources().getDimension(2131427331);
		this.compactWidth = this.getResources().getDimensionPixelSize(2131427332);
	}

	//
	//	Init view

	private final void initView(Context context) {
		// Resolves the theme's actionModeSplitBackground attribute to a resource id for the
		// background; the stored inflater is reused by populate.
		final TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.actionModeSplitBackground, value, true);
		this.setBackgroundResource(value.resourceId);
		this.inflater = LayoutInflater.from(context);

		this.inflater.inflate(2130903137, this);
		this.labelGroup = (LinearLayout) this.findViewById(R.id.__fe_tool_bar_label_group);
		this.actionRow = (LinearLayout) this.findViewById(R.id.__fe_tool_bar_action_row);
		this.countText = (TextView) this.findViewById(R.id.__fe_tool_bar_count_text);
	}

	//
	//	Copy the known labels and icons into the given map

	public static final void addLabels(Map<FileOperation, Integer> labels) { if (labels != null) labels.putAll(LABEL_RES); }
	/**
	 * Both copy methods ignore a null map and overwrite entries already present for the same
	 * operation.
	 */
	public static final void addIcons(Map<FileOperation, Integer> icons) { if (icons != null) icons.putAll(ICON_RES); }

	//
	//	Set the selected items count

	public final void setSelectionCount(int count) {
		if (this.countText != null) {
			// A negative count selects the second plural resource, and the absolute value picks
			// the plural form and fills the format argument; for example, -3 uses the second
			// resource with quantity 3.
			final int abs = Math.abs(count);
			this.countText.setText(this.getResources().getQuantityString(
				count < 0 ? 2131558411 : 2131558410, abs, abs
			));
		}
	}

	//
	//	Populate the ToolBar with the selection rules

	public final void populate(Map<FileOperation, Boolean> rules, boolean showLabels, OnClickListener listener) {

		// Rebuilt from scratch on each call, so buttons for operations that are no longer enabled
		// disappear.
		this.actionRow.removeAllViews();

		// Load currently enabled file operations
		for (Map.Entry<FileOperation, Boolean> rule : rules.entrySet()) {
			if (rule.getValue() == Boolean.TRUE && rule.getKey() instanceof FileOperation) {

				final FileOperation operation = (FileOperation) rule.getKey();
				final int icon = ICON_RES.get(operation);
				final int label = LABEL_RES.get(operation);

				// Inflated without a parent; addView gives it this row's LinearLayout params,
				// which the cast below relies on.
				final View item = this.inflater.inflate(2130903138, null);
				item.setOnDragListener(new FileOperationDragHandler(operation));

				final ImageView iconView = (ImageView) item.findViewById(R.id.__fe_tool_bar_button_icon);
				final TextView labelView = (TextView) item.findViewById(R.id.__fe_tool_bar_button_label);
				iconView.setImageResource(icon);
				item.setTag(operation);
				iconView.setTag(operation);

				if (showLabels) {
					labelView.setTag(operation);
					labelView.setText(label);
				} else {
					labelView.setVisibility(View.GONE);
				}

				item.setOnClickListener(listener);
				this.actionRow.addView(item);

				final LayoutParams params = (LayoutParams) item.getLayoutParams();
				// Zero width with weight 1 splits the row evenly among the enabled buttons.
				params.width = 0;
				params.weight = 1.0f;
				params.height = LayoutParams.MATCH_PARENT;
				item.setLayoutParams(params);
			}
		}

		// Resize the toolbar height if labels visibility changed
		if (this.labelsVisible != showLabels) {
			// The view must already have layout params. The height moves by collapseStep rounded
			// to whole pixels, while expandedHeight moves by the exact amount; with collapseStep
			// 24.4, hiding labels lowers the height by 24 and expandedHeight by 24.4.
			final ViewGroup.LayoutParams params = this.getLayoutParams();
			final float resize = showLabels ? this.collapseStep : -this.collapseStep;

			params.height += Math.round(resize);
			this.setLayoutParams(params);
			this.labelsVisible = showLabels;
			this.expandedHeight += resize;
		}
	}

	public final void showAnimated() { this.show(true); }
	public final void hideAnimated() { this.hide(true); }

	//
	//	Show\hide the toolbar

	public final void show(boolean animated) {

		// Check whether the toolbar should appear
		if (this.showRequested == Boolean.TRUE ||
		  (this.showRequested == null &&
		   this.hideRequested == null &&
		   this.getVisibility() == View.VISIBLE)) {
			// Skips when a show is already requested, or when nothing is requested and the bar is
			// already visible.
			return;
		}

		// Listeners are removed before cancelling, so the superseded animation's listener is not
		// called back.
		if (this.animator != null) {
			this.animator.removeAllListeners();
			this.animator.cancel();
		}

		final float maxScroll = this.expandedHeight;
		// translationY is clamped into 0..expandedHeight, so an interrupted hide reverses from
		// where it stopped.
		float currentScroll = this.getTranslationY();
		if (currentScroll < 0.0f) currentScroll = 0.0f;
		if (currentScroll > maxScroll) currentScroll = maxScroll;

		this.animator = ObjectAnimator.ofFloat(this, "translationY", maxScroll, 0.0f);
		// With expandedHeight 120 and translationY 60, the duration is 60/120*200 = 100 ms.
		// setFloatValues then replaces the start value given to ofFloat with the current offset.
		this.animator.setDuration(Math.round((currentScroll / maxScroll) * 200.0f));
		this.animator.addListener(new ToolBarVisibilityListener(this, true));
		this.animator.setFloatValues(currentScroll, 0.0f);

		if (animated) {
			this.animator.start();
		} else {
			// Without animation the bar is made visible first, then end() jumps to translation 0
			// and still notifies the attached listener.
			this.setVisibility(View.VISIBLE);
			this.animator.end();
		}
	}

	public final void hide(boolean animated) {

		// Check whether the toolbar should disappear
		if (this.hideRequested == Boolean.TRUE ||
		  (this.showRequested == null &&
		   this.hideRequested == null &&
		   this.getVisibility() == View.GONE)) {
			// Mirror of show: skips when a hide is requested, or when nothing is requested and the
			// bar is already GONE.
			return;
		}

		if (this.animator != null) {
			this.animator.removeAllListeners();
			this.animator.cancel();
		}

		final float minScroll = this.expandedHeight;
		float currentScroll = this.getTranslationY();
		if (currentScroll < 0.0f) currentScroll = 0.0f;
		if (currentScroll > minScroll) currentScroll = minScroll;

		this.animator = ObjectAnimator.ofFloat(this, "translationY", 0.0f, minScroll);
		// With translationY 90 of 120, the remaining fraction is 1 - 0.75 = 0.25, giving 50 ms
		// from 90 to 120.
		this.animator.setDuration(Math.round((1.0f - (currentScroll / minScroll)) * 200.0f));
		this.animator.addListener(new ToolBarVisibilityListener(this, false));
		this.animator.setFloatValues(currentScroll, minScroll);

		if (animated) {
			this.animator.start();
		} else {
			// Without animation the translation reaches expandedHeight before the bar becomes
			// GONE.
			this.animator.end();
			this.setVisibility(View.GONE);
		}
	}

	//
	//	Re-layout based on tool-bar current measured width

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (this.labelGroup != null) {
			// Decided after the superclass pass, and a width equal to compactWidth already counts
			// as narrow; a visibility change here requests a new layout.
			this.labelGroup.setVisibility(this.getMeasuredWidth() <= this.compactWidth ? View.GONE : View.VISIBLE);
		}
	}

	//
	//	Changes only the enabled state of the toolbar itself

	@Override
	public final void setOwnEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	//
	//	Enable/disable the toolbar

	@Override
	public final void setEnabled(boolean enabled) {
		ViewEnabler.setViewEnabled(this, enabled);
	}
}
