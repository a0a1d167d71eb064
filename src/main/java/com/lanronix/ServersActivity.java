/*
 * Lists saved server hosts as preference rows under a category, loaded from and written back to a
 * comma-separated "servers" string in default shared preferences. Each host also has a private
 * preferences file named after it, which is read for a saved password when the context menu is
 * built and is cleared and deleted when the host is forgotten. Startup either shows a dialog about
 * an older installed package or goes on to the license check; dialogs are built by id in
 * onCreateDialog, and their state survives recreation through onSaveInstanceState. Opening a
 * server starts OneServerActivity for a result, and an OK result naming a host removes that host
 * from the list.
 */
package com.lanronix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.lanronix.guiclient.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Активность со списком серверов.
 */
public class ServersActivity extends PreferenceActivity implements
		ViewTreeObserver.OnGlobalLayoutListener
{
	/**
	 * Intent extra keys used both to send the host to OneServerActivity and to read it back from
	 * its result.
	 */
	private static final String	SERVER_EXTRA_NAME		= "com.lanronix.login.ServerName";
	private static final String	FORCED_EXTRA_NAME		= "com.lanronix.login.Forced";
	private PreferenceCategory	serverCategory			= null;
	private Preference			addServerButton			= null;
	/**
	 * Host names in list order; the context menu maps list row N to index N-1, and
	 * removeServerPreference uses the same index within the category.
	 */
	private List				servers					= null;
	/**
	 * Host taken from a URL, shown in the add-from-URL dialog message and kept across recreation.
	 */
	String						serverFromUrl			= null;

	/**
	 * Признак того, что пользователь согласился удалить старую версию позже.
	 */
	boolean						uninstallLaterConfirmed	= false;

	private Preference.OnPreferenceClickListener	addClickListener	= new PreferenceDialogClickListener(
																	this);
	private Preference.OnPreferenceClickListener	serverClickListener	= new ServerPreferenceClickListener(
																	this);
	/**
	 * Index and host chosen from the context menu, held until the forget-confirmation dialog uses
	 * them; both are saved in instance state.
	 */
	int									forgetIndex;
	private String						serverToForget;

	/**
	 * Last list size seen in onGlobalLayout; starting at 0 makes the first non-empty layout
	 * trigger a measurement.
	 */
	private int							lastWidth			= 0;
	private int							lastHeight			= 0;
	
	void removeServerPreference(int index)
	{
		// getPreference takes a position among the category's children, which matches the servers
		// index only while both keep the same order.
		Preference p = serverCategory.getPreference(index);

		if ( p != null )
		{
			serverCategory.removePreference(p);
		}
	}

	void addServerPreference(String host)
	{
		// A row is added only when findPreference finds nothing under the host string.
		if ( serverCategory.findPreference(host) == null )
		{
			Preference p = new ServerPreference2(this, host);
			p.setOnPreferenceClickListener(serverClickListener);
			serverCategory.addPreference(p);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.servers);
		addServerButton = findPreference("add_server");
		addServerButton.setOnPreferenceClickListener(addClickListener);
		serverCategory = (PreferenceCategory) findPreference("list_servers");
		registerForContextMenu(this.getListView());

		// The stored string is parsed only when no list is held yet; it is split on commas, each
		// part is trimmed, and empty or repeated names are dropped. For example "a, b,,a" yields
		// [a, b].
		if ( servers == null )
		{
			servers = new ArrayList();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String ss = prefs.getString("servers", "");
			String[] ssArray = ss.split("\\,");

			for ( String s : ssArray )
			{
				if ( s != null && s.length() != 0 )
				{
					s = s.trim();

					if ( s.length() != 0 && !servers.contains(s) )
					{
						servers.add(s);
					}
				}
			}
		}

		for ( Object o : servers )
		{
			addServerPreference((String) o);
		}

		// A restored instance reads its pending dialog state from the bundle and skips the startup
		// dialogs, since the activity restores managed dialogs itself.
		if ( savedInstanceState != null )
		{
			forgetIndex = savedInstanceState.getInt("indexToForget");
			serverToForget = savedInstanceState.getString("serverToForget");
			serverFromUrl = savedInstanceState
					.getString("serverExtractedFromURL");
			uninstallLaterConfirmed = savedInstanceState.getBoolean(
					"confirmedWillUninstallLater");
		}
		else
		{
			checkStartupDialogs();
		}

		// The layout listener stays registered and re-measures whenever the list size changes.
		getListView().getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	/**
	 * Открыть активность подключения к заданному серверу.
	 * 
	 * @param host
	 *            DNS имя или IP-адрес сервера для подключения.
	 * @param forceDialog
	 *            true, если необходимо запросить у пользователя логин и
	 *            пароль.
	 */
	final void openServer(String host, boolean forceDialog)
	{
		Intent intent = new Intent(this, OneServerActivity.class);
		intent.putExtra(SERVER_EXTRA_NAME, host);
		intent.putExtra(FORCED_EXTRA_NAME,
				forceDialog);
		// The result arrives in onActivityResult under REQUEST_CHILD_ACTIVITY.
		startActivityForResult(intent, REQUEST_CHILD_ACTIVITY);
	}

	/**
	 * Функция определяет, установлена ли старая версия приложения (пакет
	 * com.lanronix).
	 * 
	 * @return true, если старая версия установлена.
	 */
	private boolean isOldVersionInstalled()
	{
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.lanronix", 0);
			// Only a package whose versionCode lies in this half-open range counts; a missing
			// package counts as not installed.
			return ( info != null && info.versionCode >= 50331648
					&& info.versionCode < 50661376 );
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			return false;
		}
	}

	/** Проверяет и отображает необходимые диалоги при запуске программы. */
	private void checkStartupDialogs()
	{
		// The old-version dialog takes priority until the user confirms they will uninstall later;
		// after that the dialog is removed and the license check runs.
		if ( !uninstallLaterConfirmed && isOldVersionInstalled() )
		{
			showDialog(DIALOG_OLD_VERSION);
		}
		else
		{
			try
			{
				// An IllegalArgumentException from removeDialog is swallowed so the license check
				// still runs.
				removeDialog(DIALOG_OLD_VERSION);
			}
			catch ( IllegalArgumentException e )
			{
			}
			
			checkLicense();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		String	host = null;
		int		hostIndex = -1;
		boolean ret = true;

		ContextMenu.ContextMenuInfo info = item.getMenuInfo();

		if ( info instanceof AdapterView.AdapterContextMenuInfo )
		{
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) info;

			// List row 0 is not a server, so row N maps to servers index N-1; for example, row 1
			// gives index 0. Rows outside 1..size leave host null.
			if ( menuInfo.position > 0 && menuInfo.position <= servers.size() )
			{
				host = (String) servers.get(menuInfo.position - 1);
			}
			
			hostIndex = menuInfo.position - 1;
			if ( host != null )
			{
				host = host.trim();
			}
		}

		switch ( item.getItemId() )
		{
			case R.id.menu_item_open_server :
			{
				if ( host != null && host.length() > 0 )
				{
					openServer(host, false);
				}
			}
			break;

			case R.id.menu_item_change_login :
			{
				if ( host != null && host.length() > 0 )
				{
					openServer(host, true);
				}
			}
			break;

			case R.id.menu_item_forget_server :
			{
				// Forgetting also needs a valid index, which is stored with the host for the
				// confirmation dialog.
				if ( hostIndex >= 0 && host != null && host.length() > 0 )
				{
					forgetIndex = hostIndex;
					serverToForget = host;
					showDialog(DIALOG_FORGET_SERVER);
				}
			}
			break;

			default :
			{
				ret = super.onContextItemSelected(item);
			}
			break;
		}

		return ret;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if ( menuInfo instanceof AdapterView.AdapterContextMenuInfo )
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			View lv = v;
			// Only rows whose adapter item is a ServerPreference2 get the server menu.
			Object o = ( (ListView) lv ).getAdapter().getItem(info.position);

			if ( o instanceof ServerPreference2 )
			{
				boolean hasPassword = false;
				
				// заполняем меню
				getMenuInflater().inflate(R.menu.server_menu, menu);
				// меняем заголовок
				ServerPreference2 x = (ServerPreference2) o;
				
				CharSequence title = x.getTitle();
				menu.setHeaderTitle(title);

				// узнаем, сохранен ли пароль.
				if ( title != null && title.length() > 0 )
				{
					try
					{
						SharedPreferences cxt = getSharedPreferences(title.toString(),
								MODE_PRIVATE);

						if ( cxt != null )
						{
							String s = cxt.getString("pref_user_password", "");
							hasPassword = s != null && s.length() > 0;
						}
					}
					catch ( Exception e )
					{
						// ошибки чтения настроек игнорируются
					}
				}

				if ( !hasPassword )
				{
					menu.removeItem(R.id.menu_item_change_login);
				}
			}
		}
	}

	@Override
	public void onGlobalLayout()
	{
		// при изменении размеров списка заново измеряем экран
		ListView lv = getListView();
		int lvWidth = lv.getWidth();
		int lvHeight = lv.getHeight();
		
		// Measuring runs only when the width or height differs from the last seen values, since
		// global layout fires on many passes without a size change.
		if ( lvWidth != lastWidth || lvHeight != lastHeight )
		{
			lastWidth = lvWidth;
			lastHeight = lvHeight; 
			DisplayLayoutManager.getInstance().measureScreen(this);
		}
	}

	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog.
	 */
	private static final int	DIALOG_ADD_SERVER		= 1;
	private static final int	DIALOG_FORGET_SERVER	= 2;
	private static final int	DIALOG_LICENSE			= 3;
	private static final int	DIALOG_OLD_VERSION		= 4;
	private static final int	DIALOG_INVALID_HOST		= 5;
	private static final int	DIALOG_URL_HOST			= 6;

	/**
	 * Показывает диалог лицензии, если текущая версия лицензии еще не
	 * принята.
	 */
	void checkLicense()
	{
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String lastVersion = sharedPrefs.getString("dont_show_license_version",
				null);

		// The dialog shows whenever the stored accepted version differs from the current one,
		// including when nothing is stored.
		if ( !getString(R.string.msg_license_text_version).equals(lastVersion) )
		{
			showDialog(DIALOG_LICENSE);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch ( id )
		{
			case DIALOG_LICENSE :
			{
				// доступность кнопки OK зависит от состояния чекбокса
				CheckBox cb = (CheckBox) dialog
						.findViewById(R.id.button_confirm_license_agreement);

				// Re-syncs the OK button with the checkbox each time the managed dialog is shown
				// again, since a reused dialog skips onCreate.
				if ( cb != null && dialog instanceof AlertDialog )
				{
					Button btn = ( (AlertDialog) dialog ).getButton(AlertDialog.BUTTON_POSITIVE);

					if ( btn != null )
					{
						btn.setEnabled(cb.isChecked());
					}
				}
			}
		}

		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("serverToForget", serverToForget);
		outState.putString("serverExtractedFromURL", serverFromUrl);
		outState.putInt("indexToForget", forgetIndex);
		outState.putBoolean("confirmedWillUninstallLater",
				uninstallLaterConfirmed);
	}

	/**
	 * Request codes for startActivityForResult; they share values with dialog ids but are used
	 * separately.
	 */
	private static final int	REQUEST_CHILD_ACTIVITY	= 1;
	private static final int	REQUEST_CHECKED_VERSION	= 2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A host returned by the child is dropped from both the category and the stored list; an
		// index-out-of-bounds error is swallowed.
		if ( requestCode == REQUEST_CHILD_ACTIVITY
				&& resultCode == RESULT_OK && data != null )
		{
			String hostProcessed = data
					.getStringExtra(ServersActivity.SERVER_EXTRA_NAME);

			if ( hostProcessed != null )
			{
				int rmIndex = servers.indexOf(hostProcessed);

				if ( rmIndex >= 0 )
				{
					try
					{
						// The row is removed first because forgetServer shifts the servers list,
						// and both calls use the same index.
						removeServerPreference(rmIndex);
						forgetServer(rmIndex);
					}
					catch ( IndexOutOfBoundsException e )
					{
					}
				}
			}
		}
		else if ( requestCode == REQUEST_CHECKED_VERSION )
		{
			// A REQUEST_CHECKED_VERSION result re-runs the startup checks, so the old-version
			// prompt shows again only while that package is still present.
			checkStartupDialogs();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void saveServers()
	{
		StringBuffer sb = new StringBuffer();

		for ( Object o : servers )
		{
			sb.append((String) o).append(',');
		}

		// убираем последнюю запятую, если запятая есть.
		int length;

		// Drops the trailing comma, so "a,b," becomes "a,b"; an empty list stores an empty string.
		if ( ( length = sb.length() ) > 0 )
		{
			sb.setLength(length - 1);
		}

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putString("servers", sb.toString());
		ed.commit();
	}

	void addServer(String hostName)
	{
		// Only the stored list changes here; no row is added.
		if ( !this.servers.contains(hostName) )
		{
			this.servers.add(hostName);
			saveServers();
		}
	}

	void forgetServer(int index)
	{
		// List.remove(int) throws IndexOutOfBoundsException for a bad index, which
		// onActivityResult catches.
		String hostName = (String) servers.remove(index);

		if ( hostName != null )
		{
			saveServers();

			try
			{
				// The host's private preferences are cleared first; then the backing XML file in
				// shared_prefs, next to the files directory, is deleted.
				SharedPreferences serverParams = getSharedPreferences(
						hostName, MODE_PRIVATE);
				SharedPreferences.Editor ed = serverParams.edit();
				ed.clear();
				ed.commit();
			}
			catch ( Exception e )
			{
			}
			// удаляем файл настроек сервера из каталога shared_prefs
			Context cx = this;
			File fDir = cx.getFilesDir().getParentFile();
			File fd = new File(fDir, "shared_prefs");
			File fHostNameFile = new File(fd, hostName + ".xml");
			fHostNameFile.delete();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// An unknown id returns null.
		Dialog dialog = null;

		switch ( id )
		{
			case DIALOG_ADD_SERVER :
				dialog = createAddServerDialog();
			break;

			case DIALOG_FORGET_SERVER :
				dialog = createForgetServerDialog();
			break;

			case DIALOG_LICENSE :
				dialog = createLicenseDialog();
			break;

			case DIALOG_OLD_VERSION :
				dialog = createOldVersionDialog();
			break;

			case DIALOG_INVALID_HOST :
				dialog = createInvalidHostDialog();
			break;

			case DIALOG_URL_HOST :
				dialog = createUrlServerDialog();
			break;
		}

		return dialog;
	}

	private Dialog createAddServerDialog()
	{
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(R.string.caption_add_server);
		dialog.setMessage(getString(R.string.label_ipaddress));
		EditText edit = new EditText(this);
		edit.setSingleLine();
		edit.setId(R.id.add_server_input_field);
		// The input is attached with 10-pixel spacing on each side and is also passed to the
		// positive-button listener.
		dialog.setView(edit, 10, 10, 10, 10);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.button_add), new HostEntryClickListener(
						this, edit));
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.button_cancel),
				new DismissDialog1ClickListener(this));
		dialog.setOnCancelListener(new DismissDialog1CancelListener(this));
		return dialog;
	}
	
	private Dialog createForgetServerDialog()
	{
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(R.string.menu_item_forget_server);
		// The message uses serverToForget as it is when the dialog is first created; a managed
		// dialog that is reused keeps that text.
		dialog.setMessage(getString(R.string.msg_confirm_forget_server,
				serverToForget));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.button_yes),
				new DeleteServerConfirmListener(this));
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.button_no),
				new DismissDialogClickListener(this));
		dialog.setOnCancelListener(new DismissDialogCancelListener(this));
		return dialog;
	}

	private Dialog createLicenseDialog()
	{
		AlertDialog dialog;

		try
		{
			// If the license text cannot be read, an error dialog under the same id is created
			// instead.
			dialog = new ServerTask(this, this, DIALOG_LICENSE);
		}
		catch ( IOException x )
		{
			// текст лицензии не загружен: показываем ошибку
			dialog = new ServersErrorDialog(this, this, DIALOG_LICENSE, x,
					null, false);
		}

		return dialog;
	}

	private Dialog createOldVersionDialog()
	{
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(R.string.dialog_old_version_title);
		dialog.setMessage(getString(R.string.dialog_old_version));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.label_show_app_manager),
				new UpgradeClickListener(this));
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.label_will_uninstall_later),
				new ConfirmClickListener2(this));
		dialog.setOnCancelListener(new FinishOnCancelListener3(this));
		return dialog;
	}

	private Dialog createInvalidHostDialog()
	{
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(R.string.msg_vtm_err_caption);
		dialog.setMessage(getString(R.string.msg_error_invalid_chars_in_host_name));
		// The only button is the negative close button.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				this.getString(R.string.button_close),
				new DismissDialog5ClickListener(this));
		dialog.setOnCancelListener(new DismissDialog5CancelListener(this));
		return dialog;
	}

	private Dialog createUrlServerDialog()
	{
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(R.string.caption_add_server);
		// The message embeds serverFromUrl at creation time, which is why onCreate restores that
		// field from saved state.
		alert.setMessage(getString(R.string.msg_maybe_add_server_from_url,
				serverFromUrl));
		alert.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.button_yes),
				new ReloadClickListener(this));
		alert.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.button_no),
				new DismissDialog6ClickListener(this));
		alert.setOnCancelListener(new DismissDialog6CancelListener(this));

		return alert;
	}
}
