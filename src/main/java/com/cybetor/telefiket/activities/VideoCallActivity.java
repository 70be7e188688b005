/*
 * Runs a one-to-one video call over an OpenTok session whose API key, session id and tokens come
 * from a backend conversation message. Without a "Message" extra this side is the caller and first
 * asks the backend for a call, connecting only on its reply; with one it is the callee and
 * connects at once. After connecting, a poll loop every four seconds reloads the message while it
 * is Requested, ends the call if its state leaves Requested and Established, and, once the remote
 * stream arrives, widens a progress bar and ends the call at the media's maximum duration.
 * disconnect drops the session, reports the end state to the backend unless it is Unknown,
 * finishes the activity and stops polling.
 */
package com.cybetor.telefiket.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.ConversationService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.model.Message;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.model.VideoCallMedia;
import com.cybetor.telefiket.model.VideoCallState;

public class VideoCallActivity extends Activity implements Session.SessionListener, PublisherKit.PublisherListener
{
	private static final String TAG = "VideoCallActivity";
	private static final int POLL_INTERVAL_MS = 4000;
	
	/**
	 * Null until establishConnection; lifecycle methods check for null because an outgoing call
	 * connects only after the backend replies.
	 */
	private Session mSession;
	private Publisher mPublisher;
	
	private FrameLayout mMainVideoContainer;
	private TextView mConnectingLabel;
	private View mProgressBar;
	
	/**
	 * Created in onCreate, so its posts run on the main thread; disconnect sets it to null to end
	 * the poll loop.
	 */
	private Handler mPollHandler;
	
