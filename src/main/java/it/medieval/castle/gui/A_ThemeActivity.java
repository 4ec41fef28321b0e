package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Base class for all <code>Activity</code> sub-classes requiring correct theme
 * handling.
 */
public class A_ThemeActivity extends A_License {

	/**
	 * Bi-dimensional array with resources' identifiers for the
	 * different themes available in the application.
	 */
	private static final int[][] themeIds = { { R.style.theme__lightDark, R.style.theme__deviceDefault },
	 { R.style.theme__darkLight, R.style.theme__deviceDefault_light } };
	
	/**
	 * Index of the theme group declared for this activity.
	 */
	private int themeIndex;
	
	/**
	 * Real theme that was specified when calling <code>setTheme()</code> for 
	 * this activity, maybe indirectly.
	 */
	private int appliedTheme;

	/**
	 * Set to <code>true</code> when the activity must be recreated, either
	 * on request or because the theme has changed.
	 */
	private boolean recreatePending;
	
	/**
	 * Set to <code>true</code> when <code>onCreate()</code> wasn't invoked
	 * with a saved state <code>Bundle</code>.
	 */
	private boolean freshStart;

	/**
	 * Resolves the theme to use, based on saved settings.
	 * 
	 * @param activity 
	 *    Context.
	 * @param index 
	 *    Theme index (zero or not zero).
	 * @return
	 *    Resource identifier.
	 */
	protected static final int resolveTheme(Context activity, int index) {
		// Row is the theme group from the manifest, column 0 when "cfg_theme" is true (also when
		// unset) and 1 otherwise. An index other than 0 or 1 throws
		// ArrayIndexOutOfBoundsException.
		return themeIds[index][Preferences.getBoolean(activity, "cfg_theme", true) ? 0 : 1];
	}

	/**
	 * Resolves the theme for the theme index of this activity.
	 * 
	 * @return 
	 *    See <tt>resolveTheme()</tt>.
	 */
	private final int notifyBindFailed() {
		return resolveTheme(this, themeIndex);
	}
	
	/**
	 * Called at startup to detect the theme that was specified in the AndroidManifest.xml.
	 * 
	 * @return
	 *    Zero or not zero.
	 */
	private final int detectThemeIndex() {
		try {
			// Every entry of each row is checked, so either variant of a group maps back to that
			// group's index.
			final int resId = getPackageManager().getActivityInfo(getComponentName(), 0).theme;
			for (int ix = 0; ix < themeIds.length; ++ix)
				for (int themeId : themeIds[ix])
					if (resId == themeId)
						return (ix);
		} catch (Throwable ex) {
			// Quietly ignored
		} 
		// Group 0 is used when the manifest theme matches no entry or the lookup throws.
		return (0);
	}

	/**
	 * @see android.app.Activity#onCreate()
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		themeIndex = detectThemeIndex();
		// The theme must be set before super.onCreate() so that views created during creation
		// already use it.
		setTheme(notifyBindFailed());
		super.onCreate(savedInstanceState);
		// False after a restore, so animateHomeButton() skips the animation when the activity is
		// recreated.
		freshStart = (savedInstanceState == null);
	}
	
	/**
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// A pending request is never cleared here. Otherwise a preference changed while stopped
		// makes the resolved theme differ from the applied one and schedules recreation.
		if (recreatePending == false)
			recreatePending = (notifyBindFailed() != appliedTheme);
	}
	
	/**
	 * @see android.app.Activity#onWindowFocusChanged()
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Recreation waits until the window regains focus.
		if (hasFocus && recreatePending)
			recreate();
	}
	
	/**
	 * Sets <code>recreatePending</code> to <code>true</code>.
	 */
	public final void requestRecreate() {
		this.recreatePending = true;
	}
    
	/**
	 * Disables the Action Bar home button and enables it again after 500 msec.
	 */
	protected final void enableHomeButtonLater() {
		final ActionBar bar;
		final View view;

		view = findViewById(android.R.id.content);
		bar = getActionBar();
		if ((view != null) && (bar != null)) {
			HomeButtonEnabler shared = new HomeButtonEnabler(this, bar);
			bar.setHomeButtonEnabled(false);
			view.postDelayed(shared, 500);
		}
	}

    /**
	 * Used to cause the home button to appear on activity startup.
	 */
	protected final void animateHomeButton() {
		Animator anim;
		View view;
		
		getActionBar().setHomeButtonEnabled(true);
		if (freshStart) {
			try {
				anim = AnimatorInflater.loadAnimator(this, R.animator.anim_home);
				view = findViewById(android.R.id.home);
				anim.setTarget(view);
				anim.start();
			} catch (Throwable ex) {
				// Quietly ignored
			}
		}
	}

	/**
	 * Used to save the theme applied to this activity.
	 * 
	 * @param resid
	 *    Resource identifier.
	 */
	@Override
	public void setTheme(int resid) {
		// Recorded before delegating, so the call in onCreate() also updates the theme that
		// onRestart() compares against.
		this.appliedTheme = resid;
		super.setTheme(resid);
	}
}
