/*
 * Handles clicks on the bar: with a trailingChild present it plays the click sound and calls
 * schedulePopup, otherwise it ignores the click.
 */
package com.lanronix.actionbar;

import android.view.SoundEffectConstants;
import android.view.View;

class BarClickListener implements View.OnClickListener {

    final CustomActionBar bar;

    BarClickListener(CustomActionBar bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(View v) {
        if (this.bar.trailingChild != null) {
            this.bar.playSoundEffect(SoundEffectConstants.CLICK);
            this.bar.schedulePopup();
        }
    }
}
