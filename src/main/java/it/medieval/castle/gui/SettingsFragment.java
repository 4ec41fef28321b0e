/*
 * Settings screen backed by an XML preference hierarchy. onCreate inflates it, binds list and
 * edit-text entries to onPreferenceChange, and calls that method once with each current value so
 * summaries are filled at start. Click-only entries are routed to onPreferenceClick, which opens
 * dialogs or activities or resets the stored mode. onPreferenceChange formats summaries and
 * validates edit-text input, returning false either to reject input or to save a normalized text
 * in its place. Between onResume and onPause the fragment also watches shared preferences and
 * shows a restart toast for a fixed set of keys.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.EditText;

import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.file_filetype.A_FileType;
import it.medieval.castle.gui.file_mimetype.A_MimeType;
import it.medieval.castle.gui.thumbnail.ThumbConfig;
import it.medieval.castle.gui.viewsettings.ViewSettingsDialog;
import it.medieval.castle.gui.widget.PercentagePreference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public final class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

  // Watched preferences whose change is notified to the user
  private static final String[] watchedKeys = { "cfg_tree_hidden", "cfg_tree_archive",
      "cfg_cache_mount", "cfg_cache_size", "cfg_thumb_mount",
      "cfg_thumb_size", "cfg_thumb_scale", "cfg_thumb_cache",
      "cfg_thumb_frame", "cfg_thumb_dtime" };

  /**
   * Maps nested PreferenceScreen keys to drawable ids, autoboxed to Integer. setDialogIcon reads
   * it, and onActivityCreated walks its keys.
   */
  private static final HashMap iconsByKey = new HashMap();
  static {
    iconsByKey.put("cfg_ui", R.drawable.settings_user_interface);
    iconsByKey.put("cfg_ie", R.drawable.settings_internal_engine);
    iconsByKey.put("cfg_gfx", R.drawable.settings_graphics);
  }

  /**
   * Set in onCreate and null when the XML lacks the key. The handlers compare preferences with
   * these fields by identity and check for null first.
   */
  private SwitchPreference themePreference;
  private Preference modePreference;
  private Preference viewSettingsPreference;
  private Preference fileTypePreference;
  private Preference mimeTypePreference;
  private Preference manageButtonsPreference;
  private Preference masterPasswordPreference;
  private PercentagePreference thumbScalePreference;

  // Update master password preference
  private final void updateMasterPasswordSummary() {
    // Also runs in onResume, so the summary is current after returning from the master password
    // activity.
    if (masterPasswordPreference != null) {
      // Refresh current status
      masterPasswordPreference.setSummary((A_MasterPassword.hasMasterPassword(getActivity())) ?
          R.string.sum_master_password_changed : R.string.sum_master_password_unchanged);
    }
  }

  // Check that a text is empty or parses as an int
  private static boolean isIntegerOrEmpty(String text) {
    // A value outside int range, such as "3000000000", throws and is rejected like any other
    // non-number.
    try {
      // Empty text counts as valid; the callers then treat it as 0.
      if (!text.isEmpty()) {
        Integer.parseInt(text);
      }
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  // Set dialog icon
  private static void setDialogIcon(Preference preference) {
    // Only nested screens own a dialog. getDialog stays null until that screen is shown, and then
    // nothing is set.
    if (preference instanceof PreferenceScreen) {
      Dialog dialog = ((PreferenceScreen)preference).getDialog();
      if (dialog != null) {
        // A key with no icon entry gives null and is left alone.
        Integer resId = (Integer)iconsByKey.get(preference.getKey());
        if (resId != null) {
          dialog.getActionBar().setIcon(resId.intValue());
        }
      }
    }
  }

  // Set mode preference status
  private final void setModeEnabled(boolean enabled) {
    // Acts only on a real change, so repeated calls neither reload nor recolor the drawable.
    if (modePreference.isEnabled() != enabled) {
      // mutate gives this drawable its own state, so dimming it does not alter other uses of the
      // same resource.
      Drawable drawable = getResources().getDrawable(R.drawable.settings_reset_mode).mutate();
      ViewEnabler.setDrawableEnabled(drawable, enabled);
      modePreference.setEnabled(enabled);
      modePreference.setIcon(drawable);
    }
  }

  // Bind a list preference
  private final ListPreference bindListPreference(String key) {
    ListPreference preference = null;
    Preference value = findPreference(key);
    if (value instanceof ListPreference) {
      preference = (ListPreference)value;
      preference.setOnPreferenceChangeListener(this);
      // Fills the summary from the stored value. A null or unmatched value leaves the XML summary
      // in place, and the return value is ignored.
      onPreferenceChange(preference, preference.getValue());
    }
    return preference;
  }

  // Bind an edit text preference
  private final EditTextPreference bindEditTextPreference(String key) {
    EditTextPreference preference = null;
    Preference value = findPreference(key);
    if (value instanceof EditTextPreference) {
      preference = (EditTextPreference)value;
      preference.setOnPreferenceChangeListener(this);
      // Runs the same rules as typed input. A stored text that normalizes differently is rewritten
      // through setText when the screen opens; for example, frame "25" becomes the default.
      onPreferenceChange(preference, preference.getText());
    }
    return preference;
  }

  // (Override) Activity created
  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Sets icons on nested screen dialogs that already exist when the activity is created. A key
    // missing from the XML yields null, which fails the instanceof test in setDialogIcon.
    for (Iterator i = iconsByKey.keySet().iterator(); i.hasNext(); ) {
      Preference preference = findPreference((String)i.next());
      setDialogIcon(preference);
    }
  }

  // (Override) Create
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Inflate base
    super.onCreate(savedInstanceState);
    // Must come before every findPreference below, since each lookup needs the inflated hierarchy.
    addPreferencesFromResource(R.xml.fragment_settings);

    // Bind list preference changes
    bindListPreference("cfg_tabmode");
    bindListPreference("cfg_pbap_vcard");
    bindListPreference("cfg_cache_mount");
    bindListPreference("cfg_thumb_mount");

    // Bind edit text preference chages
    bindEditTextPreference("cfg_cache_size");
    bindEditTextPreference("cfg_thumb_size");
    bindEditTextPreference("cfg_thumb_frame");
    bindEditTextPreference("cfg_thumb_delay");
    bindEditTextPreference("cfg_thumb_cache");
    bindEditTextPreference("cfg_thumb_dtime");

    // Obtain theme preference
    themePreference = (SwitchPreference)findPreference("cfg_theme");
    if (themePreference != null) {
      // Unlike the list and text entries, the switch gets no initial onPreferenceChange call; its
      // listener reacts only to toggles.
      themePreference.setOnPreferenceChangeListener(this);
    }

    // Obtain mode preference
    modePreference = findPreference("cfg_mode");
    if (modePreference != null) {
      // The reset entry is clickable only while a cfg_mode value is stored.
      boolean contains = modePreference.getSharedPreferences().contains("cfg_mode");
      if (contains) {
        modePreference.setOnPreferenceClickListener(this);
      }
      // Needed even when nothing is stored: if the XML leaves the entry enabled, this disables it
      // and swaps in the dimmed icon.
      setModeEnabled(contains);
    }

    // Obtain view settings preference
    viewSettingsPreference = findPreference("cfg_viewsettings");
    if (viewSettingsPreference != null) {
      viewSettingsPreference.setOnPreferenceClickListener(this);
    }

    // Obtain file-type mapping
    fileTypePreference = findPreference("cfg_file_type");
    if (fileTypePreference != null) {
      fileTypePreference.setOnPreferenceClickListener(this);
    }

    // Obtain mime-type mapping
    mimeTypePreference = findPreference("cfg_mime_type");
    if (mimeTypePreference != null) {
      mimeTypePreference.setOnPreferenceClickListener(this);
    }

    // Obtain manage buttons
    manageButtonsPreference = findPreference("cfg_managebuttons");
    if (manageButtonsPreference != null) {
      manageButtonsPreference.setOnPreferenceClickListener(this);
    }

    // Obtain master password
    masterPasswordPreference = findPreference("cfg_master_password");
    if (masterPasswordPreference != null) {
      masterPasswordPreference.setOnPreferenceClickListener(this);
    }
    // Called unconditionally; the method checks for a missing preference itself.
    updateMasterPasswordSummary();

    // Obtain thumb scale ratio
    thumbScalePreference = (PercentagePreference)findPreference("cfg_thumb_scale");
    if (thumbScalePreference != null) {
      // Fills the summary before the listener is attached. The scale branch in onPreferenceChange
      // runs only if this value arrives as a Float.
      onPreferenceChange(thumbScalePreference, thumbScalePreference.getPercentage());
      thumbScalePreference.setOnPreferenceChangeListener(this);
    }
  }

  // Pause preferences change tracking
  @Override
  public final void onPause() {
    // Pairs with the registration in onResume, so restart toasts appear only while the fragment is
    // resumed.
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }

  // (Override) Preference changed
  @Override
  public final boolean onPreferenceChange(Preference preference, Object change) {
    // Fix automatically updated options
    boolean returnValue = true;
    if ((themePreference != null) && (preference == themePreference) && (change instanceof Boolean)) {
      // View theme has changed, recreate main activity to apply
      boolean isChecked = ((Boolean)change).booleanValue();
      // The listener runs before the new value is saved, so a stored value that differs from
      // isChecked marks a real toggle. The new value is also the third argument here. The activity
      // is recreated so the theme applies.
      if (Preferences.getBoolean(getActivity(), "cfg_theme", isChecked) != isChecked) {
        getActivity().recreate();
      }
    } else if ((thumbScalePreference != null) && (preference == thumbScalePreference) && (change instanceof Float)) {
      // Summary shows <x>% (<n>x<n>) where <n> is the actual square size thumbnails will be scaled to
      float percentage = ((Float)change).floatValue();
      double dimension = ThumbConfig.computeScale(getResources().getDisplayMetrics(), percentage);
      // For example, 50.0 percent with a computed 96.0 renders as "50.00% (96x96)", and the change
      // is still accepted.
      thumbScalePreference.setSummary(String.format("%1$.2f%% (%2$.0fx%2$.0f)", percentage, dimension));
    } else if ((preference instanceof ListPreference) && (change instanceof String)) {
      // Update summary for list type preferences
      ListPreference preferences = (ListPreference)preference;
      // findIndexOfValue gives -1 for a value not among the entry values; the previous summary
      // then stays.
      int index = preferences.findIndexOfValue((String)change);
      if (index != -1) {
        preferences.setSummary(preferences.getEntries()[index]);
      }
    } else if ((preference instanceof EditTextPreference) && (change instanceof String)) {
      // Normalize summary and input for edit text preference
      EditTextPreference preferences = (EditTextPreference)preference;
      // The EditText's tag picks the rule below. An untagged field matches no branch, so normalize
      // equals change and the text is saved as typed.
      EditText field = preferences.getEditText();
      String normalize = (String)change;
      // Text that is not an int is rejected, so the stored value stays as it was.
      if (Arrays.asList("size", "time", "frame", "thumb", "second").contains(field.getTag())
          && !isIntegerOrEmpty(normalize)) {
        return false;
      }
      if ("size".equals(field.getTag())) {
        // Empty input means 0 and negatives clamp to 0. Zero shows the dynamic-space summary;
        // otherwise "2048" shows "2,048 MiB", grouped per the default locale.
        int value = Integer.valueOf((normalize.isEmpty()) ? "0" : normalize).intValue();
        if (value < 0) {
          value = 0;
        }
        normalize = Integer.toString(value);
        if ("0".equals(normalize)) {
          preferences.setSummary(R.string.sum_dynamic_space);
        } else {
          preferences.setSummary(String.format("%,d", Integer.valueOf(value)) + " MiB");
        }
      } else if ("time".equals(field.getTag())) {
        int value = Integer.valueOf((normalize.isEmpty()) ? "0" : normalize).intValue();
        if (value < 0) {
          value = 0;
        }
        normalize = Integer.toString(value);
        if ("0".equals(normalize)) {
          // Zero, from empty, negative or typed input, is replaced by the key's default. That
          // default is cast to String and parsed below, so it must be a String holding an int.
          normalize = (String)Preferences.getDefault(preferences.getKey());
        }
        value = Integer.valueOf(normalize).intValue();
        preferences.setSummary(String.format("%,d", Integer.valueOf(value)) + " ms");
      } else if ("frame".equals(field.getTag())) {
        int value = Integer.valueOf((normalize.isEmpty()) ? "0" : normalize).intValue();
        // Outside 2..20, including empty input, the default replaces the value. For example, "1"
        // or "25" fall back, while "8" stays and is shown through the sum_video_frames plural.
        if ((value < 2) || (value > 20)) {
          normalize = (String)Preferences.getDefault(preferences.getKey());
        } else {
          normalize = Integer.toString(value);
        }
        value = Integer.valueOf(normalize).intValue();
        preferences.setSummary(getResources().getQuantityString(R.plurals.sum_video_frames, value, Integer.valueOf(value)));
      } else if ("thumb".equals(field.getTag())) {
        // Zero, from empty or negative input, means no item limit and gets the unlimited summary
        // instead of a count.
        int value = Integer.valueOf((normalize.isEmpty()) ? "0" : normalize).intValue();
        if (value < 0) {
          value = 0;
        }
        normalize = Integer.toString(value);
        preferences.setSummary((value == 0) ? getResources().getText(R.string.sum_unlimited_items) :
            getResources().getQuantityString(R.plurals.sum_cache_items, value, Integer.valueOf(value)));
      } else if ("second".equals(field.getTag())) {
        // Same clamping as the thumb rule, but positive values are shown with the seconds plural.
        int value = Integer.valueOf((normalize.isEmpty()) ? "0" : normalize).intValue();
        if (value < 0) {
          value = 0;
        }
        normalize = Integer.toString(value);
        preferences.setSummary((value == 0) ? getResources().getText(R.string.sum_unlimited_items) :
            getResources().getQuantityString(R.plurals.sum_cache_seconds, value, Integer.valueOf(value)));
      }
      // When normalizing changed the text, the typed value is refused and the normalized text is
      // saved through setText instead. For example, "007" in a size field is stored as "7", and
      // "-3" as "0".
      if (!normalize.equals(change)) {
        returnValue = false;
        preferences.setText(normalize);
      }
    }
    return returnValue;
  }

  // (Override) Preference clicked
  @Override
  public final boolean onPreferenceClick(Preference preference) {
    // Each branch matches by identity against the fields set in onCreate, and the first match
    // wins.
    if ((viewSettingsPreference != null) && (preference == viewSettingsPreference)) {
      // Launch view settings dialog
      ViewSettingsDialog.newInstance((UUID)null, (String)null).showDialog(getFragmentManager());
    } else if ((fileTypePreference != null) && (preference == fileTypePreference)) {
      // Launch file-type mapping
      Intent intent = new Intent(getActivity(), A_FileType.class);
      startActivityForResult(intent, 273);
    } else if ((mimeTypePreference != null) && (preference == mimeTypePreference)) {
      // Launch mime-type mapping
      Intent intent = new Intent(getActivity(), A_MimeType.class);
      startActivityForResult(intent, 546);
    } else if ((manageButtonsPreference != null) && (preference == manageButtonsPreference)) {
      // Launch manage buttons dialog
      (new ToolbarConfigDialog()).showDialog(getFragmentManager());
    } else if ((masterPasswordPreference != null) && (preference == masterPasswordPreference)) {
      // Launch master password edit
      Intent intent = new Intent(getActivity(), A_MasterPassword.class);
      intent.putExtra("edit_mode", true);
      // The master password summary is refreshed in onResume once this activity returns.
      startActivityForResult(intent, 819);
    } else if ((modePreference != null) && (preference == modePreference)) {
      // Reset mode
      modePreference.getEditor().remove("cfg_mode").apply();
      modePreference.setOnPreferenceClickListener(null);
      setModeEnabled(false);
    }
    // Reports every click as handled, including clicks that matched no branch.
    return true;
  }

  // (Override) Preference tree clicked
  @Override
  public final boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    // super may open a nested screen's dialog, so the icon is set after it returns. For other
    // preferences setDialogIcon does nothing.
    boolean result = super.onPreferenceTreeClick(preferenceScreen, preference);
    setDialogIcon(preference);
    return result;
  }

  // (Override) Resume
  @Override
  public final void onResume() {
    super.onResume();
    // Refreshed before listening resumes, so a master password set while paused is shown.
    updateMasterPasswordSummary();
    // Registered only while resumed; onPause removes it.
    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  // (Override) Shared preference changed
  @Override
  public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Notify user that the preference changes need a restart to apply
    if (Arrays.asList(watchedKeys).contains(key)) {
      // Any write to a watched key while registered triggers it, including a normalized setText
      // write from onPreferenceChange, such as the cfg_cache_size rewrite.
      Toasts.showToast(getActivity(), R.string.str_restart_to_apply, R.string.str_more_info,
          R.drawable.action_info_outline);
    }
  }
}
