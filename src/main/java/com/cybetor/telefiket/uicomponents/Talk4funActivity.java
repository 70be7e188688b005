/*
 * Base behaviour for the app's activities. onCreate registers a local receiver that invalidates
 * the options menu whenever the unread count changes. onPrepareOptionsMenu then redraws the badge
 * from getNumUnreadMessages rather than from the broadcast's value. onResume and onPause keep the
 * application's current activity and the activation tracking in step. setBusy keeps at most one
 * modal dialog.
 */
package com.cybetor.telefiket.uicomponents;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.Talk4funApplication;
import com.cybetor.telefiket.activities.RootActivity;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.logic.Tracking;

/**
 * Base of the app's activities: a busy indicator, the unread-message indicator in the action bar,
 * the current activity for push notifications, and tracking of activation and screens.
 */
public class Talk4funActivity extends FragmentActivity {

	private ProgressDialog mBusyDialog;
	private BroadcastReceiver mUnreadCountReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUnreadCountReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The broadcast's count defaults to 0 when the extra is missing, and this base
				// class ignores it in favour of SessionState.
				onUnreadCountChanged(intent.getIntExtra(SessionState.UNREAD_MESSAGE_COUNT_EXTRA, 0));
			}
		};
		// The receiver is registered in onCreate and unregistered in onDestroy, so a stopped
		// activity in the back stack still refreshes its menu.
		LocalBroadcastManager.getInstance(this).registerReceiver(mUnreadCountReceiver,
				new IntentFilter(SessionState.UNREAD_COUNT_CHANGED_INTENT));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mUnreadCountReceiver);
		// An open busy dialog is dismissed before the activity is destroyed, so it does not
		// outlive its window.
		setBusy(false);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Talk4funApplication.setCurrentActivity(this);
		Tracking.appActivated(this);
		Tracking.screenViewed(this, getClass().getSimpleName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The slot is cleared only while it still holds this activity, so another activity that
		// has already set itself is never removed.
		if (Talk4funApplication.getCurrentActivity() == this)
			Talk4funApplication.setCurrentActivity(null);
		Tracking.appDeactivated(this);
	}

	/**
	 * Shows or hides a modal busy indicator while a request is under way.
	 */
	public void setBusy(boolean busy) {
		// Repeating the current state does nothing. The dialog is indeterminate and not
		// cancelable, so Back cannot close it.
		if (busy && mBusyDialog == null) {
			mBusyDialog = ProgressDialog.show(this, null, getString(R.string.busy_message), true, false);
		} else if (!busy && mBusyDialog != null) {
			mBusyDialog.dismiss();
			mBusyDialog = null;
		}
	}

	/**
	 * The count shown by the unread indicator.
	 */
	protected int getNumUnreadMessages() {
		return SessionState.getInstance().getNumUnreadMessages();
	}

	protected void onUnreadCountChanged(int newUnreadCount) {
		// This makes the framework call onPrepareOptionsMenu again, which reads the count anew.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.unread_indicator, menu);
		return true;
	}

	/**
	 * Shows the unread count on the indicator of menu unread_indicator, where the menu has it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem indicator = menu.findItem(R.id.unread_indicator);
		if (indicator != null) {
			int unreadCount = getNumUnreadMessages();
			// The item is hidden at zero, but its badge icon is still built.
			indicator.setVisible(unreadCount > 0);
			indicator.setIcon(BitmapTools.getIconWithBadge(this, R.drawable.ic_tab_chats, unreadCount));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.unread_indicator) {
			Intent goToChats = new Intent(this, RootActivity.class);
			goToChats.putExtra("GoToChats", true);
			// If RootActivity is already in the stack, every activity above it is cleared.
			goToChats.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goToChats);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
