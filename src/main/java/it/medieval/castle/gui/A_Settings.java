package it.medieval.castle.gui;

import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import it.medieval.castle.gui.viewsettings.ViewConfig;
import it.medieval.castle.gui.viewsettings.ViewSettingsDatabase;
import it.medieval.castle.util.MediaUtils;

import java.util.HashMap;
import java.util.Map;

/** A_Settings is the activity hosting the Preferences fragment */
public final class A_Settings extends A_ThemeActivity {

	// Groups of keys compared on finish, each group sets its own bit in the result

	private final static String[] mainKeys = new String[] {
		"cfg_longback", "cfg_tabmode", "cfg_tree_direction"
	};

	private final static String[] menuKeys = new String[] {
		"cfg_baraction", "cfg_barnavigation"
	};

	private final static String[] toolKeys = new String[] {
		"cfg_bartool", "cfg_tooltext"
	};

	private static final String[] iconKeys = new String[] {
		"cfg_thumb_show", "cfg_thumb_anim",
		"cfg_thumb_delay", "cfg_thumb_select"
	};

	private final static String[] anewKeys = new String[] {
		"cfg_bottomab"
	};

	// Number of bits the change flags are shifted by in the result code
	private static final int shiftBits = (int)(Math.log(1.0) /
											Math.log(2.0)) + 1;

	// Old configurations
	private HashMap<String, Object> oldMain, oldMenu, oldTool, oldIcon, oldAnew;
	private ViewConfig oldView;

	/** Extracts the change flags from a result code */
	public final static int shiftRight(final int val) {
		// shiftBits is log(1)/log(2)+1 = 1, so a result of 11 gives 5, meaning main (1) and tool
		// (4) changed.
		return (val >>> shiftBits);
	}

	/** Copy the current values of the given preferences */
	private final HashMap<String, Object> snapshotPrefs(final String[] keys) {
		final SharedPreferences prefs = PreferenceManager.
									getDefaultSharedPreferences(getApplicationContext());

		final HashMap<String, Object> map = new HashMap<String, Object>();

		// Only non-default values are copied, so an unset key and one reset to its default compare
		// equal.
		if (keys != null && prefs != null) {
			final Map<String, ?> pMap = prefs.getAll();

			if (pMap != null) {

				// Copy only values that differ from the defaults
				for (String key : keys) {

					// If the preference actually holds a value
					if (pMap.containsKey(key)) {
						final Object obj = pMap.get(key);

						if (!Preferences.isDefaultValue(key, obj)) {
							map.put(key, obj);
						}
					}
				}
			}
		}

		return map;
	}

	// Override the finish method to return what has changed
	@Override public final void finish() {

		// Get current configuration
		ViewConfig curView = null;
		int changes = 0;

		try {
			curView = ViewSettingsDatabase.getInstance().getDefault();
			// A failure while reading or comparing the view config leaves bit 8 clear.
			changes |= MediaUtils.safeEquals(oldView, curView) ? 0 : 8;
		} catch (final Throwable exc) {}

		// Get copies of prefs
		final HashMap<String, Object> curMain = snapshotPrefs(mainKeys),
									  curMenu = snapshotPrefs(menuKeys),
									  curTool = snapshotPrefs(toolKeys),
									  curIcon = snapshotPrefs(iconKeys),
									  curAnew = snapshotPrefs(anewKeys);

		// Verify what has changed
		changes |= MediaUtils.safeEquals(oldMain, curMain) ? 0 : 1;
		changes |= MediaUtils.safeEquals(oldMenu, curMenu) ? 0 : 2;
		changes |= MediaUtils.safeEquals(oldTool, curTool) ? 0 : 4;
		changes |= MediaUtils.safeEquals(oldIcon, curIcon) ? 0 : 16;
		changes |= MediaUtils.safeEquals(oldAnew, curAnew) ? 0 : 32;

		// Return items changed
		if (changes != 0) {

			// First bit is set so we can identify it from other returned codes
			changes = (changes << shiftBits) | RESULT_FIRST_USER;
		}

		// Nothing changed returns 0; otherwise, for example, flags 5 become (5 << 1) |
		// RESULT_FIRST_USER = 11.
		setResult(changes);

		// Terminate
		super.finish();

		return;
	}

	// Create fragment
	@Override protected final void onCreate(final Bundle savedState) {
		super.onCreate(savedState);

		if (savedState != null) {
			// Snapshots come from saved state after recreation so the comparison on finish still
			// uses the values from first launch.
			oldView = ViewConfig.fromJsonString(savedState.getString("arg_old_view"));
			oldMain = (HashMap<String, Object>)savedState.getSerializable("arg_old_main");
			oldMenu = (HashMap<String, Object>)savedState.getSerializable("arg_old_menu");
			oldTool = (HashMap<String, Object>)savedState.getSerializable("arg_old_tool");
			oldIcon = (HashMap<String, Object>)savedState.getSerializable("arg_old_icon");
			oldAnew = (HashMap<String, Object>)savedState.getSerializable("arg_old_anew");
		} else {
			// Get a copy of all preferences at start
			oldView = ViewSettingsDatabase.getInstance().getDefault();
			oldMain = snapshotPrefs(mainKeys);
			oldMenu = snapshotPrefs(menuKeys);
			oldTool = snapshotPrefs(toolKeys);
			oldIcon = snapshotPrefs(iconKeys);
			oldAnew = snapshotPrefs(anewKeys);
		}

		// On recreation the FragmentManager restores the fragment, so attaching it again would add
		// a duplicate.
		if (savedState == null) {

			// Attach fragment
			final FragmentTransaction transaction = getFragmentManager().beginTransaction();

			transaction.replace(android.R.id.content, new SettingsFragment());
			transaction.commit();
		}

		return;
	}

	// Save instance
	@Override public final void onSaveInstanceState(final Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// Each snapshot is saved under the key onCreate reads back; the view config is kept as a
		// string and rebuilt with fromJsonString.
		savedState.putSerializable("arg_old_main", oldMain);
		savedState.putSerializable("arg_old_menu", oldMenu);
		savedState.putSerializable("arg_old_tool", oldTool);
		savedState.putSerializable("arg_old_icon", oldIcon);
		savedState.putSerializable("arg_old_anew", oldAnew);
		savedState.putString("arg_old_view", oldView == null ? null : oldView.toString());
	}
}
