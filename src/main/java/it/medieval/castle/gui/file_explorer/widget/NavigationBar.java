/*
 * Navigation header that inflates its layout into a vertical LinearLayout, binds the up, reload
 * and menu buttons, history spinner, bread crumb, select-all box and an extra row, and exposes
 * them through getters. Callers can reorder the three buttons inside the first child. After
 * changing button visibility, they call updateExtraRowVisibility to collapse the extra row.
 */
package it.medieval.castle.gui.file_explorer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.EnabledControl;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.widget.TristateCheckBox;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class NavigationBar extends LinearLayout implements EnabledControl {
	private ImageButton upButton;
	private ImageButton reloadButton;
	private ImageButton menuButton;
	private View extraRow;
	private PBCSpinner historySpinner;
	private PathBreadCrumb breadCrumb;
	private TristateCheckBox selectAllBox;

	public NavigationBar(Context context) {
		super(context);
		this.inflateLayout(context);
		this.bindViews();
	}

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.inflateLayout(context);
		this.bindViews();
	}

	public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.inflateLayout(context);
		this.bindViews();
	}

	/**
	 * The layout is attached to this view; bindViews must run afterwards because it finds the
	 * children by id.
	 */
	private final void inflateLayout(Context context) {
		this.setOrientation(LinearLayout.VERTICAL);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(2130903132, this);
	}

	private final void bindViews() {
		this.upButton = (ImageButton) this.findViewById(R.id.__fe_nav_bar_up);
		this.reloadButton = (ImageButton) this.findViewById(R.id.__fe_nav_bar_reload);
		this.menuButton = (ImageButton) this.findViewById(R.id.__fe_nav_bar_menu);
		this.extraRow = this.findViewById(R.id.__fe_nav_bar_extra);
		this.historySpinner = (PBCSpinner) this.findViewById(R.id.__fe_nav_bar_history);
		this.breadCrumb = (PathBreadCrumb) this.findViewById(R.id.__fe_nav_bar_bread_crumb);
		this.selectAllBox = (TristateCheckBox) this.findViewById(R.id.__fe_nav_bar_select_all);
	}

	public final ImageButton getUpButton() { return this.upButton; }
	public final ImageButton getReloadButton() { return this.reloadButton; }
	public final ImageButton getMenuButton() { return this.menuButton; }
	public final PBCSpinner getHistorySpinner() { return this.historySpinner; }
	public final PathBreadCrumb getBreadCrumb() { return this.breadCrumb; }
	public final TristateCheckBox getSelectAllBox() { return this.selectAllBox; }

	/**
	 * Positions are sort keys, not indexes: the TreeMap orders them from largest to smallest and
	 * each view is inserted at index 0, so the smallest key ends up first. Example: pos1=2,
	 * pos2=0, pos3=1 inserts menu, then up, then reload, giving reload, up, menu. Equal keys
	 * replace one another, so a button sharing a position is removed and not added back.
	 */
	public final void reorderButtons(int pos1, int pos2, int pos3) {
		Map<Integer, View> order = new TreeMap<Integer, View>(Collections.reverseOrder());
		order.put(pos1, this.menuButton);
		order.put(pos2, this.reloadButton);
		order.put(pos3, this.upButton);

		// Assumes the first three children of the first child are the three buttons; they are
		// removed first because a view that still has a parent cannot be added again.
		ViewGroup toolBar = (ViewGroup) this.getChildAt(0);
		for (int child = 0; child < 3; child++)
			toolBar.removeViewAt(0);

		for (View view : order.values())
			toolBar.addView(view, 0);
	}

	/**
	 * The extra row becomes GONE only when none of the three buttons is VISIBLE; INVISIBLE buttons
	 * count as hidden.
	 */
	public final void updateExtraRowVisibility() {
		boolean visibility = this.menuButton.getVisibility() == View.VISIBLE ||
						   this.reloadButton.getVisibility() == View.VISIBLE ||
						   this.upButton.getVisibility() == View.VISIBLE;
		this.extraRow.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	/**
	 * Changes only this view's own enabled flag, unlike setEnabled, which goes through
	 * ViewEnabler.
	 */
	@Override
	public final void setOwnEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	@Override
	public final void setEnabled(boolean enabled) {
		ViewEnabler.setViewEnabled(this, enabled);
	}
}
