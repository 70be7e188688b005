/*
 * List row for a conversation, showing the counterpart's picture, name, time of last message and
 * unread count, with a checkbox for selection mode. Child views are found in onFinishInflate, so
 * setConversation and setCheckable need an inflated row. Each setConversation cancels the row's
 * pending picture request before starting a new one, so a reused row does not show an earlier
 * conversation's picture. Checkable is met by delegating to the checkbox, whose visibility is the
 * selection-mode flag.
 */
package com.cybetor.telefiket.uicomponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.BitmapManager;
import com.cybetor.telefiket.logic.Overlay;
import com.cybetor.telefiket.logic.ProfilePictureRequest;
import com.cybetor.telefiket.model.Conversation;
import com.cybetor.telefiket.model.Gender;
import com.cybetor.telefiket.model.Profile;

import java.util.EnumSet;

public class ChatsRow extends RelativeLayout implements Checkable {
	private Conversation mConversation;
	/**
	 * The picture request still outstanding for this row, or null when none was started.
	 */
	private ProfilePictureRequest mCurrentRequest;
	
	private ImageView mImageView;
	private TextView mNameTextView;
	private TextView mTimeTextView;
	private TextView mUnreadTextView;
	private CheckBox mCheckbox;
	/**
	 * Computed during construction from the row-height dimension in pixels, truncated to int, and
	 * used as the requested picture size.
	 */
	private final int mImageSize = (int) getResources().getDimension(R.dimen.chats_row_height);

	public ChatsRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mImageView = (ImageView) findViewById(R.id.profile_picture);
		mNameTextView = (TextView) findViewById(R.id.display_name_label);
		mTimeTextView = (TextView) findViewById(R.id.time_of_last_message);
		mUnreadTextView = (TextView) findViewById(R.id.unread_count);
		mCheckbox = (CheckBox) findViewById(R.id.checkbox);
	}
	

	public Conversation getConversation() {
		return mConversation;
	}
	
	public void setConversation(Conversation conversation) {
		mConversation = conversation;
		
		// Cancelling first keeps a late callback for the previous conversation from overwriting
		// this row's image.
		if (mCurrentRequest != null) {
			BitmapManager.cancelRequest(mCurrentRequest);
			mCurrentRequest = null;
		}
		
		Profile profile = conversation.getCounterpart();
		// The gender silhouette is shown immediately and stays until a picture arrives; it is also
		// what remains when there is no picture or the request fails.
		mImageView.setImageResource(
				profile.getGender() == Gender.Female ? R.drawable.silhouette_female : R.drawable.silhouette_male);

		if (profile.getProfilePicture() != null) {
			// The request asks for the Online overlay at the row's image size; its callback writes
			// straight into this row's ImageView.
			mCurrentRequest = new ProfilePictureRequest(profile, mImageSize, EnumSet.of(Overlay.Online), new ServiceCallback<Bitmap>() {
				@Override
				public void onSuccess(Bitmap result) {
					mImageView.setImageBitmap(result);
				}

				@Override
				public void onError(ServerException ex) {
					// No error handling
				}
			});
			BitmapManager.makeRequest(mCurrentRequest);
		}
		
		mNameTextView.setText(conversation.getCounterpart().getDisplayName());

		
		// Shows time, abbreviated weekday, and date with abbreviated month.
		String dateString = DateUtils.formatDateTime(getContext(),
				conversation.getTimeOfLastMessage().getTime(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
		mTimeTextView.setText(dateString);
		
		
		// The unread label is hidden in selection mode and when the count is zero or negative.
		if (isCheckable() || conversation.getUnreadMessages() <= 0) {
			mUnreadTextView.setVisibility(GONE);
		} else {
			mUnreadTextView.setText(Integer.toString(conversation.getUnreadMessages()));
			mUnreadTextView.setVisibility(VISIBLE);
		}
	}
	

	public void setCheckable(boolean checkable) {
		// Swaps the unread label and the checkbox; calling setConversation afterwards reapplies
		// the unread-count rule.
		mUnreadTextView.setVisibility(checkable ? GONE : VISIBLE);
		mCheckbox.setVisibility(checkable ? VISIBLE : GONE);
	}
	
	public boolean isCheckable() {
		// Selection mode is not stored separately; it is read back from the checkbox visibility
		// set in setCheckable.
		return mCheckbox.getVisibility() == VISIBLE;
	}

	@Override
	public void setChecked(boolean checked) {
		mCheckbox.setChecked(checked);
	}

	@Override
	public boolean isChecked() {
		return mCheckbox.isChecked();
	}

	@Override
	public void toggle() {
		mCheckbox.toggle();
	}
}