	// Set by the backend request for an outgoing call, or from intent data
	// for an incoming call.
	private Message mMessage;
	private boolean mIsOutgoingCall;
	/**
	 * Zero until the remote stream arrives; poll treats non-zero as a running call and measures
	 * elapsed time from it.
	 */
	private long mStartTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_call);
		
		mMainVideoContainer = (FrameLayout)findViewById(R.id.main_video_container);
		FrameLayout mirrorVideoContainer = (FrameLayout)findViewById(R.id.mirror_video_container);
		TextView usernameLabel = (TextView)findViewById(R.id.username_label);
		mProgressBar = findViewById(R.id.progress_bar);
		mConnectingLabel = (TextView)findViewById(R.id.connecting_label);
		
		// The local camera preview is shown in the mirror container before any session exists.
		mPublisher = new Publisher(this);
		mPublisher.setPublisherListener(this);
		mPublisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
		mirrorVideoContainer.addView(mPublisher.getView());
		
		mPollHandler = new Handler();
		
		// The "Counterpart" extra is dereferenced below for the display name, so it is required.
		Profile counterpart = (Profile)getIntent().getSerializableExtra("Counterpart");
		mMessage = (Message)getIntent().getSerializableExtra("Message");
		
		usernameLabel.setText(counterpart.getDisplayName());
		
		// The presence of a Message extra decides the role, which also selects the token in
		// establishConnection.
		if (mMessage == null)
		{
			mIsOutgoingCall = true;
			
			// Outgoing call
			requestVideoCall(counterpart);
		}
		else
		{
			mIsOutgoingCall = false;
			
			// Incoming call
			establishConnection();
			poll();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		switch (item.getItemId())
		{
		case android.R.id.home:
			onHangUp(null);
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (mSession != null)
		{
			mSession.onPause();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (mSession != null)
		{
			mSession.onResume();
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		if (mSession != null)
		{
			// Only drops the session; it neither finishes the activity nor changes the call state
			// in the backend.
			mSession.disconnect();
		}
	}
	
	/**
	 * Reschedules itself every POLL_INTERVAL_MS until disconnect clears mPollHandler, which ends
	 * the loop at its next run; a poll due after the activity finishes, as by the back button,
	 * does not run.
	 */
	private void poll()
	{
		// With no message yet, the state stays Unknown and no backend fetch is made.
		VideoCallState state = VideoCallState.Unknown;
		if (mMessage != null)
		{
			state = ((VideoCallMedia)mMessage.getMedia()).getState();
		}
		
		if (state == VideoCallState.Requested)
		{
			// Leave the call once it is neither requested nor established any more
			ConversationService service = new ConversationService();
			service.getMessage(
				this,
				mMessage.getHref(),
				new ServiceCallback<Message>()
				{
					public void onSuccess(Message message)
					{
						mMessage = message;
						VideoCallState state = ((VideoCallMedia)mMessage.getMedia()).getState();
						if ((state != VideoCallState.Requested) && (state != VideoCallState.Established))
						{
							// Unknown makes disconnect skip the backend update and only drop the
							// session and finish.
							disconnect(VideoCallState.Unknown);
						}
					}
					public void onError(ServerException ex)
					{
						Log.e(TAG, "Failed to poll video message", ex);
					}
				});
		}
		
		// Only counts once the remote stream has arrived.
		if (mStartTime != 0)
		{
			int elapsed = (int)(System.currentTimeMillis() - mStartTime);
			int max = ((VideoCallMedia)mMessage.getMedia()).getMaxDurationSeconds() * 1000;
			
			if (elapsed >= max)
			{
				disconnect(VideoCallState.MaxTime);
			}
			else
			{
				// Widening to long keeps width * elapsed from overflowing int; a 720 px container
				// at 45000 ms of a 90000 ms maximum gives 720 * 45000 / 90000 = 360 px.
				int progressWidth = (int)(((long)mMainVideoContainer.getWidth() * elapsed) / max);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mProgressBar.getLayoutParams();
				lp.width = progressWidth;
				mProgressBar.setLayoutParams(lp);
			}
		}
		
		if (mPollHandler != null)
		{
			mPollHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					if (!isFinishing())
					{
						poll();
					}
				}
			}, POLL_INTERVAL_MS);
		}
	}
	
	private void disconnect(final VideoCallState state)
	{
		Log.d(TAG, "Disconnect with state " + state);
		if (mSession != null)
		{
			mSession.disconnect();
		}
		
		if (state != VideoCallState.Unknown)
		{
			// Disconnect or cancel the call in the backend
			ConversationService service = new ConversationService();
			// Reports Canceled, HungUp, MaxTime or Disconnected; the reply is only logged and does
			// not delay finishing.
			service.setVideoCallState(
				this,
				mMessage,
				state,
				new ServiceCallback<Void>()
				{
					public void onSuccess(Void ignored)
					{
						Log.d(TAG, "Successfully disconnected with VideoCallState = " + state);
					}
					public void onError(ServerException ex)
					{
						Log.e(TAG, "Failed to disconnect with VideoCallState = " + state, ex);
					}
				});
		}
		
		finish();
		// Stops the polling loop; a poll already posted no longer runs, as the activity is finishing.
		mPollHandler = null;
	}
	
	/**
	 * On success the returned message supplies the session details; on failure an error dialog
	 * shows the server message and finishes the activity whether dismissed with OK or cancelled.
	 */
	private void requestVideoCall(Profile counterpart)
	{
		ConversationService service = new ConversationService();
		service.sendVideoCallRequest(this, counterpart, new ServiceCallback<Message>()
		{
			public void onSuccess(Message message)
			{
				mMessage = message;
				if (isFinishing())
				{
					// Hung up or left before the backend had the call: cancel it there.
					disconnect(VideoCallState.Canceled);
					return;
				}
				establishConnection();
				poll();
			}			
			public void onError(ServerException ex)
			{
				Log.e(TAG, "Failed to request video call", ex);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(VideoCallActivity.this);
				builder.setTitle(getString(R.string.dialog_error_title));
				builder.setMessage(ex.getMessage());
				builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				});
				builder.create().show();
			}
		});
	}
	
	private void establishConnection()
	{
		// Establish a connection to the OpenTok session
		VideoCallMedia media = (VideoCallMedia)mMessage.getMedia();
        // Needs mMessage set, so it runs only after the backend reply or with the incoming
        // message.
        mSession = new Session(this, media.getOpenTokInfo().getApiKey(), media.getOpenTokInfo().getSessionId());
        mSession.setSessionListener(this);
        
        // Get token based on whether we are the caller or the callee
        String token;
        // Caller and callee each connect with their own token from the same media info.
        if (mIsOutgoingCall)
        {
        	token = media.getOpenTokInfo().getCallerToken();
        }
        else
        {
        	token = media.getOpenTokInfo().getCalleeToken();
        }

        mSession.connect(token);
        mSession.publish(mPublisher);
	}
	
	/**
	 * Maps the local call state to the end state: Requested becomes Canceled, Established becomes
	 * HungUp, and anything else, including no message yet, only disconnects locally.
	 */
	public void onHangUp(View view)
	{
		VideoCallState state = VideoCallState.Unknown;
		if (mMessage != null)
		{
			state = ((VideoCallMedia)mMessage.getMedia()).getState();
		}
		
		switch (state)
		{
			case Requested:
				// We haven't established a connection yet.  So this is cancelling, not hanging up
				disconnect(VideoCallState.Canceled);
				break;
				
			case Established:
				// We have established a connection.  Now it's hanging up
				disconnect(VideoCallState.HungUp);
				break;
				
			default:
				disconnect(VideoCallState.Unknown);
				break;
		}
	}
	
	public void onSwitchCamera(View view)
	{
		// Switches the published stream between the device cameras.
		mPublisher.swapCamera();
	}
	
	// SessionListener methods
	
	public void onConnected(Session session)
	{
		Log.d(TAG, "SessionListener.onConnected");
		mSession.publish(mPublisher);
	}

	public void onDisconnected(Session session)
	{
		Log.d(TAG, "SessionListener.onDisconnected");
	}

	public void onStreamReceived(Session session, Stream stream)
	{
		Log.d(TAG, "SessionListener.onStreamReceived");
		// The remote stream fills the main container, the connecting label is hidden and the call
		// timer starts before the backend is told the call is Established.
		Subscriber subscriber = new Subscriber(this, stream);
		subscriber.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
		mSession.subscribe(subscriber);

		mMainVideoContainer.addView(subscriber.getView());
		
		mConnectingLabel.setVisibility(View.GONE);
		mStartTime = System.currentTimeMillis();
		
		// Set the appropriate state into the media object
		ConversationService service = new ConversationService();
		service.setVideoCallState(
			this,
			mMessage,
			VideoCallState.Established,
			new ServiceCallback<Void>()
			{
				public void onSuccess(Void ignored)
				{
					Log.d(TAG, "Successfully set VideoCallState = Established");
				}
				public void onError(ServerException ex)
				{
					Log.e(TAG, "Failed to set VideoCallState = Established", ex);
				}
			});
	}
	
	public void onStreamDropped(Session session, Stream stream)
	{
		Log.d(TAG, "SessionListener.onStreamDropped");
		// Losing the remote stream ends the call and reports Disconnected to the backend.
		disconnect(VideoCallState.Disconnected);
	}

	public void onError(Session session, OpentokError error)
	{
		Log.e(TAG, "SessionListener.onError: " + error.getMessage());
		// Any session error ends the call the same way as a dropped stream.
		disconnect(VideoCallState.Disconnected);
	}
	
	// PublisherListener methods
	
	public void onStreamCreated(PublisherKit kit, Stream stream)
	{
		Log.d(TAG, "PublisherListener.onStreamCreated");
	}
	
	public void onStreamDestroyed(PublisherKit kit, Stream stream)
	{
		Log.d(TAG, "PublisherListener.onStreamDestroyed");
	}
	
	public void onError(PublisherKit kit, OpentokError error)
	{
		// Publisher errors are only logged; the call continues.
		Log.e(TAG, "PublisherListener.onError: " + error.getMessage());
	}	
}
