package com.cybetor.telefiket.uicomponents;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.activities.VideoCallActivity;
import com.cybetor.telefiket.model.Message;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.model.VideoCallMedia;
import com.cybetor.telefiket.model.VideoCallState;

/**
 * A video-call message: who called and what became of the call. A call from the counterpart that
 * is still requested can be answered here.
 */
public class VideoCallMessageView extends LinearLayout implements View.OnClickListener {
	private final TextView mTextView;
	private final Button mAnswerButton;

	private Message mMessage;
	private Profile mCounterpart;

	public VideoCallMessageView(Context context) {
		super(context);
		setOrientation(VERTICAL);

		mTextView = new TextView(context);
		mTextView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		addView(mTextView);

		mAnswerButton = new Button(context);
		mAnswerButton.setText(R.string.video_call_message_answer);
		mAnswerButton.setOnClickListener(this);
		addView(mAnswerButton);
	}

	/**
	 * The left user is the counterpart, so a message sent by them is a call they requested.
	 */
	public void setMessage(Message message, Profile leftUser) {
		mMessage = message;
		mCounterpart = leftUser;

		boolean incoming = message.getSenderUserId().equals(leftUser.getUserId());
		VideoCallState state = ((VideoCallMedia) message.getMedia()).getState();
		if (state == null) {
			state = VideoCallState.Unknown;
		}

		String caller = getResources().getString(incoming ? R.string.video_call_message_from : R.string.video_call_message_to,
				leftUser.getDisplayName());
		mTextView.setText(caller + "\n" + getResources().getString(getStateText(state)));

		mAnswerButton.setVisibility((incoming && state == VideoCallState.Requested) ? VISIBLE : GONE);
	}

	private static int getStateText(VideoCallState state) {
		switch (state) {
			case Requested:
				return R.string.video_call_message_requested;
			case Canceled:
				return R.string.video_call_message_canceled;
			case Declined:
				return R.string.video_call_message_declined;
			case Established:
				return R.string.video_call_message_established;
			case HungUp:
				return R.string.video_call_message_hung_up;
			case MaxTime:
				return R.string.video_call_message_max_time;
			case Disconnected:
				return R.string.video_call_message_disconnected;
			default:
				return R.string.video_call_message_unknown;
		}
	}

	/**
	 * VideoCallActivity treats a call that comes with its message as incoming and joins it with
	 * the callee's token.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getContext(), VideoCallActivity.class);
		intent.putExtra("Counterpart", mCounterpart);
		intent.putExtra("Message", mMessage);
		getContext().startActivity(intent);
	}
}
