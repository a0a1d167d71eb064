/*
 * Shows one saved server's settings as a preference screen stored in a SharedPreferences file
 * named after the server. It loads that server's application list in a background AppListLoader
 * and lists the applications as entries that can be run, edited or turned into home-screen
 * shortcuts. onCreate takes the server name from the intent or saved state and builds the screen
 * and ServerStore. It then either restores a retained list, starts loading when a user and
 * password are stored, or asks for a login. The static loadTask outlives activity recreation; its
 * listener is reattached in onRestart and when the progress dialog is built, and detached in
 * onStop. Before each run or shortcut, settings are reloaded from ServerStore and copied into core
 * LaunchOptions by buildParams.
 */
package com.lanronix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanronix.guiclient.R;
import com.lanronix.apps.ResourceEntry;
import com.lanronix.apps.LaunchException;
import com.lanronix.compat.PlatformCompat;
import com.lanronix.client.Sprite;
import com.lanronix.core.LaunchOptions;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Acts as its own preference-change listener (summaries and printer options), layout listener
 * (resolution entries) and AppListCallback (loader results). All callbacks run against the shared
 * fields below.
 */
public class OneServerActivity extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener,
		ViewTreeObserver.OnGlobalLayoutListener, AppListCallback
{
	/**
	 * Used both as the displayed server name and as the name of the SharedPreferences file, so it
	 * must be set before the preference manager is configured in onCreate.
	 */
	String serverName;
	/**
	 * True when the intent carried the forced-login flag or no stored user and password were
	 * found. Kept across recreation through the saved bundle.
	 */
	private boolean needLogin;
	ServerStore serverStore;
	/**
	 * Latest launch settings read from serverStore. refreshServerConfig replaces the object but
	 * carries the two password fields over.
	 */
	com.lanronix.apps.LaunchOptions serverConfig;
	/**
	 * Non-null only between creation of the progress dialog and the loader callback that removes
	 * it. onProgress and onResult test it before use.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Set when the error dialog is built for a LaunchException whose code is 2046. Saved and
	 * restored with the instance state.
	 */
	boolean seenLoginError = false;
	private Preference downlinkPref;
	private Preference uplinkPref;
	private Preference delayPref;
	private Preference loginPreference;
	private Preference portPref;
	private ListPreference compressionPref;
	private ListPreference reconnectTimeoutPref;
	private ListPreference connWaitTimeoutPref;
	private ListPreference resolutionPref;
	private ListPreference destroyTimeoutPref;
	private CheckBoxPreference mapPrintersPref;
	private CheckBoxPreference showServerPrintersPref;
	/**
	 * The list currently shown. Context-menu positions are mapped onto indexes of this array
	 * through selectedIndex.
	 */
	private ResourceEntry[] apps = null;
	/**
	 * Static so a running load survives recreation of the activity. startLoading does nothing
	 * while it is non-null, and each terminal callback sets it back to null.
	 */
	static AppListLoader loadTask = null;
	private DialogInterface.OnCancelListener cancelListener =
		new CancelTaskOnCancelListener(this);
	/**
	 * Set by onError and consumed (reset to null) when the error dialog is created, so each error
	 * is shown once.
	 */
	private Throwable loadError = null;
	/**
	 * Index into apps of the entry whose context menu was opened, or -1 when none. It survives
	 * rotation through AppListState.
	 */
	int selectedIndex = -1;

	/**
	 * Reads an int stored as a string preference. A missing, empty or non-numeric value gives
	 * defVal, so "abc" with default 6601 yields 6601.
	 */
	private static int readIntPreference(SharedPreferences shprefs, String key, int defVal)
	{
		String kvstr = shprefs.getString(key, null);
		if (kvstr != null && kvstr.length() > 0) {
			try {
				return Integer.parseInt(kvstr);
			} catch(NumberFormatException nfex) { }
		}
		return defVal;
	}

	/**
	 * Reverses scrambleString by skipping the two leading characters and seeding Random with the
	 * second one. Each remaining character is then XORed with the low 14 bits of the same nextInt
	 * sequence, which restores the text because XOR with an identical stream cancels out.
	 */
	public static String xorDecode(String str) {
		int pLen = str.length() - 2;
		char seed = 0;
		if( pLen > 1 ) seed = str.charAt(1);
		Random rnd = new Random(seed);
		char[] outChars = new char[pLen];
		for( int q = 0; q < outChars.length; q++ ) {
			outChars[q] = (char) (str.charAt(q + 2) ^ (rnd.nextInt() & 0x3fff));
		}
		return new String(outChars);
	}

	/**
	 * Reloads settings, builds launch parameters for the entry and broadcasts a launcher
	 * INSTALL_SHORTCUT intent whose target is Main. The shortcut is titled "appName@serverName".
	 */
	private void createShortcut(ResourceEntry app) {
		refreshServerConfig(); // before building shortcut
		// An entry with no directory is replaced by a new ResourceEntry whose directory is "."
		// before params are built, so the listed entry itself keeps its empty directory.
		if (app.directory == null || app.directory.length() == 0) {
			app = new ResourceEntry(app);
			app.directory = ".";
		}

		LaunchOptions gteParams = buildParams(app);

		// The shortcut carries the params as a "-earg=" string built from the scrambled
		// toString(). The run menu item instead puts the LaunchOptions object itself into the same
		// extra.
		String procArgs = "-earg=" + scrambleString(gteParams.toString());
		Intent shortcutIntent = new Intent(this.getApplication(), Main.class);
		shortcutIntent.putExtra("com.lanronix.gte.Params", procArgs);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, app.name + '@' + serverName);
		intent.putExtra("duplicate", false);
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        PlatformCompat compat = PlatformCompat.getInstance();
        int iconSize = compat.getAppIconSize(this);
		// Asks the entry for an image at the launcher icon size. When none exists the app's own
		// icon resource is used; otherwise the sprite is scaled to a square of that size.
		Sprite srcIcon = app.pickImage(iconSize, iconSize);
		if (srcIcon == null) {
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this.getApplicationContext(), R.drawable.icon));
		} else {
			Bitmap iconToEmit = srcIcon.scaleSquare(iconSize);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconToEmit);
		}
		sendBroadcast(intent);
	}

	/**
	 * Replaces the application category's contents with one ServerPreference per entry and stores
	 * the array for later index lookups. Null or empty input is rejected with
	 * IllegalArgumentException.
	 */
	private synchronized void showApps(ResourceEntry[] appx)
	{
		if (appx == null || appx.length <= 0)
			throw new IllegalArgumentException("applist null or empty");
		apps = appx;

		PreferenceCategory appListCategory =
			(PreferenceCategory) this.findPreference("list_applications");
		// removeAll also drops the login entry. Clearing loginPreference here enables the
		// change-login menu item, and the compat onActivityStart call runs only the first time a
		// list replaces the login entry.
		appListCategory.removeAll();
		if( loginPreference != null ) {
			appListCategory.removePreference(loginPreference);
			loginPreference = null;
			PlatformCompat compat = PlatformCompat.getInstance();
			compat.onActivityStart(this);
		}

		for (ResourceEntry app : appx) {
			ServerPreference item = new ServerPreference(this);
			item.setServerInfo(app);
			appListCategory.addPreference(item);
		}
	}

	/**
	 * Undoes a byte shuffle and then shifts each byte back. The first two bytes form a
	 * little-endian seed for Random, which picks up to 60 positions in the range 2 to length-1.
	 * Inputs of 10 bytes or fewer skip the swapping because swapc is then zero or negative.
	 */
	public static String unscrambleString(String base64url)
		throws UnsupportedEncodingException
	{
		int[] swap = new int[60];
		byte[] buf = base64url.getBytes("UTF-8");
		final byte[] buf1 = new byte[buf.length];
		int seed =	(buf[0] & 0xFF) | ((buf[1] & 0xFF) << 8);
		Random rnd = new Random(seed);
		int swapc = Math.min(buf.length - 10, 60);	
		for( int q = 0; q < swapc; q++ ) {
			swap[q] = rnd.nextInt(buf.length - 2);
		}
		// Swaps are applied from the last index down to the first, each exchanging the q-th byte
		// from the end with its randomly chosen position.
		for( int q = swapc - 1; q >= 0; q-- ) {
			// swap[q] <--> [buf.length - q - 1]
			byte c = buf[buf.length - q - 1];
			buf[buf.length - q - 1] = buf[swap[q] + 2];
			buf[swap[q] + 2] = c;
		}

		// Per-byte shift: '!' is first treated as '"', values 0..49 are raised by 93 and truncated
		// to a byte, then 18 is subtracted. For example, 'A' (65) becomes '/' (47), and '0' (48)
		// becomes 141, truncated to -115, minus 18 gives -133, stored as byte 123 '{'.
		for( int q = 0; q < buf.length; q++ ) {
			int c = buf[q];
			if( c == '!' ) c = '"';
			if( c < 50 && c >= 0 ) {
				c += 93;
				c = (byte) c;
			}
			c -= 18;
			buf1[q] = (byte) c;
		}

		return new String(buf1, "UTF-8");
	}

	/**
	 * Produces a string two characters longer than src. The output holds '!', then a seed
	 * character between '!' and '!'+63 picked from the low 8 bits of uptime, then each source
	 * character XORed with the low 14 bits of a Random seeded by that seed character. The result
	 * therefore differs from run to run, and xorDecode restores it.
	 */
	private static String scrambleString(String src)
	{
		int pLen = src.length();

		char[] outChars = new char[pLen + 2];
		outChars[0] = '!';
		long seedl = SystemClock.uptimeMillis();
		int seed = (int) (seedl & 0xff);
		outChars[1] = (char) ('!' + (new Random(seed).nextInt() & 63));
		seed = outChars[1];
		Random rnd = new Random(seed);

		for( int q = 0; q < pLen; q++ ) {
			outChars[q + 2] = (char) (src.charAt(q) ^ (rnd.nextInt() & 0x3fff));
		}
		return new String(outChars);
	}

	/**
	 * Adds entries for the measured native and scaled screen sizes to the resolution list. They
	 * are keyed "n1" (native landscape), "n2" (native portrait), "n3" (scaled landscape) and "n4"
	 * (scaled portrait) and sit ahead of the static entries. The list is rebuilt whenever such
	 * entries are to be added or already exist from an earlier call.
	 */
	private void updateResolutionEntries()
	{
	    CharSequence[] entryValues = resolutionPref.getEntryValues();
	    DisplayLayoutManager dlm = DisplayLayoutManager.getInstance();
	    // The screen is measured only when neither orientation has been measured yet.
	    // onGlobalLayout measures again on every size change.
	    if( dlm.getLandscapeLevel() == 0 && dlm.getPortraitLevel() == 0 ) {
	    	dlm.measureScreen(this);
	    }
	    String atLandscape = dlm.getLandscapeSize();
	    String atPortrait = dlm.getPortraitSize();
	    String atLandscapeS = dlm.getLandscapeScaledSize();
	    String atPortraitS = dlm.getPortraitScaledSize();

	    boolean addLanscape = false, addPortrait = false;
	    boolean hasLanscape = false, hasPortrait = false;
	    // For each size, "add" means the size is usable (longer than one character) and not
	    // already one of the entry values. "has" means a generated key from a previous rebuild is
	    // present and will be dropped and regenerated.
	    if( atLandscape != null && atLandscape.length() > 1 ) {
	    	addLanscape = true;
	    	for( CharSequence chs : entryValues ) {
	    		if( "n1".equals(chs) ) hasLanscape = true;
	    		if( atLandscape.equals(chs) ) {
	    			addLanscape = false;
	    		}
	    	}
	    }
	    if( atPortrait != null && atPortrait.length() > 1 ) {
	    	addPortrait = true;
	    	for( CharSequence chs : entryValues ) {
	    		if( "n2".equals(chs) ) hasPortrait = true;
	    		if( atPortrait.equals(chs) ) {
	    			addPortrait = false;
	    		}
	    	}
	    }

	    boolean addLanscapeS = false, addPortraitS = false;
	    boolean hasLanscapeS = false, hasPortraitS = false;
	    // A scaled size equal to its native size is skipped, so the same resolution is not offered
	    // twice.
	    if( atLandscapeS != null &&
	    	atLandscapeS.length() > 1 &&
	    	!atLandscapeS.equals(atLandscape) ) {
	    	addLanscapeS = true;
	    	for( CharSequence chs : entryValues ) {
	    		if( "n3".equals(chs) ) hasLanscapeS = true;
	    		if( atLandscapeS.equals(chs) ) {
	    			addLanscapeS = false;
	    		}
	    	}
	    }
	    if( atPortraitS != null &&
	    	atPortraitS.length() > 1 &&
	    	!atPortraitS.equals(atPortrait) ) {
	    	addPortraitS = true;
	    	for( CharSequence chs : entryValues ) {
	    		if( "n4".equals(chs) ) hasPortraitS = true;
	    		if( atPortraitS.equals(chs) ) {
	    			addPortraitS = false;
	    		}
	    	}
	    }

	    if( addLanscape || addPortrait ||
	    	hasLanscape || hasPortrait ||
	    	addPortraitS || addLanscapeS ||
	    	hasLanscapeS || hasPortraitS )
	    {
	    	// When landscape and portrait sizes are equal, only one entry is added, labelled with
	    	// the square format string.
	    	boolean squareNative = atLandscape.equals(atPortrait);
	    	if( addLanscape && addPortrait && squareNative )
	    		addPortrait = false;
	    	boolean squareClassic = atLandscapeS.equals(atPortraitS);
	    	if( addLanscapeS && addPortraitS && squareClassic )
	    		addPortraitS = false;

	    	// lastn is the number of new entries minus the old generated entries being removed.
	    	// For example, a list holding n1, n2 and five static values that gets both native
	    	// entries again has lastn 2-2=0, so the new arrays stay at seven.
	    	int lastn = (addPortraitS ? 1 : 0);
	    	lastn += (addLanscape ? 1 : 0) + (addPortrait ? 1 : 0);
	    	lastn += (addLanscapeS ? 1 : 0);
	    	if( hasLanscape ) lastn--;
	    	if( hasPortrait ) lastn--;
	    	if( hasLanscapeS ) lastn--;
	    	if( hasPortraitS ) lastn--;

	    	CharSequence[] newEntryValues =
	    		new CharSequence[lastn + entryValues.length];
	    	CharSequence[] newEntries =
	    		new CharSequence[lastn + entryValues.length];
	    	int lastI = 0;
	    	if( addLanscape ) {
	    		newEntryValues[0] = "n1";
	            newEntries[0] = getString(squareNative ?
	            		R.string.label_pref_entry_resolution_native_square_format :
	            		R.string.label_pref_entry_resolution_native_landscape_format,
	            		atLandscape);
	            lastI = 1;
	            if( addPortrait ) {
	            	newEntryValues[1] = "n2";
		            newEntries[1] = getString(R.string.label_pref_entry_resolution_native_portrait_format,
		            		atPortrait);
		            lastI++;
	            }
	    	}
	    	else if( addPortrait ) {
	    		newEntryValues[0] = "n2";
		        newEntries[0] = getString(R.string.label_pref_entry_resolution_native_portrait_format,
		        		atPortrait);
		        lastI = 1;
	    	}
	        if( addLanscapeS ) {
	    		newEntryValues[lastI] = "n3";
	            newEntries[lastI] = getString(squareClassic ?
	            		R.string.label_pref_entry_resolution_classic_square_format :
	            		R.string.label_pref_entry_resolution_classic_landscape_format,
	            		atLandscapeS);
	            lastI++;
	            if( addPortraitS ) {
	            	newEntryValues[lastI] = "n4";
		            newEntries[lastI] = getString(R.string.label_pref_entry_resolution_classic_portrait_format,
		            		atPortraitS);
		            lastI++;
	            }
	    	}
	    	else if( addPortraitS ) {
	    		newEntryValues[lastI] = "n4";
		        newEntries[lastI] = getString(R.string.label_pref_entry_resolution_classic_portrait_format,
		        		atPortraitS);
		        lastI++;
	    	}

	        // Static entries are copied after the generated ones, skipping old n1..n4 keys, so
	        // generated entries always come first and entry 0 becomes the default.
	        CharSequence[] entries = resolutionPref.getEntries();
	        for( int m1 = 0; m1 < entryValues.length; m1++ ) {
	        	if( "n1".equals(entryValues[m1]) || "n2".equals(entryValues[m1]) ||
	        		"n3".equals(entryValues[m1]) || "n4".equals(entryValues[m1]) )
	        	{
	        		continue;
	        	}
	        	newEntryValues[lastI] = entryValues[m1];
	        	newEntries[lastI] = entries[m1];
	            lastI++;
	        }
	        resolutionPref.setEntries(newEntries);
	        resolutionPref.setEntryValues(newEntryValues);
	        resolutionPref.setDefaultValue(newEntryValues[0]);
	    }
	    // If the stored selection is no longer one of the values (for example a size that changed
	    // after rotation), the first entry is selected instead.
	    String curSelValue = resolutionPref.getValue();
	    boolean stillThere = false;
	    if( curSelValue != null ) {
	        CharSequence[] currentValues = resolutionPref.getEntryValues();
	        for( CharSequence chs : currentValues ) {
	        	if( curSelValue.equals(chs) ) {
	        		stillThere = true;
	        		break;
	        	}
	        }
	    }
	    if( !stillThere ) { // fall back to the first entry
	    	resolutionPref.setValueIndex(0);
	    }
	}

	/**
	 * Confirmation for forgetting this server. Yes goes to a ReturnToServersOnClickListener; No
	 * and cancel go to the DismissDialog2 listeners.
	 */
	private Dialog createForgetDialog() {
    	AlertDialog dialog = new AlertDialog.Builder(this).create();
    	dialog.setTitle(R.string.menu_item_forget_server);
    	dialog.setMessage(getString(R.string.msg_confirm_forget_server, serverName));
    	dialog.setButton(DialogInterface.BUTTON_POSITIVE,
    		getString(R.string.button_yes),
    		new ReturnToServersOnClickListener(this));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
        		getString(R.string.button_no),
        		new DismissDialog2OnClickListener(this) );
        dialog.setOnCancelListener(
        		new DismissDialog2OnCancelListener(this) );
        return dialog;
    }

	/**
	 * Shown when the server's preference file could not be loaded in onCreate. OK and cancel both
	 * lead away from this screen through their listeners.
	 */
	private Dialog createUnreadableDialog() {
    	AlertDialog dialog = new AlertDialog.Builder(this).create();
    	dialog.setTitle(R.string.msg_server_unreadable_caption);
    	dialog.setMessage(getString(R.string.msg_server_unreadable_confirm_forget, serverName));
    	dialog.setButton(DialogInterface.BUTTON_POSITIVE,
    		getString(R.string.button_ok),
    		new ReturnToServersOnClick7Listener(this));
        dialog.setOnCancelListener(
        		new FinishOnCancelListener2(this) );
        return dialog;
    }

    /**
     * The login dialog is prefilled from serverConfig. Connect is handled by
     * SaveCredentialsOnClickListener; Not now and cancel dismiss or remove the dialog.
     */
    private Dialog createLoginDialog() {
    	LoginDialog dialog = new LoginDialog(this);
    	dialog.setTitle(getString(R.string.caption_login_dialog, serverName));
    	dialog.setCredentials(serverConfig);
    	dialog.setButton(
    		DialogInterface.BUTTON_POSITIVE, getString(R.string.button_connect),
    		new SaveCredentialsOnClickListener(this) );
    	dialog.setButton(
    		DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_not_now),
    		new DismissDialog1OnClickListener(this) );
    	dialog.setOnCancelListener(
        		new RemoveDialogOnCancelListener(this) );

    	return dialog;
    }

    /**
     * Starts a load only when none is running. It clears any earlier error and reloads settings so
     * the loader receives current values; the same activity serves as both context and callback.
     */
    final void startLoading() {
        if( loadTask == null ) {
    	    loadError = null;
            loadTask = new AppListLoader(this, this);
            refreshServerConfig();
            loadTask.execute(serverConfig);
        }
    }

    private void showLoadError() {
        if( loadError != null ) {
            showDialog(ID_DIALOG_LOAD_ERROR);
        }
    }

	/**
	 * Returns null when no valid entry is selected. An entry that already has both directory and
	 * caption gets an informational dialog; otherwise an EditParamsDialog lets the user set
	 * parameters and run.
	 */
	private Dialog createAppDialog() {
		AlertDialog ad = null;
		if( apps != null && selectedIndex >= 0 && selectedIndex < apps.length ) {
			ResourceEntry at = apps[selectedIndex];
			if( at != null ) {
				if( at.hasDirectory && at.hasCaption ) {
					ad = new AlertDialog.Builder(this).create();
		        	ad.setTitle(at.name);
		        	ad.setMessage(getString(R.string.msg_all_params_preset));
		        	ad.setButton(DialogInterface.BUTTON_POSITIVE,
		        		getString(R.string.button_ok),
		        		new DismissAppDialogOkListener(this));
				}
				else {
				    EditParamsDialog d = new EditParamsDialog(this);
				    ad = d;
				    d.setTitle(at.name);
				    d.setSettings(at);
			    	d.setButton(
			    		DialogInterface.BUTTON_POSITIVE, getString(R.string.button_runapp),
			    		new StartMainOnClickListener(this) );
			    	d.setButton(
			    		DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel),
			    		new DismissAppDialogClickListener(this) );
				}
				ad.setOnCancelListener(new DismissAppDialogCancelListener(this));
			}
		}
		return ad;
	}

	/**
	 * The current help version string goes to SaveHelpPreferenceListener together with the
	 * checkbox, so "don't show again" is tied to that version.
	 */
	private Dialog createHelpDialog() {
		LayoutInflater li = LayoutInflater.from(this);
		View msgView = li.inflate(R.layout.msg_with_checkbox_dialog, null);
		TextView tmv = (TextView) msgView.findViewById(R.id.label_message);
        tmv.setText(R.string.msg_application_list_help);
        CheckBox cb = (CheckBox) msgView.findViewById(R.id.button_dont_show_again);
        cb.setText(R.string.label_dont_show_again);
        String theVer = getString(R.string.msg_application_list_help_version);
    	AlertDialog ad = new AlertDialog.Builder(this).create();
    	ad.setTitle(R.string.msg_application_list_help_title);
    	ad.setView(msgView);
    	ad.setButton(DialogInterface.BUTTON_POSITIVE,
    		getString(R.string.button_ok),
    		new SaveHelpPreferenceListener(this, cb, theVer));
		return ad;
	}

	/**
	 * Help appears unless the stored "app_list_help_dont_show" value equals the current version
	 * string, so changing that string shows help again even to users who had dismissed it.
	 */
	private void showHelpIfNeeded() {
		Context context = this;
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(context);
		String doNotShow = shprefs.getString("app_list_help_dont_show", null);
		if( !getString(R.string.msg_application_list_help_version).equals(doNotShow) ) {
			showDialog(ID_DIALOG_HELP);
		}
	}

	/**
	 * Collects the style of every listed entry (duplicates collapse in the set) and asks the store
	 * to prune saved app settings to those values. An empty or missing list prunes nothing.
	 */
	private void saveAppIds()
	{
		if( apps != null && apps.length > 0 ) {
			Set<Integer> keep = new HashSet<Integer>();
			for( ResourceEntry at : apps ) {
				keep.add(at.style);
			}
			serverStore.pruneAppSettings(keep);
		}
	}

	/**
	 * Copies server-wide settings from serverConfig into a fresh core LaunchOptions. It then fills
	 * name, path, directory and caption from the chosen entry; debugMode, dumpDisplay, fontMap and
	 * fip are always false.
	 */
	LaunchOptions buildParams(ResourceEntry app)
	{
		LaunchOptions params = new LaunchOptions();

		params.dirtyMask1 = serverConfig.flags;
		params.debugMode = false;
		params.remoteMark = serverConfig.debugMode;
		params.netStat = serverConfig.netStats;
		params.packetSize = serverConfig.smallPackets;
		params.compression = serverConfig.compression;

		params.reservedH = serverConfig.tlsEnabled;
		params.printEnabled = serverConfig.printerEnabled;
		params.fileEmf = serverConfig.pluginsEnabled;
		params.binaryPrint = serverConfig.keepAlive;
		params.extraFlagL = serverConfig.logEnabled;

		params.binaryPrintMode = serverConfig.logLevel;
		params.noDefaultPrinter = serverConfig.strictMode;
		params.serverPrint = serverConfig.showServerPrinters;

		params.port = serverConfig.port;
		params.cropType = serverConfig.cropOption;
		params.windowPaint = serverConfig.animate;

		params.active = serverConfig.actEnabled;
		params.smooth = serverConfig.smoothDraw;
		params.dumpDisplay = false;
		params.colorDepth = serverConfig.bitDepth;

		params.resolution = serverConfig.resolution;
		params.destroyTimeoutMinutes = serverConfig.destroyTimeoutMinutes;
		params.showKeyboardAuto = serverConfig.showKeyboardAuto;
		params.fontMap = false;

		params.colorMapEnabled = serverConfig.hidden;
		params.craEnabled = serverConfig.scaled;
		params.cbwEnabled = serverConfig.smooth;
		params.colorMapPort = serverConfig.language;
		params.serverBws = serverConfig.forceMode;

		// reconnectTime is set only when reconnect is enabled; otherwise it keeps whatever
		// LaunchOptions starts with.
		if (serverConfig.reconnect)
			params.reconnectTime = serverConfig.idleTimeout;

		// When connWait is on, the wait timeout goes into sequence and bit 0x80 is ORed into
		// dirtyMask1 on top of the server's flags.
		if (serverConfig.connWait) {
			params.sequence = serverConfig.connWaitTimeout;
			params.dirtyMask1 |= 0x80;
		}

		params.fip = false;
		params.mwMap = serverConfig.mwmapMode;
		params.downlinkRate = serverConfig.downlinkRate;
		params.uplinkRate = serverConfig.uplinkRate;
		params.delay = serverConfig.delay;
		params.address = serverConfig.address;
		params.user = serverConfig.user;
		params.password = serverConfig.userPassword;
		params.domain = serverConfig.domain;
		params.addressPrefix = app.name;
		params.hostName = app.path;
		params.fileName = app.getDirectory();
		params.trailer = app.caption;
		params.extra = serverConfig.caption;

		params.preventStandby = serverConfig.preventStandby;

		return params;
	}

	// AppListCallback
	@Override
	public void onCancel() {
		removeDialog(ID_DIALOG_PROGRESS);
		progressDialog = null;
		showLoadError();
		loadTask = null;
	}

	@Override
	public void onLoadStarted() {
		showDialog(ID_DIALOG_PROGRESS);
	}
	@Override
	public void onProgress(String msg) {
		if( progressDialog != null ) {
			if( msg != null ) {
				progressDialog.setMessage(msg);
			}
		}
	}
	@Override
	public void onError(Throwable error) {
		loadError = error;
	    removeDialog(ID_DIALOG_PROGRESS);
	    progressDialog = null;
	    showLoadError();
	    loadTask = null;
	}
	@Override
	public void onResult(ResourceEntry[] list) {
		if( list != null && list.length > 0 ) {
			// The publishing message is set before showApps because the dialog is removed right
			// after the list is built.
			if( progressDialog != null ) {
				progressDialog.setMessage(
					getString(R.string.msg_progress_applist_publishing));
			}
			showApps(list);
			saveAppIds();
		}
		removeDialog(ID_DIALOG_PROGRESS);
		progressDialog = null;
		if (list == null) {
			// a null result means the load failed
			showLoadError();
		} else if (list.length > 0)
			showHelpIfNeeded();
		loadTask = null;
	}

	/**
	 * Reloads settings from the store while keeping savePassword and userPassword from the
	 * previous object. Password state held in memory, such as values restored from the bundle in
	 * onCreate, therefore survives a reload. On the first call there is no previous object and
	 * stored values are used.
	 */
	void refreshServerConfig() {
		com.lanronix.apps.LaunchOptions oldConfig = serverConfig;
		serverConfig = serverStore.loadSettings();
		if (oldConfig != null) {
			serverConfig.savePassword = oldConfig.savePassword;
			serverConfig.userPassword = oldConfig.userPassword;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret;
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo acm = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// List positions are one ahead of indexes in apps, so position 3 selects apps[2]. Any
			// other menu info gives -1.
			selectedIndex = acm.position - 1;
		}
		else selectedIndex = -1;
		switch( item.getItemId() ) {
		case (R.id.menu_item_run_app):
		{
			ResourceEntry at = null;
			if( selectedIndex >= 0 && selectedIndex < apps.length )
				at = apps[selectedIndex];
			if( at != null ) {
				refreshServerConfig();
				LaunchOptions gteParams = buildParams(at);

				// Runs the entry directly by passing the LaunchOptions object to Main. CLEAR_TOP
				// brings an existing Main instance to the front of the task.
				Intent shortcutIntent = new Intent(this, Main.class);
				shortcutIntent.putExtra("com.lanronix.gte.Params", gteParams);
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(shortcutIntent);
			}
			ret = true;
			break;
		}
		case (R.id.menu_item_edit_app_params):
			showDialog(ID_DIALOG_APP);
			ret = true;
			break;
		case (R.id.menu_item_create_app_shortcut):
		{
			ResourceEntry at = null;
			if( selectedIndex >= 0 && selectedIndex < apps.length )
				at = apps[selectedIndex];
			if( at != null ) {
				createShortcut(at);
			}
			ret = true;
			break;
		}
		default:
			ret = super.onContextItemSelected(item);
		}
		return ret;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int setResourceId = R.xml.one_server;

        Intent intent = this.getIntent();
		serverName = intent.getStringExtra("com.lanronix.login.ServerName");
		// The intent extras are removed after being read, so a recreated activity takes the name
		// and flags from the saved bundle instead.
		if( serverName == null || serverName.length() <= 0 )
        {
		    if( savedInstanceState != null ) {
		    	serverName = savedInstanceState.getString("server");
		        needLogin = savedInstanceState.getBoolean("needLogin", false);
		        seenLoginError = savedInstanceState.getBoolean("seenLoginError", false);
		    }
		} else {
			intent.removeExtra("com.lanronix.login.ServerName");
			needLogin = intent.getBooleanExtra("com.lanronix.login.Forced", false);
			intent.removeExtra("com.lanronix.login.Forced");
		}

    	try {
			// Writes the XML defaults into this server's private file before the screen binds to
			// it, so unset keys already hold values.
			PreferenceManager.setDefaultValues(this, serverName, Context.MODE_PRIVATE, setResourceId, false);
			PreferenceManager pm = this.getPreferenceManager();
			pm.setSharedPreferencesName(serverName);
			pm.setSharedPreferencesMode(Context.MODE_PRIVATE);
			addPreferencesFromResource(setResourceId);
			serverStore = new ServerStore(serverName, pm.getSharedPreferences());
		} catch( RuntimeException rux ) {
			if (savedInstanceState == null) {
		    	showDialog(ID_DIALOG_UNREADABLE_CONFIG);
			}
			return;
		}

		registerForContextMenu(this.getListView());
		this.loginPreference = findPreference("server_login");
		loginPreference.setOnPreferenceClickListener(new ShowDialogPreferenceListener(this));

		compressionPref = (ListPreference) findPreference("pref_compression");
		portPref = findPreference("pref_port");
		this.reconnectTimeoutPref = (ListPreference) findPreference("pref_reconnect_timeout");
		connWaitTimeoutPref = (ListPreference) findPreference("pref_conn_wait_timeout");
		resolutionPref = (ListPreference) findPreference("pref_display_resolution");
		destroyTimeoutPref = (ListPreference) findPreference("pref_destroy_timeout");
		downlinkPref = findPreference("pref_downlink");
		uplinkPref = findPreference("pref_uplink");
		delayPref = findPreference("pref_delay");
		mapPrintersPref = (CheckBoxPreference) findPreference("pref_map_printers");
		showServerPrintersPref = (CheckBoxPreference) findPreference("pref_show_server_printers");

		ListView lv = getListView();
		ViewTreeObserver vto = lv.getViewTreeObserver();
		// The layout listener rebuilds the resolution entries whenever the list view changes size,
		// such as after rotation.
		vto.addOnGlobalLayoutListener(this);
		updateResolutionEntries();

		refreshServerConfig();
		// Password state from the bundle overrides what refreshServerConfig just loaded.
		if (serverConfig != null && savedInstanceState != null) {
            serverConfig.savePassword = savedInstanceState.getBoolean("bSave",
            		serverConfig.savePassword);
            serverConfig.userPassword = savedInstanceState.getString("pUser");
		}

		// A list retained across a configuration change is shown at once and no new load is
		// started.
		Object obj = this.getLastNonConfigurationInstance();
		if (obj instanceof AppListState) {
			AppListState als = (AppListState) obj;
			if( als != null ) {
				this.selectedIndex = als.selectedIndex;
				if( als.apps != null && als.apps.length != 0 ) {
					showApps(als.apps);
					return;
				}
			}
		}

		// Only on first creation: with stored user and password the list is loaded, otherwise a
		// login is required. The login dialog is shown only while the login entry still exists.
		if( savedInstanceState == null ) {
			if( !needLogin ) {
				if( serverConfig.user != null && serverConfig.user.length() > 0 &&
					serverConfig.userPassword != null && serverConfig.userPassword.length() > 0 )
				{
					startLoading();
				}
				else needLogin = true;
			}
			if( loginPreference != null && needLogin )
				showDialog(ID_DIALOG_LOGIN);
		}
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
    	if( menuInfo instanceof AdapterView.AdapterContextMenuInfo ) {
    		AdapterView.AdapterContextMenuInfo acx = (AdapterView.AdapterContextMenuInfo) menuInfo;
    		Object objI = ((ListView) view).getAdapter().getItem(acx.position);
    		if( objI instanceof ServerPreference ) {
	    		MenuInflater inflater = this.getMenuInflater();
	    		inflater.inflate(R.menu.application_menu, menu);
    		    menu.setHeaderTitle(((ServerPreference)objI).getTitle());
    		}
    	}
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret;
		switch(id) {
		case ID_DIALOG_LOGIN:
			ret = createLoginDialog();
			break;
		case ID_DIALOG_APP:
			ret = createAppDialog();
			break;
		case ID_DIALOG_FORGET:
			ret = createForgetDialog();
			break;
		case ID_DIALOG_HELP:
			ret = createHelpDialog();
			break;
		case ID_DIALOG_PROGRESS:
			// The progress dialog is cancelable through cancelListener. A running loader is
			// reattached here so progress reaches the new dialog after recreation.
			progressDialog = new ProgressDialog(this);

			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(R.string.msg_progress_applist_title);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(cancelListener);

			if( loadTask != null ) {
				loadTask.attachListener(this);
			}
			ret = progressDialog;
			break;
		case ID_DIALOG_LOAD_ERROR:
		{
	        if( loadError != null ) {
	            // seenLoginError is recomputed from the pending error, which is then cleared so it
	            // is shown only once.
	            seenLoginError = (loadError instanceof LaunchException) &&
	                ((LaunchException)loadError).code == 2046;
	        }
	        ret = new ErrorRetryDialog(this, this, id, loadError, null, true);
	        loadError = null;
			break;
		}
		case ID_DIALOG_UNREADABLE_CONFIG:
			ret = createUnreadableDialog();
			break;
		default:
			ret = null;
		}
		return ret;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The open-server item is hidden here because this server is already the one shown.
        getMenuInflater().inflate(R.menu.server_menu, menu);
        // this server is already open
        MenuItem openItem = menu.findItem(R.id.menu_item_open_server);
        if( openItem != null ) openItem.setVisible(false);
        return true;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if( loadTask != null && isFinishing() ) {
			loadTask.cancel(true);
			loadTask.attachListener(null);
			loadTask = null;
		}
	}

	/**
	 * Last list size seen. onGlobalLayout runs on every layout pass, so comparing against these
	 * values limits re-measuring to real size changes.
	 */
	private int lastWidth = 0, lastHeight = 0;
	@Override
	public void onGlobalLayout() {
		ListView lv = getListView();
		int lvWidth = lv.getWidth();
		int lvHeight = lv.getHeight();
		if( lvWidth != lastWidth || lvHeight != lastHeight ) {
			lastWidth = lvWidth;
			lastHeight = lvHeight;
		    DisplayLayoutManager dlm = DisplayLayoutManager.getInstance();
		    dlm.measureScreen(this);
		    updateResolutionEntries();
		}
	}

	/**
	 * Managed dialog ids are consecutive values from 1 to 7, and each has its own case in
	 * onCreateDialog.
	 */
	private final static int ID_DIALOG_LOGIN = 1;

	private final static int ID_DIALOG_FORGET = ID_DIALOG_LOGIN + 1;
	private final static int ID_DIALOG_PROGRESS = ID_DIALOG_FORGET + 1;
	private final static int ID_DIALOG_LOAD_ERROR = ID_DIALOG_PROGRESS + 1;
	private final static int ID_DIALOG_APP = ID_DIALOG_LOAD_ERROR + 1;
	private final static int ID_DIALOG_HELP = ID_DIALOG_APP + 1;
	private final static int ID_DIALOG_UNREADABLE_CONFIG = ID_DIALOG_HELP + 1;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch( item.getItemId() ) {
		case R.id.menu_item_change_login:
			showDialog(ID_DIALOG_LOGIN);
			ret = true;
			break;
		case R.id.menu_item_forget_server:
			showDialog(ID_DIALOG_FORGET);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		} catch( RuntimeException rux ) { }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Changing the login is enabled only after the application list has replaced the login
		// entry.
		MenuItem mi1 = menu.findItem(R.id.menu_item_change_login);
		if( mi1 != null ){
			mi1.setEnabled(loginPreference == null);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if( loadTask != null ) {
			loadTask.attachListener(this);
        }
	}

	@Override
    protected void onResume() {
    	super.onResume();
    	try
    	{
	    	SharedPreferences shprefs = this.getPreferenceManager().getSharedPreferences();
			this.onSharedPreferenceChanged(shprefs, "pref_compression");
			this.onSharedPreferenceChanged(shprefs, "pref_port");
			this.onSharedPreferenceChanged(shprefs, "pref_reconnect_timeout");
			this.onSharedPreferenceChanged(shprefs, "pref_conn_wait_timeout");
			this.onSharedPreferenceChanged(shprefs, "pref_display_resolution");
	        this.onSharedPreferenceChanged(shprefs, "pref_destroy_timeout");
			this.onSharedPreferenceChanged(shprefs, "pref_downlink");
			this.onSharedPreferenceChanged(shprefs, "pref_uplink");
			this.onSharedPreferenceChanged(shprefs, "pref_delay");
			this.onSharedPreferenceChanged(shprefs, "pref_show_server_printers");
		    this.onSharedPreferenceChanged(shprefs, "pref_map_printers");
			SharedPreferences shprefs1 = this.getPreferenceScreen().getSharedPreferences();
			shprefs1.registerOnSharedPreferenceChangeListener(this);
  		} catch( RuntimeException rux ) { }
   }

	@Override
	public Object onRetainNonConfigurationInstance() {
		AppListState als = new AppListState();
		als.apps = apps;
		als.selectedIndex = selectedIndex;
		return als;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("server", serverName);
        outState.putBoolean("needLogin", needLogin);
		outState.putBoolean("seenLoginError", seenLoginError);
		com.lanronix.apps.LaunchOptions lao = serverConfig;
	    if( lao != null ) {
	        outState.putBoolean("bSave", lao.savePassword);
	        outState.putString("pUser", lao.userPassword);
	    }
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences shprefs, String key) {
		if (key != null && key.length() != 0) {
			if (key.equals("pref_compression"))
				compressionPref.setSummary(getString(R.string.label_pref_compression_summary, compressionPref.getEntry()));
			else if (key.equals("pref_port"))
				portPref.setSummary(getString(R.string.label_pref_port_summary,
					readIntPreference(shprefs, "pref_port", 6601)));
			else if( key.equals("pref_reconnect_timeout") )
				reconnectTimeoutPref.setSummary(getString(R.string.label_pref_reconnect_time_summary, reconnectTimeoutPref.getEntry()));
			else if( key.equals("pref_conn_wait_timeout") )
				connWaitTimeoutPref.setSummary(getString(R.string.label_pref_conn_wait_time_summary, connWaitTimeoutPref.getEntry()));
			else if( key.equals("pref_display_resolution") )
				resolutionPref.setSummary(getString(R.string.label_pref_display_resolution_summary, resolutionPref.getEntry()));
			else if (key.equals("pref_destroy_timeout")) {
				int aux = readIntPreference(shprefs, "pref_destroy_timeout", 30);
				if (aux == -1) destroyTimeoutPref.setSummary(R.string.label_pref_destroy_timeout_never_summary);
				else destroyTimeoutPref.setSummary(getString(R.string.label_pref_destroy_timeout_summary, aux));
			} else if (key.equals("pref_downlink")) {
				int kboy = readIntPreference(shprefs, "pref_downlink", 0);
				if (kboy <= 0) downlinkPref.setSummary(R.string.label_pref_downlink_unlimited_summary);
				else downlinkPref.setSummary(getString(R.string.label_pref_downlink_summary, kboy));
			} else if (key.equals("pref_uplink")) {
				int kboy = readIntPreference(shprefs, "pref_uplink", 0);
				if (kboy <= 0) uplinkPref.setSummary(R.string.label_pref_uplink_unlimited_summary);
				else uplinkPref.setSummary(getString(R.string.label_pref_uplink_summary, kboy));
			} else if (key.equals("pref_delay")) {
				int aux = readIntPreference(shprefs, "pref_delay", 0);
				if (aux <= 0) delayPref.setSummary(R.string.label_pref_avg_no_delay_summary);
				else delayPref.setSummary(getString(R.string.label_pref_avg_delay_summary, aux));
			} else if (key.equals("pref_map_printers")) {
				// Unchecking either printer option checks the other one, so at least one of the
				// two always stays on.
				boolean value = shprefs.getBoolean("pref_map_printers", true);
				if (!value) showServerPrintersPref.setChecked(true);
			} else if (key.equals("pref_show_server_printers")) {
				boolean value = shprefs.getBoolean("pref_show_server_printers", false);
				if (!value) mapPrintersPref.setChecked(true);
			}
		}
	}

	@Override
	protected void onStop() {
		// Detaches the loader so its callbacks do not reach a stopped activity; onRestart
		// reattaches it.
		super.onStop();
		if( loadTask != null ) {
			loadTask.attachListener(null);
        }
	}
}
