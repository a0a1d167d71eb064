/*
 * Shows the license text from a raw resource in an alert dialog whose OK button stays disabled
 * until the user ticks a confirmation checkbox. Accepting stores the current license version
 * string in default shared preferences under "dont_show_license_version", removes the managed
 * dialog and calls the subclass hook onAccepted. Cancelling or pressing the negative button
 * removes the dialog and finishes the host activity. The text is loaded in the constructor, while
 * the view and checkbox are only wired up in onCreate.
 */
package com.lanronix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanronix.guiclient.R;

import java.io.IOException;
import java.io.InputStream;

public abstract class LicenseDialog extends AlertDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Version string saved on acceptance; ServersActivity.checkLicense compares the stored value
	 * with the current one to decide whether to show the dialog again.
	 */
	private final String	licenseVersion;
	private final Activity	activity;
	/**
	 * Id under which the host activity manages this dialog; removeDialog drops the cached instance
	 * so the next showDialog builds a new one.
	 */
	private final int		dialogId;
	private final Spanned	licenseText;
	private CheckBox		licenseCheckBox;

	public LicenseDialog(Activity activity, int dialogId) throws IOException {
		super(activity);
		this.dialogId = dialogId;
		this.activity = activity;
		// загрузка и обработка текста лицензии
		InputStream in = activity.getResources().openRawResource(R.raw.license);
		try {
			// Reads the whole resource into one buffer sized by available(); the bytes are decoded
			// with the platform default charset and the HTML becomes styled text.
			byte[] b = new byte[in.available()];
			in.read(b);
			
			this.licenseText = Html.fromHtml(new String(b));
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) { }
			}
		}
		licenseVersion = activity.getString(R.string.msg_license_text_version);
		setTitle(R.string.msg_license_text_title);
		setButton(AlertDialog.BUTTON_POSITIVE,
				activity.getString(R.string.button_ok), this);
		setButton(AlertDialog.BUTTON_NEGATIVE,
				activity.getString(R.string.button_cancel), this);
	}

	/**
	 * Called after the accepted version has been saved and the dialog removed.
	 */
	protected abstract void onAccepted();

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.removeDialog(dialogId);
		activity.finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		//при изменении состояния чекбокса меняем и доступность кнопки OK
		getButton(BUTTON_POSITIVE).setEnabled(isChecked);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				// Pressing OK with the box unticked saves nothing and does not call onAccepted.
				if (licenseCheckBox.isChecked()) {
					// соглашение принимается только если установлен чекбокс
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getContext());
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("dont_show_license_version", licenseVersion);
					editor.commit();
					activity.removeDialog(dialogId);
					onAccepted();
				}
			break;
			case AlertDialog.BUTTON_NEGATIVE:
				onCancel(dialog);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The message is cleared and the custom view set before super.onCreate, because
		// AlertDialog builds its content there, and getButton only returns buttons after that
		// call.
		setMessage(null);
		LayoutInflater factory = getLayoutInflater();
		View layout = factory.inflate(R.layout.license_dialog, null);
		setView(layout);
		super.onCreate(savedInstanceState);
		// загрузка текста в TextView
		TextView tv = (TextView) layout.findViewById(R.id.license_text);
		tv.setText(licenseText);
		setOnCancelListener(this);
		// поиск объекта-чекбокса
		licenseCheckBox = (CheckBox) layout.findViewById(R.id.button_confirm_license_agreement);
		licenseCheckBox.setOnCheckedChangeListener(this);
		// The initial enable state can only be applied here, once the buttons exist; later changes
		// arrive through onCheckedChanged.
		getButton(BUTTON_POSITIVE).setEnabled(licenseCheckBox.isChecked());
	}
}
