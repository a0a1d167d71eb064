/*
 * A row of the overflow popup list that shows a title, an optional shortcut and an optional check
 * box. The child views are looked up once inflation finishes, so the setters work only on an
 * inflated instance. The checked value is stored here and copied to the check box only while the
 * box is visible, so the box shows the right state whenever setCheckable(true) reveals it.
 */
package com.lanronix.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanronix.guiclient.R;

public class CustomPopupMenuItemView extends LinearLayout {

    private TextView titleView;
    private TextView shortcutView;
    private CheckBox checkBox;
    private boolean checked = false;

    public CustomPopupMenuItemView(Context context) {
        super(context);
    }

    public CustomPopupMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.titleView = (TextView) this.findViewById(R.id.title);
        this.shortcutView = (TextView) this.findViewById(R.id.shortcut);
        this.checkBox = (CheckBox) this.findViewById(R.id.checkbox);
    }

    public void setCheckable(boolean checkable) {
        // Skips the call when hiding a box that is already hidden; showing the box syncs it with
        // the stored checked value.
        if (checkable || this.checkBox.getVisibility() != GONE) {
            if (checkable) {
                this.checkBox.setVisibility(VISIBLE);
                this.checkBox.setChecked(this.checked);
            } else {
                this.checkBox.setVisibility(GONE);
            }
        }
    }

    public void setChecked(boolean checked) {
        if (checked != this.checked) {
            this.checked = checked;
            // A hidden box is left alone; for example, setChecked(true) followed by
            // setCheckable(true) still shows the box ticked.
            if (this.checkBox.getVisibility() == VISIBLE) {
                this.checkBox.setChecked(checked);
            }
        }
    }

    public void setShortcut(CharSequence shortcut) {
        // A null shortcut hides the view, while any non-null text, even empty text, shows it;
        // setTitle follows the same rule.
        if (shortcut != null) {
            this.shortcutView.setText(shortcut);
            if (this.shortcutView.getVisibility() != VISIBLE) {
                this.shortcutView.setVisibility(VISIBLE);
            }
        } else {
            if (this.shortcutView.getVisibility() != GONE) {
                this.shortcutView.setVisibility(GONE);
            }
        }
    }

    public void setTitle(CharSequence title) {
        if (title != null) {
            this.titleView.setText(title);
            if (this.titleView.getVisibility() != VISIBLE) {
                this.titleView.setVisibility(VISIBLE);
            }
        } else {
            if (this.titleView.getVisibility() != GONE) {
                this.titleView.setVisibility(GONE);
            }
        }
    }
}
