/*
 * Lets the user pick an emoji template in a swipeable pager and hold a button to record PCM audio.
 * It then renders the template with that audio into a video in the cache directory, either to play
 * it or to return its URI as the activity result. The recorded audio and a ready flag, shared by
 * all handlers, decide whether the video must be rebuilt: a new recording, a page change or a new
 * voice clears the flag, and ensureVideoGenerated runs the generator only when it is clear, behind
 * a cancellable progress dialog. A local broadcast keeps the shown credit count current, and
 * sending with zero credits is refused with an offer to buy more.
 */
package com.cybetor.telefiket.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.logic.EmojiTemplate;
import com.cybetor.telefiket.logic.GenerateEmojiTask;
import com.cybetor.telefiket.logic.PcmRecorder;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.uicomponents.PagerIndicatorView;
import com.cybetor.telefiket.uicomponents.Talk4funActivity;

import java.io.File;

public class TalkingEmojiActivity extends Talk4funActivity
{
	private static final String TAG = "TalkingEmojiActivity";
	
	private ViewPager mEmojiPager;
	private TextView mCreditsAmount;
	private ProgressBar mProgressBar;
	private ImageButton mPlayButton;
	private ImageButton mRecordButton;
	private ImageButton mSendButton;
	
	/**
	 * One fixed file that every generation overwrites; play and send both point at it, so
	 * mVideoReady is what says whether its contents still match the current page and recording.
	 */
	private File mOutputFile;

	private PcmRecorder mRecorder;
	/**
	 * Null until the first recording ends; while null, play and send stay disabled and the
	 * new-voice menu item is removed.
	 */
	private byte[] mPcmAudio;
	/**
	 * True only from a successful generation until the page, the recording or the voice changes;
	 * while true, play and send reuse mOutputFile without regenerating.
	 */
	private boolean mVideoReady;

	private ProgressDialog mProgressDialog;
	/**
	 * Non-null only while a generation runs; cleared in both generator callbacks, and cancelled by
	 * onDestroy or by cancelling the progress dialog.
	 */
	private GenerateEmojiTask mGeneratorTask;

	private BroadcastReceiver mUserChangedBroadcastReceiver;

	/**
	 * The pager shows one page per entry, and getCurrentItem() indexes this array directly, so the
	 * array order is the page order.
	 */
	private static final EmojiTemplate[] sTemplates = new EmojiTemplate[] {
		new EmojiTemplate(2.0f, 1.0f, false, 
				R.raw.angry_01,
				R.raw.angry_02,
				R.raw.angry_03),
		new EmojiTemplate(2.0f, 1.0f, false,
				R.raw.confused_01,
				R.raw.confused_02,
				R.raw.confused_03),
		new EmojiTemplate(2.0f, 1.0f, false,
				R.raw.crying_01,
				R.raw.crying_02,
				R.raw.crying_03,
				R.raw.crying_04),
		new EmojiTemplate(.7f, 1.0f, false,
				R.raw.devil_01,
				R.raw.devil_02,
				R.raw.devil_03,
				R.raw.devil_04),
		new EmojiTemplate(2.0f, 1.0f, false,
				R.raw.female_01,
				R.raw.female_02,
				R.raw.female_03,
				R.raw.female_04,
				R.raw.female_05,
				R.raw.female_06),
		new EmojiTemplate(2.0f, 1.0f, false,
				R.raw.happy_01,
				R.raw.happy_02,
				R.raw.happy_03,
				R.raw.happy_04,
				R.raw.happy_05),
		new EmojiTemplate(2.0f, 1.0f, false,
				R.raw.laugh_01,
				R.raw.laugh_02,
				R.raw.laugh_03,
				R.raw.laugh_04,
				R.raw.laugh_05,
				R.raw.laugh_06,
				R.raw.laugh_07,
				R.raw.laugh_08,
				R.raw.laugh_09,
				R.raw.laugh_10),
		new EmojiTemplate(2.0f, 1.0f, false,
				R.raw.sensual_01,
				R.raw.sensual_02,
				R.raw.sensual_03),
		new EmojiTemplate(2.0f, 1.0f, false,
				R.raw.shy_01,
				R.raw.shy_02,
				R.raw.shy_03),
		new EmojiTemplate(2.0f, 1.0f, false,
				R.raw.surprised_01,
				R.raw.surprised_02,
				R.raw.surprised_03,
				R.raw.surprised_04),		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talking_emoji);

		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		mOutputFile = new File(getCacheDir(), "TalkingEmoji.mp4");
		
		mRecorder = new PcmRecorder(this);

