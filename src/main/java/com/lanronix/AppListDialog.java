/*
 * Alert dialog that shows a ListView of ResourceEntry items and routes selections to two abstract
 * hooks. onCreate builds the list over an AppListAdapter for the constructor's array. A tap calls
 * onAppSelected. A long press opens a context menu whose run item calls onAppSelected and whose
 * edit item calls onEditAppParams. Menu positions are read straight as indices into that same
 * array.
 */
package com.lanronix;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanronix.apps.ResourceEntry;
import com.lanronix.guiclient.R;

public abstract class AppListDialog extends AlertDialog
	implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {

	private final ResourceEntry[] apps;
	
	public AppListDialog(Context context, ResourceEntry[] apps) {
		super(context);
		// A null array fails at construction rather than later, in the adapter or in menu
		// handling.
		if (apps == null) throw new NullPointerException();
		this.apps = apps;
	}
	
	public abstract void onAppSelected(ResourceEntry entry);
	public abstract boolean onEditAppParams(ResourceEntry entry);

	private View createListView() {
		Context context = getContext();
		ListView view = new ListView(context, null, android.R.attr.dropDownListViewStyle);
		// With no choice mode, a tap fires the item click without leaving a row checked.
		view.setChoiceMode(ListView.CHOICE_MODE_NONE);
		view.setAdapter(createAdapter());
		view.setOnItemClickListener(this);
		// Long presses on the list build their menu through onCreateContextMenu below.
		registerForContextMenu(view);
		view.setOnCreateContextMenuListener(this);
		return view;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View view = createListView();
		// The list is set as the view before super.onCreate, so it is in place when AlertDialog's
		// onCreate lays out the dialog.
		setView(view);
		super.onCreate(savedInstanceState);
	}
	
	private ListAdapter createAdapter() {
		Context context = getContext();
		return new AppListAdapter(context, apps);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		ListAdapter adapter = (ListAdapter) parent.getAdapter();
		ResourceEntry item = (ResourceEntry)adapter.getItem(position);
		// Rows whose item is null are ignored.
		if (item != null) {
			onAppSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only adapter-backed menu info carries a row position; any other kind leaves the menu
		// without items or title.
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			ListAdapter adapter = ((ListView)v).getAdapter();
			Object item = adapter.getItem(info.position);
			if (item instanceof ResourceEntry) {
				menu.add(0, R.id.menu_item_run_app, 0, R.string.menu_item_run_app);
				menu.add(0, R.id.menu_item_edit_app_params, 0, R.string.menu_item_edit_app_params);
				menu.setHeaderTitle(((ResourceEntry)item).name);
			}
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		ContextMenu.ContextMenuInfo info = item.getMenuInfo();
		ResourceEntry entry = null;
		if (info instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) info;
			// An out-of-range position leaves entry null, so both actions return false.
			if (menuInfo.position >= 0 && menuInfo.position < apps.length) {
				entry = apps[menuInfo.position];
			}
		}
		switch (item.getItemId()) {
		case R.id.menu_item_run_app:
			if (entry != null) {
				onAppSelected(entry);
				return true;
			}
			return false;
		case R.id.menu_item_edit_app_params:
			if (entry == null) return false;
			return onEditAppParams(entry);
		}
		return super.onContextItemSelected(item);
	}

	
}
