package it.medieval.castle.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import it.medieval.castle.util.MediaUtils;

/**
 * Simple wrapper for settings preferences.
 */

public final class Preferences
{
/*- Public const members. --------------------------------------------------*/
	
	/**
	 * The default supported checksum algorithms.
	 */
	
	public static final Set checksumAlgorithms =
		new HashSet(Arrays.asList("CRC32;MD5;SHA-1".split(";")));
	
	/**
	 * These bar defaults are null, so getDefault cannot tell them apart from an unknown key.
	 */
	public static final String barToolDefault = null;
	public static final String barActionDefault = null;
	public static final String barNavigationDefault = null;
	
/*- Private members. -------------------------------------------------------*/
	
	private static PrefsStore instance = null;
	
	private static final HashMap defaults = new HashMap();
	
	static
	{
		// -1 matches the value getInt returns for a missing key.
		defaults.put( "cfg_mode"          , -1                     );                  
		defaults.put( "cfg_theme"         , true                   );                  
		// Numeric settings kept as strings are read through getParsedInt or getParsedLong. "3" has
		// to stay equal to the fallback in getTabMode.
		defaults.put( "cfg_tabmode"       , "3"                    );                  
		// This is the same set object as checksumAlgorithms, so changing either one changes the
		// default too.
		defaults.put( "cfg_checksum"      , checksumAlgorithms     );                  
		defaults.put( "cfg_pbap_vcard"    , "0"                    );                  
		defaults.put( "cfg_remember"      , false                  );                  
		defaults.put( "cfg_update_book"   , true                   );                  
		defaults.put( "cfg_tooltext"      , true                   );                  
		defaults.put( "cfg_bottomab"      , false                  );                  
		defaults.put( "cfg_longback"      , false                  );                  
		defaults.put( "cfg_tree_direction", false                  );                  
		defaults.put( "cfg_bartool"       , Preferences.barToolDefault       );                  
		defaults.put( "cfg_baraction"     , Preferences.barActionDefault     );                  
		defaults.put( "cfg_barnavigation" , Preferences.barNavigationDefault );                  
		defaults.put( "cfg_tree_hidden"   , false                  );                  
		defaults.put( "cfg_tree_archive"  , false                  );                  
		defaults.put( "cfg_url_fext"      , false                  );                  
		defaults.put( "cfg_cache_mount"   , "1"                    );                  
		defaults.put( "cfg_cache_size"    , "0"                    );                  
		defaults.put( "cfg_thumb_mount"   , "1"                    );                  
		defaults.put( "cfg_thumb_size"    , "0"                    );                  
		// 45.0f matches the fixed fallback in getFloat.
		defaults.put( "cfg_thumb_scale"   , 45.0f                  );                  
		defaults.put( "cfg_thumb_cache"   , "32"                   );                  
		defaults.put( "cfg_thumb_frame"   , "5"                    );                  
		defaults.put( "cfg_thumb_dtime"   , "0"                    );                  
		defaults.put( "cfg_thumb_show"    , true                   );                  
		defaults.put( "cfg_thumb_anim"    , true                   );                  
		defaults.put( "cfg_thumb_delay"   , "1000"                 );                  
		defaults.put( "cfg_thumb_select"  , false                  );                  
	}
	
/*- Private methods. -------------------------------------------------------*/
	
	/**
	 * Get SharedPreferences from context.
	 * 
	 * @param context An instance of a context (activity, application, ...).
	 * @return The SharedPreferences instance or null.
	 */
	