		mEmojiPager = (ViewPager)findViewById(R.id.emoji_pager);
		// Built after mRecorder and mOutputFile exist, since adapter, play and send all read state
		// set up above.
		mEmojiPager.setAdapter(new EmojiPagerAdapter());
		
		PagerIndicatorView pagerIndicator = (PagerIndicatorView)findViewById(R.id.page_indicator);
		pagerIndicator.setViewPager(mEmojiPager);
		pagerIndicator.setOnPageChangeListener(new PagerIndicatorView.OnPageChangeListener()
		{
			public void onPageSelected(int position)
			{
				// The cached video belongs to the previously shown template, so the next play or
				// send must regenerate.
				mVideoReady = false;
			}
		});
		
		mProgressBar = (ProgressBar)findViewById(R.id.progress);
		mCreditsAmount = (TextView)findViewById(R.id.credits_amount);
		
		mPlayButton = (ImageButton)findViewById(R.id.play_button);
		mRecordButton = (ImageButton)findViewById(R.id.record_button);
		mSendButton = (ImageButton)findViewById(R.id.send_button);

		// Press-and-hold recording: ACTION_DOWN starts capturing and ACTION_UP or ACTION_CANCEL
		// stops it and keeps the audio.
		mRecordButton.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
				{
					mRecordButton.setPressed(true);
					onRecordButtonDown();
				}
				else if (event.getActionMasked () == MotionEvent.ACTION_UP
					|| event.getActionMasked() == MotionEvent.ACTION_CANCEL)
				{
					mRecordButton.setPressed(false);
					onRecordButtonUp();
				}
				
