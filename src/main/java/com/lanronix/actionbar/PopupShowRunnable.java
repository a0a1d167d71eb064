/*
 * Shows the overflow popup and, only if that succeeds, records it as the bar's popupController and
 * clears pendingPopup; a failure leaves both fields unchanged.
 */
package com.lanronix.actionbar;

class PopupShowRunnable implements Runnable {

    private OverflowPopup popup;
    final CustomActionBar bar;

    public PopupShowRunnable(CustomActionBar bar, OverflowPopup popup) {
        this.bar = bar;
        this.popup = popup;
    }

    @Override
    public void run() {
        if (popup.show()) {
            bar.popupController = popup;
            bar.pendingPopup = null;
        }
    }
}
