/*
 * Interface for a popup list: set its view, adapter, click and dismiss listeners, then show, query
 * or dismiss it; createPopupHelper returns an implementation.
 */
package com.lanronix.compat;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

/** Rozhrani pro ovladani popup seznamu */
public interface PopupController
{
    void setPopupView(View view);
    void setOnItemClickListener(AdapterView.OnItemClickListener list);
    void setAdapter(ListAdapter adapter);
    void setOnDismissListener(PopupWindow.OnDismissListener list);
    boolean isShowing();
    void dismiss();
    boolean show();
}
