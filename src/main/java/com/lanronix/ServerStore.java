/*
 * Reads and writes one server's connection settings in a SharedPreferences object. readPreferences
 * copies each pref_ key into a LaunchOptions, keeping the option's current value when a key is
 * absent. Per-application working directory and parameters are kept as JSON under app_settings_
 * followed by the entry's style value, and are loaded, saved or pruned separately. saveCredentials
 * stores the user name and domain, and stores the password only when savePassword is set.
 */
package com.lanronix;

import android.content.SharedPreferences;

import com.lanronix.apps.LaunchOptions;
import com.lanronix.apps.ResourceEntry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerStore {

	/**
	 * Only used to fill options.address; it takes no part in any preference key.
	 */
	private final String serverName;
	private final SharedPreferences prefs;
	
	public ServerStore(String serverName, SharedPreferences prefs) {
		// A null prefs object fails here at construction instead of on first use.
		if (prefs==null) throw new NullPointerException();
		this.serverName = serverName;
		this.prefs = prefs;
	}
	
	/**
	 * Numbers are kept as strings; a missing, empty or unparsable value returns defValue, so for
	 * example "abc" under pref_port leaves the port unchanged.
	 */
	private int getIntPref(String name, int defValue) {
		String value = this.prefs.getString(name, null);
		int retval = defValue;
		if (value!=null && value.length() > 0) {
			try {
				retval = Integer.parseInt(value);
			} catch (NumberFormatException ex) {
			}
		}
		return retval;
	}
	
	/**
	 * Same as getIntPref for short; values outside the short range, such as "40000", also fall
	 * back to defValue.
	 */
	private short getShortPref(String name, short defValue) {
		String value = this.prefs.getString(name, null);
		short retval = defValue;
		if (value!=null && value.length() > 0) {
			try {
				retval = Short.parseShort(value);
			} catch (NumberFormatException ex) {
			}
		}
		return retval;
	}
	
	public LaunchOptions loadSettings() {
		LaunchOptions options = new LaunchOptions();
		this.readPreferences(options);
		return options;
	}
	
	/**
	 * Load saved working directory and parameters for an application
	 */
	public void loadAppSettings(ResourceEntry entry) {
		// Only fields the entry lacks are filled; an entry that has both a directory and a caption
		// skips the lookup.
		if (entry!=null && (!entry.hasDirectory || !entry.hasCaption)) {
			// Get application settings object from serialized string
			String value = this.prefs.getString("app_settings_"+entry.style, null);
			if (value!=null && value.length() > 0) {
				try {
					JSONObject json = new JSONObject(value);
					// optString returns an empty string for a missing key, so absent values become
					// "".
					if (!entry.hasDirectory) entry.directory = json.optString("AppWDir");
					if (!entry.hasCaption) entry.caption = json.optString("AppPars");
				} catch (JSONException ex) {
				}
			}
		}
	}
	
	/**
	 * Read values from shared preferences
	 */
	public void readPreferences(LaunchOptions options) {
		options.netStats = this.prefs.getBoolean("pref_net_stats", options.netStats);
		// Numeric options stored as booleans are mapped to 1 or 0, and the current value counts as
		// true when it is nonzero.
		options.smallPackets = this.prefs.getBoolean("pref_small_packets", options.smallPackets != 0) ? 1 : 0;
		options.compression = this.getShortPref("pref_compression", options.compression);
		options.printerEnabled = this.prefs.getBoolean("pref_map_printers", options.printerEnabled);
		options.showServerPrinters = this.prefs.getBoolean("pref_show_server_printers", options.showServerPrinters);
		options.port = this.getIntPref("pref_port", options.port);
		options.cropOption = this.prefs.getBoolean("pref_cursor_opt", options.cropOption != 0) ? (short)1 : (short)0;
		options.mwmapMode = this.prefs.getBoolean("pref_translate_wheel", options.mwmapMode != 0) ? (short)1 : (short)0;
		options.actEnabled = this.prefs.getBoolean("pref_allow_ct", options.actEnabled);
		options.smoothDraw = this.prefs.getBoolean("pref_smooth_draw", options.smoothDraw);
		// Stored value for this preference is boolean, but we'll use a short!
		options.bitDepth = this.prefs.getBoolean("pref_16bit_color", options.bitDepth != 0) ? (short)16 : (short)0;
		// A missing resolution falls back to the fixed "n1", not to the option's current value.
		options.resolution = this.prefs.getString("pref_display_resolution", "n1");
		options.destroyTimeoutMinutes = this.getIntPref("pref_destroy_timeout", options.destroyTimeoutMinutes);
		options.showKeyboardAuto  = this.prefs.getBoolean("pref_show_keyboard_auto", options.showKeyboardAuto);
		options.reconnect  = this.prefs.getBoolean("pref_reconnect", options.reconnect);
		options.idleTimeout = this.getIntPref("pref_reconnect_timeout", options.idleTimeout);
		options.connWait = this.prefs.getBoolean("pref_conn_wait", options.connWait);
		options.connWaitTimeout = this.getIntPref("pref_conn_wait_timeout", options.connWaitTimeout);
		options.preventStandby = this.prefs.getBoolean("pref_prevent_standby", options.preventStandby);
		options.bandwidthLimit = this.prefs.getBoolean("pref_bandwidth_limit", options.bandwidthLimit);
		options.downlinkRate = this.getIntPref("pref_downlink", options.downlinkRate);
		options.uplinkRate = this.getIntPref("pref_uplink", options.uplinkRate);
		options.delay = this.getIntPref("pref_delay", options.delay);
		// The address always comes from the constructor's server name, not from preferences.
		options.address = this.serverName;
		options.user = this.prefs.getString("pref_user_name", options.user);
		options.userPassword = this.prefs.getString("pref_user_password", options.userPassword);
		options.domain = this.prefs.getString("pref_user_domain", options.domain);
		// savePassword is derived: it is true exactly when a non-empty password was loaded.
		options.savePassword = options.userPassword!=null && options.userPassword.length() > 0;
	}

	/**
	 * Clear application preferences for application IDs which aren't in the set passed in.
	 * In other words, only apps which appear in the set are protected.  Everything else
	 * will be cleared.
	 */
	public void pruneAppSettings(Collection<Integer> appIds) {
		// A copy is taken so that removing names does not touch the map that getAll returns.
		Set<String> idNames = new HashSet<String>((Set<String>)this.prefs.getAll().keySet());
		Iterator<String> it = idNames.iterator();
		final int prefixLength = "app_settings_".length();
		while (it.hasNext()) {
			String s = it.next();
			// The set ends up holding only app_settings_ keys with a numeric id that is not in
			// appIds, and only those are deleted. Example: ids {3} and keys app_settings_3,
			// app_settings_7, app_settings_x and pref_port delete only app_settings_7.
			if (s.startsWith("app_settings_")) {
				try {
					int appId = Integer.parseInt(s.substring(prefixLength));
					if (appIds.contains(appId)) it.remove();
				} catch (NumberFormatException ex) {
					// Not a number in name: remove
					it.remove();
				}
			} else it.remove();
		}
		// Nothing is committed when no key qualifies.
		if (!idNames.isEmpty()) {
			SharedPreferences.Editor editor = this.prefs.edit();
			for (String s : idNames) {
				editor.remove(s);
			}
			editor.commit();
		}
	}
	
	/**
	 * Save app settings: working directory and parameters
	 */
	public void saveAppSettings(ResourceEntry entry) {
		if (entry!=null && (!entry.hasDirectory || !entry.hasCaption)) {
			String keyName = "app_settings_" + entry.style;
			// When the entry lacks both fields and both are null or empty, the stored key is
			// removed instead of saving an empty object.
			if (!entry.hasDirectory && !entry.hasCaption && ("".equals(entry.directory) || entry.directory==null || entry.directory.length() <= 0) &&
					("".equals(entry.caption) || entry.caption==null || entry.caption.length() <= 0)) {
				// No need to save anything
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.remove(keyName);
				editor.commit();
			} else {
				JSONObject json = null;
				// Do we have settings for this app already?
				String value = this.prefs.getString(keyName, null);
				// Existing JSON is merged into, so a field the entry supplies itself keeps its
				// saved value; unparsable JSON is replaced by a new object.
				if (value!=null && value.length() > 0) {
					try {
						json = new JSONObject(value);
					} catch (JSONException ex) {
					}
				}
				if (json==null) json = new JSONObject();
				try {
					if (!entry.hasDirectory) {
						// An empty string is stored as null, which JSONObject.put treats as
						// removing the key.
						json.put("AppWDir", "".equals(entry.directory) ? null : entry.directory);
					}
					if (!entry.hasCaption) {
						json.put("AppPars", "".equals(entry.caption) ? null : entry.caption);
					}
					SharedPreferences.Editor editor = this.prefs.edit();
					// If both keys ended up removed, the preference is deleted instead of being
					// stored as "{}".
					if (json.length() <= 0) {
						editor.remove(keyName);
					} else {
						editor.putString(keyName, json.toString());
					}
					editor.commit();
				} catch (JSONException ex) {
				}
			}
		}
	}
	
	/**
	 * Save user name, domain name and password if options request us to do so
	 */
	public void saveCredentials(LaunchOptions options) {
		
		// User name and domain are written whatever savePassword says.
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString("pref_user_name", options.user);
		editor.putString("pref_user_domain", options.domain);
		// Without savePassword, putting null removes any stored password.
		editor.putString("pref_user_password", options.savePassword ? options.userPassword : null);
		editor.commit();
		
	}
	
}
