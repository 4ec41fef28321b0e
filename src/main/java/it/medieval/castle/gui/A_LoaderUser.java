/*
 * Lets the user pick one of two modes of operation and a dark or light theme. The theme comes from
 * saved instance state when the activity is recreated, otherwise from preferences. Toggling the
 * switch recreates the activity, and onSaveInstanceState carries the unsaved switch position
 * across. The theme choice is written to preferences when either button is clicked; the two mode
 * buttons then launch their mode and finish.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

public final class A_LoaderUser
	extends LoaderBaseActivity
	implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	
	private Switch themeSwitch;
	
	private Button option1Button;
	private Button option2Button;

	@Override
	public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// Recreating applies the newly chosen theme at once; the switch position survives through
		// the "theme_state" key.
		recreate();
	}
	
	@Override
	public final void onClick(final View v) {
		// Save theme settings
		Preferences.setBoolean(this, "cfg_theme", themeSwitch.isChecked());

		if (v == option1Button) {
			launchMode(1, true);
			finish();
		}
		
		if (v == option2Button) {
			launchMode(2, true);
			finish();
		}
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		final boolean useDarkTheme;
		if (savedInstanceState != null) {
			useDarkTheme = savedInstanceState.getBoolean("theme_state", false);
		} else {
			useDarkTheme = Preferences.getBoolean(this, "cfg_theme", false);
		}
		
		// setTheme must run before super.onCreate and setContentView, or the layout is built with
		// the previous theme.
		setTheme(useDarkTheme ? R.style.AppDialogTheme : R.style.AppDialogTheme_Light);
		
		super.onCreate(savedInstanceState);

		// The switch is created in code so onCreateOptionsMenu can place it in the action bar as a
		// menu item's action view.
		themeSwitch = new Switch(this);
		themeSwitch.setChecked(useDarkTheme);
		themeSwitch.setOnCheckedChangeListener(this);
		themeSwitch.setTextOn(getResources().getString(R.string.txDarkTheme));
		themeSwitch.setTextOff(getResources().getString(R.string.txLightTheme));

		// Set layout
		setContentView(R.layout.activity_user);

		option1Button = (Button)findViewById(R.id.option1);
		option2Button = (Button)findViewById(R.id.option2);
		
		option1Button.setOnClickListener(this);
		option2Button.setOnClickListener(this);
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		final MenuItem item = menu.add(Menu.NONE, 0, Menu.NONE, 2131296484);
		item.setActionView(themeSwitch);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected final void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores the current switch position, which may not yet be in preferences, so onCreate
		// restores it on recreation.
		savedInstanceState.putBoolean("theme_state", themeSwitch.isChecked());
	}
}
