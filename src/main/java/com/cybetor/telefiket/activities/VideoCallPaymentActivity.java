/*
 * Shows the payment screen before a video call: the "Counterpart" extra supplies the name and
 * picture, and updateUi fills in the call cost, maximum minutes and the user's credit from
 * SessionState, enabling the call button only when credit covers the cost. A receiver registered
 * in onCreate and unregistered in onDestroy re-runs updateUi on each user-changed local broadcast,
 * so credit changes reported that way refresh the screen. Starting the call forwards the same
 * profile to VideoCallActivity and finishes this activity.
 */
package com.cybetor.telefiket.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Parameters;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.uicomponents.ImageMessageView;

public class VideoCallPaymentActivity extends Activity {
	// Data
	private Profile mCounterpart;
	private TextView mInstructionsLabel;
	/**
	 * Held in a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	private BroadcastReceiver mUserChangedBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_call_payment);

		// Configure action bar
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Get data
		mCounterpart = (Profile)getIntent().getSerializableExtra("Counterpart");

		// Initialize UI
		TextView usernameLabel = (TextView)findViewById(R.id.username_label);
		ImageMessageView imageView = (ImageMessageView)findViewById(R.id.profile_picture);
		mInstructionsLabel = (TextView)findViewById(R.id.instructions_label);
		usernameLabel.setText(mCounterpart.getDisplayName());
		imageView.setMedia(mCounterpart.getProfilePicture(), false, false, null);
		// Runs only after mInstructionsLabel is assigned above, since updateUi writes to it.
		updateUi();

		// Subscribe to "User changed" events
		mUserChangedBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateUi();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(mUserChangedBroadcastReceiver,
				new IntentFilter(SessionState.USER_CHANGED_INTENT));
	}

	@Override
	protected void onDestroy() {
		// Unsubscribe from "User changed" event
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mUserChangedBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean retVal = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Close this activity and go back
				finish();
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	// UI events
	public void onBuyTalkies(View view) {
		Intent intent = new Intent(this, PurchaseActivity.class);
		startActivity(intent);
	}

	public void onStartCall(View view) {
		// Start the call
		Intent intent = new Intent(this, VideoCallActivity.class);
		intent.putExtra("Counterpart", mCounterpart);
		// Passes the counterpart under the same "Counterpart" key this screen reads; finishing
		// afterwards means Back from the call does not return to this screen.
		startActivity(intent);

		// Close this activity and go back
		finish();
	}

	// Internal methods
	private void updateUi() {
		// Get data
		Parameters parameters = SessionState.getInstance().getParameters();
		int userCredit = SessionState.getInstance().getUser().getNumCredits();
		int videoCallCost = parameters.getVideoCallCost();

		// Configure UI
		String instructions = String.format(getString(R.string.video_call_purchase_info),
				videoCallCost, parameters.getVideoCallMaxMinutes(), userCredit);
		// Credit equal to the cost is enough: with a cost of 10, 10 credits enable the button and
		// 9 disable it.
		findViewById(R.id.call_button).setEnabled(userCredit >= videoCallCost);
		mInstructionsLabel.setText(instructions);
	}
}
