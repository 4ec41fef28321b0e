/*
 * Bread crumb that inflates a home thumb, a horizontal scroll view and a crumb container, and
 * observes a PathListAdapter through a data-set observer. The observer is registered when an
 * adapter is set, and again or removed as the view attaches to or detaches from a window.
 * observerRegistered keeps each registration paired with at most one unregistration. Clicks are
 * forwarded to the BreadCrumbListener with the view's tag as the FileItem.
 */
package it.medieval.castle.gui.file_explorer.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.cache.PathListAdapter;
import it.medieval.castle.gui.widget.ThumbView;

public final class PathBreadCrumb extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Package-visible, so other classes in this package can reach the inflated children and the
	 * adapter.
	 */
	ThumbView homeThumb;
	PBCHorizontalScrollView scrollView;
	LinearLayout crumbContainer;
	PathListAdapter adapter;
	private BreadCrumbListener clickListener;
	private final CrumbDataObserver dataObserver;
	private boolean observerRegistered;
	final LayoutInflater inflater;

	public PathBreadCrumb(Context context) {
		super(context);
		this.initView(context);
		this.dataObserver = new CrumbDataObserver(this);
		this.inflater = LayoutInflater.from(context);
	}

	public PathBreadCrumb(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView(context);
		this.dataObserver = new CrumbDataObserver(this);
		this.inflater = LayoutInflater.from(context);
	}

	public PathBreadCrumb(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initView(context);
		this.dataObserver = new CrumbDataObserver(this);
		this.inflater = LayoutInflater.from(context);
	}

	//
	//	Init view

	private final void initView(Context context) {
		// initView runs before the inflater field is assigned, so it fetches its own inflater from
		// the system service.
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(2130903133, this);

		this.homeThumb = (ThumbView) this.findViewById(R.id.__fe_path_bread_crumb_home_thumb);
		this.scrollView = (PBCHorizontalScrollView) this.findViewById(R.id.__fe_path_bread_crumb_scrollview);
		this.crumbContainer = (LinearLayout) this.findViewById(R.id.__fe_path_bread_crumb_container);

		this.homeThumb.setOnClickListener(this);
		this.homeThumb.setOnLongClickListener(this);
	}

	//
	//	Save and restore state methods

	public final void restoreState(Bundle savedState) {
		this.scrollView.restoreState(savedState);
	}

	public final void saveState(Bundle state) {
		this.scrollView.saveState(state);
	}

	//
	//	Set the adapter and the click listener

	public final void setAdapter(PathListAdapter adapter) {
		// A null adapter is ignored and the current one is kept. The old adapter is unregistered
		// only if the observer is on it. The new one is registered even while detached, and it is
		// also stored as this view's tag.
		if (adapter != null) {
			if (this.adapter != null && this.observerRegistered) {
				this.adapter.unregisterDataSetObserver(this.dataObserver);
			}
			adapter.registerDataSetObserver(this.dataObserver);
			this.observerRegistered = true;
			this.adapter = adapter;
			this.setTag(adapter);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restores the registration after a detach; the flag avoids registering twice when
		// setAdapter already ran while detached.
		if (this.adapter != null && !this.observerRegistered) {
			this.adapter.registerDataSetObserver(this.dataObserver);
			this.observerRegistered = true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (this.adapter != null && this.observerRegistered) {
			this.adapter.unregisterDataSetObserver(this.dataObserver);
			this.observerRegistered = false;
		}
	}

	public final void setClickListener(BreadCrumbListener listener) {
		this.clickListener = listener;
	}

	//
	//	OnClickListeners methods

	@Override
	public final void onClick(View view) {
		// The tag must be a FileItem or null, or the cast throws ClassCastException; false marks a
		// short click.
		if (view != null && this.clickListener != null) {
			this.clickListener.onSelectionChanged((FileItem) view.getTag(), false);
		}
	}

	@Override
	public final boolean onLongClick(View view) {
		// The long click counts as consumed only when a listener received it.
		if (view != null && this.clickListener != null) {
			this.clickListener.onSelectionChanged((FileItem) view.getTag(), true);
			return true;
		}
		return false;
	}
}