				// Consuming every event keeps the touch stream on this listener so ACTION_UP
				// arrives and recording stops when the finger lifts, or when the touch is
				// cancelled; other actions are ignored here.
				return true;
			}
		});
		
		mRecorder.setOnRecordingProgressListener(new PcmRecorder.OnRecordingProgressListener()
		{
			public void onProgress(float recordedSeconds)
			{
				// Scales progress to thousandths of the maximum duration: 3 s recorded of a 10 s
				// maximum gives 1000 * 3 / 10 = 300.
				mProgressBar.setProgress((int)(1000.0f * recordedSeconds / mRecorder.getMaxDurationSeconds()));
			}
		});
		
		// First pass: shows the session's credit count and leaves play and send disabled, as no
		// audio exists yet.
		updateUI();
		
		// Listen for when the user object changes
		mUserChangedBroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The extra carries the updated profile; only the credit label is refreshed from
				// it.
				Profile newUser = (Profile)intent.getSerializableExtra(SessionState.NEW_USER_EXTRA);
				Log.d(TAG, String.format("newUser.credits = %d", newUser.getNumCredits()));
				mCreditsAmount.setText("" + newUser.getNumCredits());
			}
		};
		
		// Registered for the activity's whole life and unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(
			mUserChangedBroadcastReceiver,
			new IntentFilter(SessionState.USER_CHANGED_INTENT));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mUserChangedBroadcastReceiver);
		
		// A dialog still showing is dismissed so it does not outlive the activity window.
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		// A generation still running would call back into this destroyed activity; cancelled,
		// its callbacks never run.
		if (mGeneratorTask != null)
		{
			mGeneratorTask.cancel(false);
			mGeneratorTask = null;
		}
		
		// A recording still running when the activity goes away is stopped and its audio dropped.
		if (mRecorder.isRecording())
		{
			mRecorder.stopRecording();
		}
		mRecorder = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.talking_emoji, menu);
		
		// A new voice needs recorded audio; updateUI invalidates the menu so this check reruns
		// once audio exists.
		if (mPcmAudio == null)
		{
			menu.removeItem(R.id.action_new_voice);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		switch (item.getItemId())
		{
			case android.R.id.home:
				// This ID represents the Home or Up button.
				finish();
				break;
				
			// The clone is passed straight to play and not stored; clearing mVideoReady first
			// makes play regenerate rather than replay the cached video.
			case R.id.action_new_voice:
				{
					// Reset the cached template
					mVideoReady = false;
					
					// Clone the current template with a new voice
					EmojiTemplate template = sTemplates[mEmojiPager.getCurrentItem()].cloneWithNewVoice();
					
					// Re-generate it when we re-display it, so the new voice takes affect
					play(template);
				}
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}

	/**
	 * Resyncs every control with the current state; called at creation and after each recording
	 * starts or stops.
	 */
	private void updateUI()
	{
		Profile user = SessionState.getInstance().getUser();
		mCreditsAmount.setText("" + user.getNumCredits());
		ActivityCompat.invalidateOptionsMenu(this);
		
		mPlayButton.setEnabled(mPcmAudio != null);
		mSendButton.setEnabled(mPcmAudio != null);
		
		// While recording, the progress listener owns the bar, so it is reset only when idle.
		if (!mRecorder.isRecording())
		{
			mProgressBar.setProgress(0);
		}
	}

	private void onRecordButtonDown()
	{
		mRecorder.startRecording();
		updateUI();
	}
	
	private void onRecordButtonUp()
	{
		// stopRecording hands back the captured audio, replacing any earlier take; the old video
		// no longer matches it.
		mPcmAudio = mRecorder.stopRecording();
		mVideoReady = false;
		updateUI();
	}
	
	public void onPlay(View view)
	{
		play(sTemplates[mEmojiPager.getCurrentItem()]);
	}

	public void onSend(View view)
	{
		// Only exactly zero credits triggers the purchase prompt; any other count goes on to
		// generate and send.
		int numCredits = SessionState.getInstance().getUser().getNumCredits();
		if (numCredits == 0)
		{
			new AlertDialog.Builder(this)
				.setTitle(R.string.emoji_no_credits_title)
				.setMessage(R.string.emoji_no_credits_message)
				.setPositiveButton(
					R.string.dialog_yes,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							startActivity(new Intent(TalkingEmojiActivity.this, PurchaseActivity.class));
						}
					})
				.setNegativeButton(R.string.dialog_no, null)
				.show();
		}
		else
		{
			// The result carries the video file URI as its data with RESULT_OK, and the activity
			// finishes.
			ensureVideoGenerated(sTemplates[mEmojiPager.getCurrentItem()], new Runnable()
			{
				public void run()
				{
					setResult(RESULT_OK, new Intent(null, Uri.fromFile(mOutputFile)));
					finish();
				}
			});
		}
	}
	
	private void play(final EmojiTemplate template)
	{
		ensureVideoGenerated(template, new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent(TalkingEmojiActivity.this, VideoPlayerActivity.class);
				intent.setDataAndType(Uri.fromFile(mOutputFile), "video/*");
				startActivity(intent);
			}
		});
	}
	
	/**
	 * If the flag is set, the callback runs at once; otherwise an indeterminate, cancellable
	 * progress dialog is shown and generation starts from the current recording and the recorder's
	 * sample rate, with the callback run only on success.
	 */
	private void ensureVideoGenerated(final EmojiTemplate template, final Runnable callback)
	{
		if (mVideoReady)
		{
			callback.run();
		}
		else
		{			
			// Generate and play the emoji
	    	mProgressDialog = ProgressDialog.show(
	    		this,
	    		null, 
	    		getString(R.string.emoji_progress_message),
	    		true,
	    		true,
	    		new DialogInterface.OnCancelListener()
	    		{
					public void onCancel(DialogInterface dialog)
					{
						if (mGeneratorTask != null)
						{
							// Passing false asks the task to stop without interrupting a running
							// thread; a cancelled task calls neither generator callback.
							mGeneratorTask.cancel(false);
						}
					}
				});
	    	
	        // The task is kept so the dialog's cancel listener and onDestroy can cancel it.
	        mGeneratorTask = template.generateEmoji(
	        	this,
	        	mPcmAudio,
	        	mRecorder.getSamplerate(),
	        	mOutputFile,
	        	new EmojiTemplate.GeneratorCallback()
	        	{
					public void onSuccess()
					{
						// Task and dialog are cleared and the video marked ready before the
						// callback, which may finish this activity or start the player.
						mGeneratorTask = null;
						mVideoReady = true;
						
						mProgressDialog.dismiss();
						mProgressDialog = null;
						
						callback.run();
					}
					
					public void onError(Exception ex)
					{
						Log.e(TAG, "Error generating emoji", ex);
						// mVideoReady stays false here, so the next play or send tries generating
						// again.
						mGeneratorTask = null;
						mProgressDialog.dismiss();
						mProgressDialog = null;
						
						new AlertDialog.Builder(TalkingEmojiActivity.this)
							.setTitle(R.string.dialog_error_title)
							.setMessage(R.string.emoji_failed_to_generate)
							.setPositiveButton(R.string.dialog_ok, null)
							.show();
					}
				});
	    }
	}
	
	/**
	 * One ImageView per template showing its first frame; the view itself is the page key, which
	 * is why isViewFromObject compares by identity.
	 */
	private class EmojiPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return sTemplates.length;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return (view == object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{			
			// The first frame is fetched again each time the pager recreates this page.
			Bitmap firstFrame = sTemplates[position].getFirstBitmap(TalkingEmojiActivity.this);
			
			ImageView view = new ImageView(TalkingEmojiActivity.this);
			view.setImageDrawable(new BitmapDrawable(
				getResources(),
				firstFrame));
			
			container.addView(view);
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View)object);
		}
	}
}
