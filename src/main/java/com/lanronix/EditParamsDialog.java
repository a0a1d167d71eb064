/*
 * Alert dialog for editing a ResourceEntry's directory and caption. setSettings must be called
 * before the dialog is created, because onCreate copies the entry into the two text fields, and
 * saveInputs copies the edits back afterwards. A field whose hasDirectory or hasCaption flag is
 * set is shown disabled with a preset label and is never overwritten.
 */
package com.lanronix;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.lanronix.apps.ResourceEntry;
import com.lanronix.guiclient.R;

public class EditParamsDialog extends AlertDialog {
	private EditText dirEdit, paramsEdit;
	private ResourceEntry settings = null;

	public EditParamsDialog(Context context) {
		super(context);
	}
	
	public void saveInputs()
	{
		if (settings!=null)
		{
			// Needs onCreate to have run, since dirEdit and paramsEdit are assigned there; preset
			// fields keep their values.
			if (!settings.hasDirectory) settings.directory = dirEdit.getText().toString();
			if (!settings.hasCaption) settings.caption = paramsEdit.getText().toString();
		}	
	}

	
	public void setSettings(ResourceEntry settings) {
		this.settings = settings;
	}

	public ResourceEntry getSettings() {
		return settings;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view is set before super.onCreate so AlertDialog includes it when it builds its
		// layout.
		setView(getLayoutInflater().inflate(R.layout.edit_params_dialog,null));
		super.onCreate(savedInstanceState);

		dirEdit = (EditText) findViewById(R.id.edit_dir);
		paramsEdit = (EditText) findViewById(R.id.edit_params);
		
		if (settings!=null)
		{
			dirEdit.setText(settings.directory);
			if (settings.hasDirectory)
			{
				dirEdit.setEnabled(false);
				TextView label = (TextView) findViewById(R.id.label_dir);
				label.setText(R.string.label_dir_preset);
			}
			
			paramsEdit.setText(settings.caption);
			if (settings.hasCaption)
			{
				paramsEdit.setEnabled(false);
				TextView label = (TextView) findViewById(R.id.label_params);
				label.setText(R.string.label_params_preset);
			}
		}

	}

	
}
