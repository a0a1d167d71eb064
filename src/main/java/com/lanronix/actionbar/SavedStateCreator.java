/*
 * Parcel creator for CustomMenuItemView.SavedState, reached through its CREATOR field; the raw
 * Creator methods delegate to typed helpers that build one state from a Parcel or an array of the
 * given size.
 */
package com.lanronix.actionbar;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator {
    public CustomMenuItemView.SavedState newSavedState(Parcel in) {
        return new CustomMenuItemView.SavedState(in);
    }

    public CustomMenuItemView.SavedState[] newSavedStateArray(int size) {
        return new CustomMenuItemView.SavedState[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return newSavedState(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newSavedStateArray(size);
    }
}
