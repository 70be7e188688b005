/*
 * Shows errors in a modal alert with a fixed title and one OK button that only closes it. The
 * resource overload resolves the string and delegates to the other one.
 */
package com.cybetor.telefiket.uicomponents;

import android.app.Activity;
import android.app.AlertDialog;

import com.cybetor.telefiket.R;

/**
 * Small UI helpers shared by the activities.
 */
public class UiTools {

	public static void showError(Activity activity, int messageId) {
		showError(activity, activity.getString(messageId));
	}

	public static void showError(Activity activity, String message) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.dialog_error_title)
			.setMessage(message)
			.setPositiveButton(R.string.dialog_ok, null)
			.show();
	}
}
