/*
 * Forwards the intent that started this activity to an external activity that can handle it.
 * onCreate copies the intent and asks the package manager for matching activities: with one match
 * it launches that activity at once, with several it lists them by label and icon, and with none
 * it simply finishes. Picking a list row hands the stored ResolveInfo to launchResolved, which
 * points the copied intent at that activity, starts it and finishes.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A_Resolver is used to choose an external application to handle an intent */
public final class A_Resolver extends ListActivity implements AdapterView.OnItemClickListener {

	// Data
	private Intent launchIntent;
	/**
	 * Raw list from queryIntentActivities, filled in onCreate; its elements are cast to
	 * ResolveInfo wherever they are read.
	 */
	private List resolveList;

	/** Create adapter for the list of applications that will handle this intent */
	private final SimpleAdapter createAdapter() {
		final PackageManager mgr = getPackageManager();
		final Drawable defIcon = mgr.getDefaultActivityIcon();

		final ArrayList<HashMap<String, Object>> list =
				new ArrayList<HashMap<String, Object>>();

        if (resolveList != null) {
        	for (Object obj : resolveList) {
        		final ResolveInfo info = (ResolveInfo)obj;

        		if (info != null) {
        			final HashMap<String, Object> map = new HashMap<String, Object>();
        			final CharSequence name = info.loadLabel(mgr);
        			final Drawable icon = info.loadIcon(mgr);

        			map.put("col_name", name != null ? name.toString() : null);
        			// Falls back to the package manager's default activity icon when an app has
        			// none, so every row shows an icon.
        			map.put("col_icon", icon != null ? icon : defIcon);
        			// Never bound to a view (only name and icon are mapped below); it is kept so
        			// onItemClick can recover which activity the row stands for.
        			map.put("col_info", info);

        			list.add(map);
        		}
        	}
        }

        final SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.
				                      launcher_grid_item,
				                      new String[] {"col_name", "col_icon"},
				                      new int[] {R.id.launcher_app_name,
								                 R.id.launcher_app_icon});
        // The icon column holds Drawable objects, so SimpleAdapter needs a custom binder to show
        // them.
        adapter.setViewBinder(new DrawableViewBinder(this));

		return adapter;
	}

	/** Launch the item resolved */
	private final void launchResolved(final ResolveInfo info) {
		if (info != null) {
			final int mode = info.activityInfo.launchMode;

	        // Return a result when the target runs as single task or single instance
	        if (mode == ActivityInfo.LAUNCH_SINGLE_TASK ||
	        				mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
	        	// Gives the caller a distinct result code when the target runs as singleTask or
	        	// singleInstance.
	        	setResult(Integer.MAX_VALUE);
	        }

	        // Start new activity
			launchIntent.setComponent(new ComponentName(
					info.activityInfo.packageName, info.activityInfo.name));

			startActivity(launchIntent);

			finish();
		}

		return;
	}

	@Override protected final void onCreate(final Bundle savedState) {

		setTheme(A_ThemeActivity.resolveTheme(this, 1));
		super.onCreate(savedState);

		launchIntent = new Intent(getIntent());
		// Clears the exclude-from-recents flag so the launched app still appears in the recent
		// tasks list.
		launchIntent.setFlags(launchIntent.getFlags() &
				(~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
		// Without an explicit component, the query matches by action, data and categories instead
		// of returning only the named activity.
		launchIntent.setComponent(null);

		final PackageManager mgr = getPackageManager();
		resolveList = mgr.queryIntentActivities(launchIntent, 0);

		if (resolveList != null && resolveList.size() > 0) {

			// Launch directly if one application
			if (resolveList.size() == 1) {
				launchResolved((ResolveInfo)resolveList.get(0));

			// Otherwise ask user
			} else {

				setTitle(R.string.actres_title);
		        setListAdapter(createAdapter());
				getListView().setOnItemClickListener(this);
			}

		// Not resolved
		} else  finish();

		return;
	}

	@Override public final void onItemClick(final AdapterView<?> parent, final View clicked,
														final int position, final long id) {
		if (parent != null) {
			final Object resolved = parent.getAdapter().getItem(position);

			// Each adapter item is the HashMap built in createAdapter.
			if (resolved instanceof HashMap<?, ?>) {
				final ResolveInfo info = (ResolveInfo)((HashMap<?, ?>)resolved).get("col_info");

				if (info != null) {
					launchResolved(info);
				}
			}
		}

		return;
	}
}
