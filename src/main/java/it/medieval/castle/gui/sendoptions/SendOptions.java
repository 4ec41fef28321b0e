/*
 * Per-service send options with two boolean switches, stored as JSON text under the service id in
 * the "send_options" private preferences. load parses stored text through parseJson and fromJson,
 * and falls back to defaults when nothing usable is found. save writes the JSON form from
 * toString, or removes the entry, and both methods synchronize on the class.
 */
package it.medieval.castle.gui.sendoptions;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class SendOptions {

	public boolean mimeEnabled;
	public boolean aextEnabled;

	/**
	 * Defaults: MIME enabled, aext disabled; load also returns these when there is nothing usable
	 * to read.
	 */
	private SendOptions() {
		mimeEnabled = true;
		aextEnabled = false;
	}

	public static final synchronized SendOptions load(Context context, String serviceId) {
		if (context != null && serviceId != null) {
			final SharedPreferences prefs = context.getSharedPreferences("send_options", Context.MODE_PRIVATE);
			if (prefs != null && prefs.contains(serviceId)) {
				// The stored value may be unreadable JSON; parse then returns null and the
				// defaults below are used.
				final SendOptions ret = SendOptions.parse(prefs.getString(serviceId, null));
				if (ret != null) {
					return ret;
				}
			}
		}
		return new SendOptions();
	}

	private static SendOptions parse(String prefValue) {
		return (prefValue != null) ? SendOptions.fromJson(parseJson(prefValue)) : null;
	}

	private static JSONObject parseJson(String jsonString) {
		try {
			return new JSONObject(jsonString);
		} catch (Throwable t) {
			return null;
		}
	}

	private static SendOptions fromJson(JSONObject json) {
		if (json != null) {
			try {
				final SendOptions ret = new SendOptions();
				// If mappings were deleted, assign defaults:
				if (!json.isNull("mime")) {
					ret.mimeEnabled = json.getBoolean("mime");
				}
				if (!json.isNull("aext")) {
					ret.aextEnabled = json.getBoolean("aext");
				}
				return ret;
			} catch (Throwable t) {
				// Parsing failed:
				return null;
			}
		}
		// Parsing failed:
		return null;
	}

	private JSONObject toJson() {
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("mime", this.mimeEnabled);
			json.put("aext", this.aextEnabled);
		} catch (Throwable t) {
			// Operation failed:
			json = null;
		}
		return json;
	}

	@Override
	public final String toString() {
		JSONObject json;
		// Gives JSON text with the keys "mime" and "aext", or null if building it failed, in which
		// case save removes the entry.
		return (json = this.toJson()) == null ? null : json.toString();
	}

	public static final synchronized boolean save(Context context, String serviceId, SendOptions path) {
		if (context != null && serviceId != null) {
			final SharedPreferences prefs = context.getSharedPreferences("send_options", Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor edit = prefs.edit();
				// Passing null options, or options that fail to serialize, removes the stored
				// entry, so the next load returns defaults.
				final String value = (path == null) ? null : path.toString();
				if (value != null) {
					edit.putString(serviceId, value);
				} else {
					edit.remove(serviceId);
				}
				edit.apply();
				// Returns true once the edit is queued; apply() writes in the background, so
				// success of the disk write is not reported.
				return true;
			}
		}
		return false;
	}
}
