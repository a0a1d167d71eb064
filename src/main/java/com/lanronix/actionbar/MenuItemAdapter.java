/*
 * Lists the bar's collapsed children in the overflow popup. The count comes from the bar's
 * collapsedCount, and each position is found by walking the bar's reordered children after
 * visibleEnd. As a result, each row's view id, title and check state are read from the matching
 * CustomMenuItemView every time they are requested.
 */
package com.lanronix.actionbar;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.lanronix.guiclient.R;

import java.util.List;

class MenuItemAdapter implements ListAdapter {

    final OverflowPopup popup;

    MenuItemAdapter(OverflowPopup popup) {
        this.popup = popup;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return this.popup.bar.collapsedCount;
    }

    @Override
    public Object getItem(int position) {
        // Scans indices visibleEnd+1 through size-2, skipping GONE children and counting position
        // down on visible ones. For example, with visibleEnd 2, six children and index 3 gone,
        // position 0 returns index 4. Positions past the end return null.
        int current = this.popup.bar.visibleEnd;
        List<View> reordered = this.popup.bar.getReorderedChildren();
        int childCount = reordered.size() - 1;
        View child = null;
        while (++current < childCount) {
            child = reordered.get(current);
            if (child.getVisibility() != View.GONE) {
                if (position == 0) {
                    return child;
                }
                position--;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        final Object item = getItem(position);
        // This id is what OverflowPopup.onItemClick passes to Main, or 0 when no item matches the
        // position.
        return item instanceof View? ((View) item).getId() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled view that is not a popup row is replaced by a fresh inflation; rows whose
        // item is not a CustomMenuItemView are returned without being filled.
        if (convertView == null || !(convertView instanceof CustomPopupMenuItemView)) {
            view = this.popup.inflater.inflate(R.layout.custom_popup_menu_item_layout, parent, false);
        } else {
            view = convertView;
        }
        Object item = getItem(position);
        if (item instanceof CustomMenuItemView) {
            CustomPopupMenuItemView popupMenuItemView = (CustomPopupMenuItemView) view;
            CustomMenuItemView menuItemView = (CustomMenuItemView) item;
            popupMenuItemView.setTitle(menuItemView.getTitleText());
            if (menuItemView.isCheckable()) {
                popupMenuItemView.setCheckable(true);
                popupMenuItemView.setChecked(menuItemView.isChecked());
            } else {
                popupMenuItemView.setCheckable(false);
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return getCount() <= 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }
}
