/*
 * Shows the bar's overflow items in a platform popup controller and routes picks back to the app.
 * show builds a fresh adapter over the bar on every call, and PopupShowRunnable records a
 * successful show as the bar's popupController. Dismissal clears that field, and an item click
 * forwards the item's id to a Main context.
 */
package com.lanronix.actionbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.lanronix.Main;
import com.lanronix.compat.PlatformCompat;
import com.lanronix.compat.PopupController;

class OverflowPopup implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {

    final CustomActionBar bar;
    private PopupController popupWindow;
    LayoutInflater inflater;

    public OverflowPopup(CustomActionBar bar, Context context) {
        this.bar = bar;
        this.popupWindow = PlatformCompat.getInstance().createPopupHelper(context);
        this.inflater = LayoutInflater.from(context);
    }

    public boolean show() {
        boolean result = false;
        // Without a trailingChild nothing is shown and false is returned; when there is one, it is
        // handed to the controller as its popup view.
        if (this.bar.trailingChild != null) {
            this.popupWindow.setOnDismissListener(this);
            this.popupWindow.setOnItemClickListener(this);
            MenuItemAdapter la = new MenuItemAdapter(this);
            this.popupWindow.setAdapter(la);
            this.popupWindow.setPopupView(this.bar.trailingChild);
            result = this.popupWindow.show();
        }
        return result;
    }

    public boolean isShowing() {
        return this.popupWindow.isShowing();
    }

    public void dismiss() {
        this.popupWindow.dismiss();
    }

    @Override
    public void onDismiss() {
        this.bar.popupController = null;
    }

    @Override
    public void onItemClick(AdapterView l, View v, int position, long id) {
        // Any pending popup work is cancelled first; the id is the clicked item's view id from
        // MenuItemAdapter.getItemId, cast back to int.
        this.bar.cancelPending();
        Context c = this.bar.getContext();
        if (c instanceof Main) {
            ((Main) c).onMenuAction((int) id);
        }
    }
}
