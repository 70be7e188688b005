/*
 * Drives TalkingEmojiActivity from inside a chat. It records from a simulated microphone, renders
 * an mp4, plays it in VideoPlayerActivity and sends it for one credit. The microphone is
 * Robolectric's ShadowAudioRecord, fed by an AudioRecordSource. The record button is held down
 * while the main looper is idled, until the progress bar moves. The rendered file is then checked
 * with ChatTest.probe and with frequency, which decodes it through ffmpeg. Other tests cover a
 * failing microphone, recreation during rendering, and sending without credits.
 */
package com.cybetor.telefiket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.cybetor.telefiket.AppHost;
import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.ConversationService;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Message;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;

/** Talking emoji: record, pitch-shift, render, play and send, paid with a credit. */
public class TalkingEmojiTest extends AppHost {

	@Test
	public void recordedVoiceIsPitchedRenderedPlayedAndSent() throws Exception {
		signIn("anna@example.com");
		buyCredits();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ChatActivity chat = openChat("Maria");
		shadowOf(chat).clickMenuItem(R.id.send_talking_emoji);
		Intent emojiIntent = shadowOf(app).getNextStartedActivity();
		TalkingEmojiActivity emoji = start(emojiIntent);
		// The credit balance shown comes from the credits bought above.
		assertEquals("20", ((TextView) emoji.findViewById(R.id.credits_amount)).getText().toString());

		// The microphone's part: half a second of a 440 Hz tone, at the pace it is spoken.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// The running sample index lets the sine wave continue smoothly across reads.
			private int mSample;

			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				// Each sample takes two bytes, low byte first. An odd trailing byte is left
				// unwritten.
				for (int i = offset; i + 1 < offset + size; i += 2) {
					// The tone has amplitude 8000 out of 32767 and runs at 440 Hz with 44100
					// samples a second.
					short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * mSample++ / 44100));
					buffer[i] = (byte) value;
					buffer[i + 1] = (byte) (value >> 8);
				}
				try {
					// Each read sleeps as long as its bytes would last: 88200 bytes are one
					// second, so 8820 bytes wait 100 ms.
					Thread.sleep(size * 1000L / 88200);
				} catch (InterruptedException ex) {
					throw new AssertionError(ex);
				}
				return size;
			}
		});
		View record = emoji.findViewById(R.id.record_button);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Held until the bar shows half a second (of 30).
		ProgressBar progress = (ProgressBar) emoji.findViewById(R.id.progress);
		// If the bar never gets there, the loop stops after 500 rounds of 20 ms, which is ten
		// seconds.
		for (int i = 0; progress.getProgress() < 17 && i < 500; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// A recording enables sending.
		assertTrue(emoji.findViewById(R.id.send_button).isEnabled());

		// Play renders the clip first; settle waits for the render, and then the player opens.
		emoji.onPlay(null);
		settle();
		VideoPlayerActivity player = next(VideoPlayerActivity.class);
		VideoView video = (VideoView) player.findViewById(R.id.video_view);
		File file = new File(emoji.getCacheDir(), "TalkingEmoji.mp4");
		assertEquals(Uri.fromFile(file).toString(), shadowOf(video).getVideoURIString());
		// The file must have an h264 video stream and an aac audio stream.
		assertEquals("h264,aac", ChatTest.probe(file.getPath(), "-show_entries", "stream=codec_name"));
		// The first emoji raises the voice by an octave.
		assertEquals(880, frequency(file), 40);
		// The end of the video closes the player.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());

		emoji.onSend(null);
		assertTrue(emoji.isFinishing());
		// The emoji screen's result reaches the chat as the result for its request.
		shadowOf(chat).receiveResult(emojiIntent, shadowOf(emoji).getResultCode(), shadowOf(emoji).getResultIntent());
		settle();

		ChatTest.assertRows((ListView) chat.findViewById(R.id.chat_list), "label left Hello from Oslo!", "left Are you there?",
				"right VideoMessageView");
		Message[] messages = ConversationService.getConversationSynchronously(ChatTest.counterpart(chat));
		// The stored message is tagged as a talking-emoji video.
		assertEquals("video/mp4; source=talking-emoji", messages[2].getMedia().getContentType());
		// Sending used one of the 20 credits.
		assertEquals(19, SessionState.getInstance().getUser().getNumCredits());
	}

	/** A microphone that fails mid-way (read gives an error code) leaves the clip recorded so far. */
	@Test
	public void failingMicrophoneKeepsWhatWasRecorded() throws Exception {
		signIn("anna@example.com");
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		TalkingEmojiActivity emoji = start(TalkingEmojiActivity.class);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private boolean mRead;

			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				// The first read reports a full buffer. Every later read returns an error code.
				if (mRead)
					return AudioRecord.ERROR_DEAD_OBJECT;
				mRead = true;
				return size;
			}
		});
		View record = emoji.findViewById(R.id.record_button);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ProgressBar progress = (ProgressBar) emoji.findViewById(R.id.progress);
		// The loop waits until any progress shows, for at most 500 rounds of 20 ms.
		for (int i = 0; progress.getProgress() == 0 && i < 500; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(emoji.findViewById(R.id.send_button).isEnabled());
	}

	@Test
	public void turnedWhileRenderingTheScreenGetsNoResult() throws Exception {
		signIn("anna@example.com");
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		TalkingEmojiActivity emoji = start(TalkingEmojiActivity.class);
		View record = emoji.findViewById(R.id.record_button);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Holding the button for 300 ms gives a short clip to render.
		Thread.sleep(300);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));

		emoji.onPlay(null);
		// Recreating while rendering must drop the finished render, so no player screen starts.
		emoji.recreate();
		settle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutCreditsSendingOffersThePurchase() throws Exception {
		signIn("anna@example.com");
		TalkingEmojiActivity emoji = start(TalkingEmojiActivity.class);

		emoji.onSend(null);
		// Confirming the no-credits dialog opens the purchase screen, while the emoji screen stays
		// open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		assertEquals(PurchaseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(emoji.isFinishing());
	}

	/** The sound's frequency, from the zero crossings of its samples. */
	private static double frequency(File file) throws Exception {
		// ffmpeg writes the audio to standard output as raw signed 16-bit little-endian mono at
		// 44100 Hz.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-i", file.getPath(), "-f", "s16le", "-ac", "1", "-ar", "44100", "-")
				.start();
		byte[] pcm = ffmpeg.getInputStream().readAllBytes();
		int crossings = 0;
		// Each sample is rebuilt from its two bytes. A crossing is a change of sign between
		// neighbouring samples, with zero counted as positive.
		for (int i = 2; i + 1 < pcm.length; i += 2)
			if ((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8) >= 0 != (short) ((pcm[i - 2] & 0xff) | pcm[i - 1] << 8) >= 0)
				crossings++;
		// There are two crossings per cycle, and the duration is the byte count over 88200. For
		// example, one second at 880 Hz gives 1760 crossings and 88200 bytes, so 1760 / 2 / 1 =
		// 880.
		return crossings / 2.0 / (pcm.length / 88200.0);
	}
}
