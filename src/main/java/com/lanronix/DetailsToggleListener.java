/*
 * Shows or hides the error details view when the details toggle changes, and switches the toggle's
 * label between more and less.
 */
package com.lanronix;

import android.view.View;
import android.widget.CompoundButton;

import com.lanronix.guiclient.R;

class DetailsToggleListener implements CompoundButton.OnCheckedChangeListener {
	final ErrorDialog dialog;
	DetailsToggleListener(ErrorDialog owner) {
		dialog = owner;
	}
	
        @Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// detailsView stays null unless onCreate built the details layout.
		if (dialog.detailsView != null) 
			dialog.detailsView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		if (buttonView != null) 
			((CompoundButton)buttonView).setText(isChecked ? R.string.label_error_less_details : R.string.label_error_more_details);			
	 }
}
