/*
 * A single action-bar item drawn as either an icon button or a text button, with optional
 * checkable and checked flags. The constructor reads the styled attributes, inflates the item
 * layout and shows at most one of the two buttons, with the icon winning over the title. The flags
 * feed both this view's drawable state and the icon drawable's state, and are saved and restored
 * through SavedState. A tap toggles the check, reports the view id to a Main context and pins the
 * item in a CustomActionBar parent; a long press while the title button is hidden shows the title
 * as a positioned toast.
 */
package com.lanronix.actionbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanronix.Main;
import com.lanronix.guiclient.R;
import com.lanronix.resources.ResourceIds;

public class CustomMenuItemView extends LinearLayout
    implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Extra states merged in onCreateDrawableState and set on the icon drawable; the checked array
     * carries two entries, which is why two extra slots are reserved for it below.
     */
    private static final int[] CHECKABLE_STATE = new int[] { android.R.attr.state_checkable };
    private static final int[] CHECKABLE_CHECKED_STATE = new int[] {
        android.R.attr.state_checkable, android.R.attr.state_checked
    };

    private ImageButton iconButton;
    private Button titleButton;
    private String title;
    private boolean checkable = false;
    private boolean checked = false;

    public CustomMenuItemView(Context context) {
        this(context, null);
    }

    public CustomMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Values are read by index into the ResourceIds.CustomMenuItemView array, so these indices
        // must match that array's order; the TypedArray is recycled once they are copied out.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.CustomMenuItemView, 0, 0);
        final String title = a.getString(3);
        final Drawable icon = a.getDrawable(1);
        final boolean checkable = a.getBoolean(2, false);
        final boolean checked = a.getBoolean(0, false);
        a.recycle();

        LayoutInflater li = (LayoutInflater) context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.custom_action_menu_item, this, true);
        iconButton = (ImageButton) findViewById(R.id.imageButton);
        iconButton.setImageDrawable(icon);
        iconButton.setVisibility(icon == null? View.GONE : View.VISIBLE);
        this.title = title;
        titleButton = (Button) findViewById(R.id.textButton);
        titleButton.setText(title);
        // The title shows only when there is no icon and the title is non-empty, so at most one
        // button is visible; an icon plus a title shows just the icon and leaves the title for the
        // long-press toast.
        titleButton.setVisibility(icon != null || TextUtils.isEmpty(title)? View.GONE : View.VISIBLE);

        // Both flags start false and the setters act only on change, so passing false here does
        // nothing while true triggers a drawable-state refresh.
        setCheckable(checkable);
        setChecked(checked);

        // Called after the buttons are found, so the overrides below forward these listeners to
        // both child buttons and taps on either reach onClick and onLongClick.
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public boolean isCheckable() {
        return this.checkable;
    }

    public boolean isChecked() {
        return this.checked;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // iconButton is still null while the superclass constructor runs, and the icon may be
        // absent, so both are checked. The icon sits inside a child ImageButton, so its state is
        // set here from the two flags: null when not checkable, otherwise checkable with or
        // without checked.
        if (this.iconButton != null) {
            Drawable d = this.iconButton.getDrawable();
            if (d != null) {
                if (!checkable) {
                    d.setState(null);
                } else if (checked) {
                    d.setState(CHECKABLE_CHECKED_STATE);
                } else {
                    d.setState(CHECKABLE_STATE);
                }
                this.iconButton.invalidate();
            }
        }
    }

    public Drawable getIcon() {
        return this.iconButton.getDrawable();
    }

    public String getTitleText() {
        return this.title;
    }

    @Override
    public void onClick(View v) {
        // The check is toggled first, so isChecked already returns the new value when Main is
        // notified.
        if (this.checkable) {
            setChecked(!this.checked);
        }
        Context c = getContext();
        // Only a Main context receives the action; any other context skips it, and pinning still
        // happens when the parent is a CustomActionBar.
        if (c instanceof Main) {
            ((Main) c).onMenuAction(getId());
        }
        ViewParent vp = getParent();
        if (vp instanceof CustomActionBar) {
            ((CustomActionBar) vp).setPinnedView(this);
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] states;
        // The extra space matches the number of merged entries, two for checked and one for
        // checkable only, so mergeDrawableStates has room for them.
        if (!checkable) {
            states = super.onCreateDrawableState(extraSpace);
        } else if (checked) {
            states = super.onCreateDrawableState(extraSpace + 2);
            mergeDrawableStates(states, CHECKABLE_CHECKED_STATE);
        } else {
            states = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(states, CHECKABLE_STATE);
        }
        return states;
    }

    @Override
    public boolean onLongClick(View v) {
        boolean result = false;
        // The toast appears only while the title button is hidden, that is when an icon is shown
        // or the title is empty; otherwise false is returned and the long press is not consumed.
        if (this.titleButton != null && this.titleButton.getVisibility() == GONE) {
            final int[] location = new int[2];
            final Rect displayFrame = new Rect();
            getLocationOnScreen(location);
            getWindowVisibleDisplayFrame(displayFrame);
            final Context context = getContext();
            final int width = getWidth();
            final int height = getHeight();
            // midy is the item's vertical centre in screen coordinates and picks one of the three
            // placements below.
            final int midy = location[1] + height / 2;
            final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            Toast cheatSheet = Toast.makeText(context, this.titleButton.getText(), Toast.LENGTH_SHORT);
            // Near the top the x offset is measured from the right edge: a screen width of 1080,
            // an item at x 900 and a width of 100 give 130, so the toast's right border sits at
            // 950, the item's centre.
            if (midy < displayFrame.top + height) {
                // Place the popup below the item, align to the right border.
                cheatSheet.setGravity(Gravity.TOP | Gravity.RIGHT,
                    screenWidth - location[0] - width / 2, location[1] + height);
            } else if (midy < displayFrame.height()) {
                // Place the popup either to the left or right, depending on the side of the screen.
                if (location[0] > width) {
                    // The item lies more than its own width from the left edge, so the toast goes
                    // to its left: the offset screenWidth - location[0] puts the toast's right
                    // edge on the item's left edge, and the bottom offset is the gap between the
                    // display frame's bottom and the item's bottom.
                    cheatSheet.setGravity(Gravity.BOTTOM | Gravity.RIGHT,
                        screenWidth - location[0], displayFrame.bottom - location[1] - height);
                } else {
                    // The item is near the left edge, so the toast starts at the item's right
                    // edge, location[0] + width.
                    cheatSheet.setGravity(Gravity.BOTTOM | Gravity.LEFT,
                        location[0] + width, displayFrame.bottom - location[1] - height);
                }
            } else {
                // Place the popup at the bottom of the screen, centered horizontally
                cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
            }
            cheatSheet.show();
            result = true;
        }
        return result;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            this.checkable = ss.checkable;
            // checked is kept only when the saved item was checkable. The fields are set directly
            // rather than through the setters, and drawableStateChanged pushes them to the icon
            // drawable.
            this.checked = ss.checkable && ss.checked;
            drawableStateChanged();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // checkable and checked are written in the same order that SavedState's Parcel constructor
        // reads them back.
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.checkable = this.checkable;
        ss.checked = this.checked;
        return ss;
    }

    public void setCheckable(boolean checkable) {
        if (this.checkable != checkable) {
            this.checkable = checkable;
            refreshDrawableState();
        }
    }

    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    public void setIcon(int resid) {
        // A resource id always makes the icon visible, while the Drawable overload hides it for
        // null; neither changes the title button's visibility.
        this.iconButton.setImageResource(resid);
        this.iconButton.setVisibility(View.VISIBLE);
    }

    public void setIcon(Drawable icon) {
        this.iconButton.setImageDrawable(icon);
        this.iconButton.setVisibility(icon == null? View.GONE : View.VISIBLE);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
        // The null checks cover calls made before the constructor has looked up the buttons.
        if (this.iconButton != null) {
            this.iconButton.setOnClickListener(l);
        }
        if (this.titleButton != null) {
            this.titleButton.setOnClickListener(l);
        }
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        super.setOnLongClickListener(l);
        if (this.iconButton != null) {
            this.iconButton.setOnLongClickListener(l);
        }
        if (this.titleButton != null) {
            this.titleButton.setOnLongClickListener(l);
        }
    }

    static class SavedState extends BaseSavedState {
        boolean checkable = false;
        boolean checked = false;

        /**
         * The framework finds the Parcel creator through this field name.
         */
        public static final Parcelable.Creator CREATOR = new SavedStateCreator();

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            this.checkable = in.readInt() != 0;
            this.checked = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Booleans go in as the ints 1 or 0, and any non-zero int reads back as true.
            dest.writeInt(this.checkable? 1 : 0);
            dest.writeInt(this.checked? 1 : 0);
        }
    }
}
