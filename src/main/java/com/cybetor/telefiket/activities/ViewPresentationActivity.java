/*
 * Displays another user's profile, passed as the "presentation" extra: the title, a paged view of
 * the profile picture followed by additional media, a read-only audio presentation player, the
 * description and the text presentation. A profile whose additional media is null is treated as
 * partial, so onCreate renders it at once, then fetches the full profile through UserService,
 * swaps it into mPresentation and re-renders with updateUi. The signed-in user's own profile from
 * SessionState gates two things: the pager runs in restricted mode while it is incomplete, and the
 * chat action shows a dialog of missing information instead of opening ChatActivity.
 */
package com.cybetor.telefiket.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Media;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.uicomponents.AudioPresentationView;
import com.cybetor.telefiket.uicomponents.MediaPagerAdapter;
import com.cybetor.telefiket.uicomponents.PagerIndicatorView;
import com.cybetor.telefiket.uicomponents.Talk4funActivity;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public class ViewPresentationActivity extends Talk4funActivity {
	private static final String TAG = "ViewPresentationActivity";
	
	// Data
	private Profile mPresentation;

	// UI elements
	private AudioPresentationView mPresentationPlayer;
	private TextView mDescriptionView;
    private TextView mTextPresentation;
	private MediaPagerAdapter mPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_presentation);

		// Configure action bar
		ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

		// Get data
		mPresentation = (Profile)getIntent().getSerializableExtra("presentation");

		// Initialize UI elements
		mPresentationPlayer = (AudioPresentationView)findViewById(R.id.presentation);
		mDescriptionView = (TextView)findViewById(R.id.description);
        mTextPresentation = (TextView)findViewById(R.id.text_presentation);
		// This screen views another user's presentation, so the player is set not to record.
		mPresentationPlayer.setRecordable(false);

		// Initialize pager
		ViewPager pager = (ViewPager)findViewById(R.id.media_pager);
		// The adapter must exist before updateUi runs below, because updateUi pushes the media
		// list into it.
		mPagerAdapter = new MediaPagerAdapter(this);
		pager.setAdapter(mPagerAdapter);
		PagerIndicatorView indicator = (PagerIndicatorView)findViewById(R.id.page_indicator);
		indicator.setViewPager(pager);

		// Check if to show "Chat" button
		boolean hideChatButtons = getIntent().getBooleanExtra("hideChatButtons", false);
		// The chat button is hidden only when the caller passes hideChatButtons as true; without
		// the extra it stays visible.
		if (hideChatButtons) {
			Button chatButton = (Button)findViewById(R.id.chat);
			chatButton.setVisibility(View.GONE);
		}

		// Update UI
		updateUi();

		// Do we have a full profile yet?
		boolean hasFullProfile = mPresentation.getAdditionalMedia() != null;
		// Only null counts as partial; a profile with an empty additional media array is treated
		// as full and is not fetched again.
		if (!hasFullProfile) {
			// Get the full profile
			UserService service = new UserService();
			service.getUser(this, mPresentation.getUserId(), new ServiceCallback<Profile>() {
				@Override
				public void onSuccess(Profile result) {
					// Update UI
					mPresentation = result;
					updateUi();
				}

				@Override
				public void onError(ServerException ex) {
					// Report error
					Log.e(TAG, "Failed to get full profile", ex);
					// On failure the partial profile stays on screen, and the error is only logged
					// and shown as a toast.
					Toast.makeText(ViewPresentationActivity.this,
							ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.view_presentation, menu);
		return true;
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
		case R.id.action_report:
			// Go to the "Report abuse" page.
			Intent intent = new Intent(this, AbuseActivity.class);
			// Reports whichever profile is current, which is the full one once the fetch has
			// succeeded.
			intent.putExtra("user", mPresentation);
			startActivity(intent);
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	// UI events
	public void onChat(View view) {
	    if (verifyCompleteProfile()) {
            // Open the chat window
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("counterpart", mPresentation);
            startActivity(intent);
        }
	}

    // Internal methods
    private boolean verifyCompleteProfile() {
        // Do we have a complete profile?
        Profile myProfile = SessionState.getInstance().getUser();
        boolean isProfileComplete = myProfile.isComplete();
        // Only an incomplete own profile triggers the dialog; the caller then gets false and does
        // nothing more.
        if (!isProfileComplete) {
            // Show what is missing
            new AlertDialog.Builder(this)
                    .setMessage(myProfile.getMissingInfoMessage(getResources()))
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create()
                    .show();
        }
        return isProfileComplete;
    }

	private void updateUi() {
		// Set view title to username
		setTitle(mPresentation.getDisplayName());

		// Get user's media
		ArrayList<Media> mediaList = new ArrayList<>();

		// Add profile picture
		Media profilePicture = mPresentation.getProfilePicture();
		// Order matters for the pager: the profile picture comes first, then additional media in
		// array order. With a picture and two additional items the pager gets three pages; with
		// both missing it gets an empty list.
		if (profilePicture != null) {
			mediaList.add(profilePicture);
		}

		// Add additional media
		Media[] additionalMedia = mPresentation.getAdditionalMedia();
		if (additionalMedia != null) {
			mediaList.addAll(Arrays.asList(additionalMedia));
		}

		// Set media to pager
		Profile myProfile = SessionState.getInstance().getUser();
		// Re-evaluated on every updateUi call, so restricted mode follows the signed-in user's
		// completeness as of the last render.
		mPagerAdapter.setRestrictedMode(!myProfile.isComplete());
		mPagerAdapter.setMedia(mediaList);

		// Set presentation media
		if (mPresentation.getPresentation() == null) {
			mPresentationPlayer.setVisibility(View.GONE);
			// Clearing the media as well as hiding the player means a render with no presentation
			// leaves nothing from an earlier one loaded.
			mPresentationPlayer.setMedia(null);
		} else {
			mPresentationPlayer.setVisibility(View.VISIBLE);
			mPresentationPlayer.setMedia(mPresentation.getPresentation());
		}

		// Set description
		mDescriptionView.setText(mPresentation.getDescription(getResources()));
        mTextPresentation.setText(mPresentation.getTextPresentation());
	}
}