	private static final SharedPreferences getDefaultPreferences(final Context context)
	{
		try {
			// The application context is used so the static store does not keep the calling
			// activity alive.
			return(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()));
		}
		catch(final Throwable t) {
			// On failure a store wrapping null is created, and every accessor then falls back to
			// its default or false.
			return(null);
		}
	}
	
	/**
	 * Get a (thread-safe) preferences instance.
	 * 
	 * @param context An instance of a context (activity, application, ...).
	 * @return A PrefsStore instance which wraps the SharedPreferences given by the context.
	 */
	
	private static synchronized PrefsStore getPreferences(final Context context)
	{
		// Only the first caller's context is used. Later contexts are ignored once the store
		// exists.
		if(instance == null)
			instance = new PrefsStore(getDefaultPreferences(context));
		
		return(instance);
	}
	
	/**
	 * Get String value.
	 * 
	 * @param context An instance of a context (activity, application, ...).
	 * @param key String key.
	 * @param def Default value to return on missing key/failure.
	 * @return String value or the default value if not found.
	 */
	
	public static final String getString(final Context context, final String key, final String def)
	{
		return(getPreferences(context).getString(key, def));
	}
	
	/**
	 * Set String value.
	 * 
	 * @param context An instance of a context (activity, application, ...).
	 * @param key String key.
	 * @param value String value.
	 * @return true on success, false otherwise.
	 */
	
	public static final boolean setString(final Context context, final String key, final String value)
	{
		return(getPreferences(context).putString(key, value));
	}
	
	/**
	 * Get String-Set value.
	 * 
	 * @param context An instance of a context (activity, application, ...).
	 * @param key String key.
	 * @param def Default value to return on missing key/failure.
	 * @return A set or the default value if not found.
	 */
	
	public static final Set getStringSet(final Context context, final String key, final Set def)
	{
		return(getPreferences(context).getStringSet(key, def));
	}
	
	/**
	 * Get Boolean value.
	 * 
	 * @param context An instance of a context (activity, application, ...).
	 * @param key String key.
	 * @param def Default value to return on missing key/failure.
	 * @return Boolean value or the default value if not found.
	 */
	
	public static final boolean getBoolean(final Context context, final String key, final boolean def)
	{
		return(getPreferences(context).getBoolean(key, def));
	}
	
	/**
	 * Set Boolean value.
	 * 
	 * @param context An instance of a context (activity, application, ...).
	 * @param key String key.
	 * @param value Boolean value.
	 * @return true on success, false otherwise.
	 */
	
	public static final boolean setBoolean(final Context context, final String key, final boolean value)
	{
		return(getPreferences(context).putBoolean(key, value));
	}
	
	/**
	 * Get Integer value.
	 * 
	 * @param context An instance of a context (activity, application, ...).
	 * @param key String key.
	 * @return Integer value or -1 if not found.
	 */
	
	public static final int getInt(final Context context, final String key)
	{
		return(getPreferences(context).getInt(key));
	}
	
	/**
	 * Set Integer value.
	 * 
	 * @param context An instance of a context (activity, application, ...).
	 * @param key String key.
	 * @param value Integer value.
	 * @return true on success, false otherwise.
	 */
	
	public static final boolean setInt(final Context context, final String key, final int value)
	{
		return(getPreferences(context).putInt(key, value));
	}
	
	/**
	 * Get Float value.
	 * 
	 * @param context An instance of a context (activity, application, ...).
	 * @param key String key.
	 * @return Float value or 45.0f if not found.
	 */
	
	public static final float getFloat(final Context context, final String key)
	{
		// The fallback is 45.0f for every key, not only cfg_thumb_scale.
		return(getPreferences(context).getFloat(key, 45.0f));
	}
	
	/**
	 * Get String value and parse to a Long value.
	 * 
	 * @param context An instance of a context (activity, application, ...).
	 * @param key String key.
	 * @param def Default value
	 * @return Long value if found, the default value otherwise.
	 */
	
	public static final long getParsedLong(final Context context, final String key, final String def)
	{
		// A non-numeric string throws NumberFormatException, which is not caught here. For example
		// "1000" gives 1000L.
		return(Long.valueOf(getString(context, key, def)));
	}
	
	/**
	 * Get String value and parse to an Integer value.
	 * 
	 * @param context An instance of a context (activity, application, ...).
	 * @param key String key.
	 * @param def Default value
	 * @return Integer value if found, the default value otherwise.
	 */
	
	public static final int getParsedInt(final Context context, final String key, final String def)
	{
		// Same parsing rule as getParsedLong. For example "32" gives 32, while "" throws.
		return(Integer.valueOf(getString(context, key, def)));
	}
	
	/**
	 * Get Tab-mode value.
	 * 
	 * @param context An instance of a context (activity, application, ...).
	 * @return Tab-mode value.
	 */
	
	public static final int getTabMode(final Context context)
	{
		return(getParsedInt(context, "cfg_tabmode", "3"));
	}
	
	/**
	 * Check if key-value pair has same value as default (or empty-ness).
	 * 
	 * @param key String key.
	 * @param value Key/Value associated.
	 * @return true if pair is equals to the default string value, false otherwise.
	 */
	
	public static final boolean isDefaultValue(String key, Object value)
	{
		// An unknown key is compared against null, since getDefault has no entry for it.
		return(MediaUtils.safeEquals(value, getDefault(key)));
	}
	
	/**
	 * Get default value associated to a key.
	 * 
	 * @param key String key.
	 * @return The default value associated to the key, or null/empty.
	 */
	
	public static final Object getDefault(String key)
	{
		// Returns null both for unknown keys and for keys whose default is null.
		return(defaults.get(key));
	}
}
