/*
 * Login dialog whose positive button is enabled only while both the login and password fields are
 * non-empty. Credentials set before the dialog is created prefill the login, password, domain and
 * save-password fields in onCreate; after that, text changes in the two required fields
 * re-evaluate the button.
 */
package com.lanronix;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanronix.guiclient.R;
import com.lanronix.apps.LaunchOptions;

public class LoginDialog extends AlertDialog implements TextWatcher {
	protected LoginDialog(Context context) {
		super(context);
	}

	/**
	 * Must be set before onCreate runs to take effect; a later call does not update fields that
	 * are already filled.
	 */
	private LaunchOptions credentials = null;
	private EditText loginEdit, passwordEdit;
	
	/**
	 * The null checks matter because the fields are only found in onCreate and the button only
	 * exists after super.onCreate.
	 */
	private void updateOkButton() {
		if (loginEdit != null && passwordEdit != null) {
			Button okButton = getButton(AlertDialog.BUTTON_POSITIVE);
			if (okButton != null) {
				okButton.setEnabled(loginEdit.length() > 0 && passwordEdit.length() > 0);
			}
		}
	}

	public void setCredentials(LaunchOptions data) {
		credentials = data;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater factory = getLayoutInflater();
		setView(factory.inflate(R.layout.login_dialog, null));
		// super.onCreate must follow setView so the inflated layout is installed before
		// findViewById looks for the fields.
		super.onCreate(savedInstanceState);
		
		// поиск полей ввода
		loginEdit = (EditText) findViewById(R.id.login_edit);
		passwordEdit = (EditText) findViewById(R.id.password_edit);

		if (credentials != null) {
			loginEdit.setText(credentials.user);
			passwordEdit.setText(credentials.userPassword);
			((EditText) findViewById(R.id.domain_edit)).setText(credentials.domain);
			((CheckBox) findViewById(R.id.save_password_checkbox)).setChecked(credentials.savePassword);
		}

		// Listeners are attached after prefilling, so the setText calls above trigger no updates;
		// one explicit call then sets the initial button state.
		loginEdit.addTextChangedListener(this);
		passwordEdit.addTextChangedListener(this);
		updateOkButton();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateOkButton();
	}
}
