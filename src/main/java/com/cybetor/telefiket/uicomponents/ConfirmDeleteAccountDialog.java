/*
 * Layout content of the delete-account confirmation dialog, exposing the password typed in it.
 */
package com.cybetor.telefiket.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cybetor.telefiket.R;

public class ConfirmDeleteAccountDialog extends LinearLayout {
	public ConfirmDeleteAccountDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getPassword() {
		// The field is looked up on each call; an empty field gives an empty string.
		EditText passwordView = (EditText)findViewById(R.id.edit_password);
		return passwordView.getText().toString();
	}
}
