/*
 * Drives the chat screen end to end: each test signs in through AppHost, opens a chat, acts
 * through views, menu items, activity results and touch events, then compares the list's rows with
 * the conversation ConversationService returns. External tools run as processes: ffmpeg makes the
 * photo, voice and video files, and ffprobe reads back the stored video. Robolectric shadows play
 * the camera, gallery, recorder and player: a file is copied where the app looks, a content URI
 * gets a stream and a duration cursor, or media info is added for a URL. Steps that wait on the
 * app call settle() before asserting.
 */
package com.cybetor.telefiket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybetor.telefiket.AppHost;
import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.ConversationService;
import com.cybetor.telefiket.logic.MyAudioRecorder;
import com.cybetor.telefiket.model.AudioMedia;
import com.cybetor.telefiket.model.Message;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.model.TextMedia;
import com.cybetor.telefiket.model.VideoMedia;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The chat: messages in bubbles with time labels, sending text, voice, photos and videos, and the chat's menu. */
public class ChatTest extends AppHost {

	@Test
	public void chatShowsMessagesWithTimeLabelsAndSendsText() throws Exception {
		signIn("anna@example.com");
		ChatActivity chat = openChat("Erik");
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		// Loaded, the chat can still be pulled down for a refresh.
		assertTrue(chat.findViewById(R.id.swipe_refresh_layout).isEnabled());
		// The seed's messages are 10 minutes apart; the new one comes 170 minutes after them.
		assertRows(list, "label left Hi Anna! How are you?", "right Fine, thanks! And you?");

		EditText entry = (EditText) chat.findViewById(R.id.text_entry);
		// Whitespace only: the send is dropped, so no service starts and the list keeps its two
		// seeded rows.
		entry.setText("  \n ");
		chat.onSendTextMessage(null);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(2, list.getAdapter().getCount());

		entry.setText("Great, see you at eight?");
		chat.onSendTextMessage(null);
		// Before settle(), the new third row is pending and its bubble's first child is a
		// ProgressBar.
		assertTrue(bubble(list, 2).getChildAt(0) instanceof ProgressBar);
		settle();

		assertRows(list, "label left Hi Anna! How are you?", "right Fine, thanks! And you?",
				"label right Great, see you at eight?");
		// Index 2 is the first message after the two seeded ones.
		Message[] messages = ConversationService.getConversationSynchronously(counterpart(chat));
		assertEquals("Great, see you at eight?", ((TextMedia) messages[2].getMedia()).getText());
	}

	@Test
	public void sendsVoicePhotosAndVideoAndShowsPicturesFullScreen() throws Exception {
		signIn("anna@example.com");
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		ChatActivity chat = openChat("Erik");
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		// An 800x600 red frame; both photo sends use it, and its size sets the viewer's fit scale
		// below.
		File photo = media("photo.jpg", "-f", "lavfi", "-i", "color=c=red:s=800x600", "-frames:v", "1");

		shadowOf(chat).clickMenuItem(R.id.send_voice_message);
		settle();
		View record = chat.findViewById(R.id.record_button);
		// Press and release bracket the copy below, so the recorder's file holds one second of AAC
		// audio when the press ends.
		touch(record, MotionEvent.ACTION_DOWN);
		// The microphone's part: the recording lands in the recorder's file.
		Files.copy(media("voice.m4a", "-f", "lavfi", "-i", "sine=d=1", "-c:a", "aac").toPath(),
				new File(chat.getCacheDir(), "MyAudioRecorder.mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
		touch(record, MotionEvent.ACTION_UP);
		// idleFor runs the main-looper tasks due within the next second before settle() is called.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();

		// The camera's part: the photo goes to the file the app names.
		shadowOf(chat).clickMenuItem(R.id.send_new_photo);
		// The camera intent names its output through MediaStore.EXTRA_OUTPUT; the photo is copied
		// to that Uri's path, and the result carries no data Intent.
		Intent camera = shadowOf(app).getNextStartedActivity();
		Files.copy(photo.toPath(), new File(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		settle();

		shadowOf(chat).clickMenuItem(R.id.send_existing_photo);
		// A photo's duration is null, the one value in the cursor's DURATION column.
		shadowOf(chat).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(gallery("photo/1", photo, null)));
		settle();

		// A video of 40 seconds: the app asks before sending it.
		shadowOf(chat).clickMenuItem(R.id.send_existing_video);
		// The cursor reports 40000 ms while the file itself lasts one second, so the prompt
		// follows the duration the gallery states.
		shadowOf(chat).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(gallery("video/2", media("video.mp4", "-f", "lavfi", "-i", "testsrc=d=1:s=960x540:r=5",
						"-f", "lavfi", "-i", "sine=d=1", "-pix_fmt", "yuv420p"), 40000.0)));
		// Until the prompt's positive button is pressed, no service has started.
		assertNull(shadowOf(app).getNextStartedService());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		// Rows 2 to 5 keep the send order: voice, camera photo, gallery photo, video; only the
		// first new row shows a time label.
		assertRows(list, "label left Hi Anna! How are you?", "right Fine, thanks! And you?", "label right AudioMessageView",
				"right ImageMessageView", "right ImageMessageView", "right VideoMessageView");
		Message[] messages = ConversationService.getConversationSynchronously(counterpart(chat));
		String types = "";
		// Starting at 2 skips the seeded messages; each content type is followed by a comma and
		// space, trailing one included.
		for (int i = 2; i < messages.length; i++)
			types += messages[i].getMedia().getContentType() + ", ";
		assertEquals("audio/m4a, image/jpeg; source=camera, image/jpeg; source=album, video/mp4; source=album, ", types);
		String video = ((VideoMedia) messages[5].getMedia()).getContentHref();
		// The stored video is H.264 Constrained Baseline at 640x360, though ffmpeg made it at
		// 960x540.
		assertEquals("h264,Constrained Baseline,640,360", probe(video, "-select_streams", "v", "-show_entries", "stream=codec_name,profile,width,height"));

		((ViewGroup) bubble(list, 5).getChildAt(0)).getChildAt(0).performClick();
		// The click above goes to the first child of the video row's first bubble child, and opens
		// VideoPlayerActivity on the stored URL.
		VideoPlayerActivity player = next(VideoPlayerActivity.class);
		assertEquals(video, player.getIntent().getDataString());

		// Row 3 is the camera photo; a click on its bubble's first child opens
		// ImageViewerActivity.
		bubble(list, 3).getChildAt(0).performClick();
		ImageViewerActivity viewer = next(ImageViewerActivity.class);
		ImageView picture = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		// fit is the smaller of the two view-to-picture ratios, so the whole picture shows: a
		// 480x800 view gives min(0.6, 1.33) = 0.6.
		float fit = Math.min(picture.getWidth() / 800f, picture.getHeight() / 600f);
		assertEquals(fit, matrix(picture, Matrix.MSCALE_X), 1e-4);

		// Pinched out ten times, it zooms four times at most; dragged right, it leaves no gap at the left.
		float x = picture.getWidth() / 2f, y = picture.getHeight() / 2f;
		picture.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x - 20, y));
		// ACTION_POINTER_DOWN with index 1 shifted in marks the second pointer as the new one; the
		// two start 40 px apart.
		picture.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 20, y, x + 20, y));
		// Spreading to 300 px apart is 7.5 times the start, and to 3000 px is 75 times, far past
		// the cap asserted below.
		picture.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x - 150, y, x + 150, y));
		picture.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x - 1500, y, x + 1500, y));
		// Pointer 1 lifts, leaving pointer 0 alone at x - 1500; its move to x + 1000 is a drag of
		// 2500 px to the right.
		picture.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 1500, y, x + 1500, y));
		picture.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x + 1000, y));
		assertEquals(4 * fit, matrix(picture, Matrix.MSCALE_X), 1e-4);
		assertEquals(0, matrix(picture, Matrix.MTRANS_X), 1e-3);
	}

	@Test
	public void aFailedRecordingSendsNothing() throws Exception {
		signIn("anna@example.com");
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ChatActivity chat = openChat("Erik");
		shadowOf(chat).clickMenuItem(R.id.send_voice_message);
		settle();
		View record = chat.findViewById(R.id.record_button);

		touch(record, MotionEvent.ACTION_DOWN);
		// Reflection reaches the record button's mRecorder and the MediaRecorder inside it, so the
		// test can fire the shadow's error listener.
		MediaRecorder recorder = (MediaRecorder) field(field(record, "mRecorder"), "mMediaRecorder");
		// The error comes while the button is still held.
		shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		touch(record, MotionEvent.ACTION_UP);
		settle();
		// A recorder failing while its stop waits: the stop leaves the next recording alone.
		touch(record, MotionEvent.ACTION_DOWN);
		touch(record, MotionEvent.ACTION_UP);
		// Read again after this press and release, so the error below goes to whatever recorder
		// the button holds now.
		recorder = (MediaRecorder) field(field(record, "mRecorder"), "mMediaRecorder");
		shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		touch(record, MotionEvent.ACTION_DOWN);
		// After two seconds of main-looper tasks, the press made by the last touch must still
		// stand.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(record.isPressed());

		// Neither failed recording added a row or a stored message; two is the seeded count.
		assertEquals(2, ((ListView) chat.findViewById(R.id.chat_list)).getAdapter().getCount());
		assertEquals(2, ConversationService.getConversationSynchronously(counterpart(chat)).length);

		// A touch that the system cancels stops the recording, and sends nothing either.
		touch(record, MotionEvent.ACTION_DOWN);
		touch(record, MotionEvent.ACTION_CANCEL);
		// isRecording is false straight after the cancel, before any looper time passes.
		assertFalse(((MyAudioRecorder) field(record, "mRecorder")).isRecording());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
		assertEquals(2, ConversationService.getConversationSynchronously(counterpart(chat)).length);
	}

	@Test
	public void anInterruptedPermissionRequestStartsNothing() throws Exception {
		signIn("anna@example.com");
		ChatActivity chat = openChat("Erik");
		// Each of these menu items leads to a permission request; answering with an empty grant
		// array, as Android does when a request is interrupted, must neither throw nor finish the
		// chat.
		for (int item : new int[] {R.id.send_voice_message, R.id.send_new_photo, R.id.send_new_video,
				R.id.send_talking_emoji, R.id.start_video_call}) {
			shadowOf(chat).clickMenuItem(item);
			ShadowActivity.PermissionsRequest ask = shadowOf(chat).getLastRequestedPermission();
			chat.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[0]);
		}
		assertFalse(chat.isFinishing());
	}

	@Test
	public void aVoiceMessageIsReadWhenPlayed() throws Exception {
		signIn("erik@example.com");
		// Signed in as the other side, the test sends a one-second AAC voice file, then signs back
		// in so it arrives as an incoming message.
		ConversationService.sendAudioSynchronously(counterpart("Anna"),
				Uri.fromFile(media("voice.m4a", "-f", "lavfi", "-i", "sine=d=1", "-c:a", "aac")), "audio/m4a");
		signIn("anna@example.com");
		ChatActivity chat = openChat("Erik");
		Message voice = ConversationService.getConversationSynchronously(counterpart(chat))[2];
		// The shadow player gets a 1000 ms duration with no preparation delay for the message's
		// URL, so it can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((AudioMedia) voice.getMedia()).getContentHref()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));

		// Shown, it stays unread; played, it is read.
		ViewGroup player = (ViewGroup) bubble((ListView) chat.findViewById(R.id.chat_list), 2).getChildAt(0);
		settle();
		assertFalse(ConversationService.getConversationSynchronously(counterpart(chat))[2].isRead());
		// The play control is the first child of the voice row's player view.
		player.getChildAt(0).performClick();
		settle();
		assertTrue(ConversationService.getConversationSynchronously(counterpart(chat))[2].isRead());
	}

	@Test
	public void blockingClosesTheChatAndMessagesToABlockerAreWithdrawn() throws Exception {
		signIn("anna@example.com");
		ChatActivity chat = openChat("Erik");
		ListView list = (ListView) chat.findViewById(R.id.chat_list);

		// The first row's left image opens the counterpart's presentation with the chat buttons
		// hidden.
		list.getAdapter().getView(0, null, list).findViewById(R.id.left_image).performClick();
		Intent profile = shadowOf(app).getNextStartedActivity();
		assertEquals(ViewPresentationActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("Erik", ((Profile) profile.getSerializableExtra("presentation")).getDisplayName());
		assertTrue(profile.getBooleanExtra("hideChatButtons", false));
		shadowOf(chat).clickMenuItem(R.id.report_abuse);
		Intent abuse = shadowOf(app).getNextStartedActivity();
		assertEquals(AbuseActivity.class.getName(), abuse.getComponent().getClassName());
		assertEquals("Erik", ((Profile) abuse.getSerializableExtra("user")).getDisplayName());

		// Blocking asks first; after the positive button the chat finishes, a toast confirms and
		// one conversation is left.
		shadowOf(chat).clickMenuItem(R.id.block_user);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(chat.isFinishing());
		assertEquals(app.getString(R.string.block_user_confirmation), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ConversationService.getConversationsSynchronously().length);

		// Back in a chat with Erik, a message to him is refused, and its pending row goes.
		chat = start(chat.getIntent());
		// The same intent has reopened the chat with the blocked user.
		list = (ListView) chat.findViewById(R.id.chat_list);
		((EditText) chat.findViewById(R.id.text_entry)).setText("Sorry!");
		chat.onSendTextMessage(null);
		// Right after sending, the pending row makes three rows; after settle() the refusal
		// removes it.
		assertEquals(3, list.getAdapter().getCount());
		settle();
		assertEquals("You can't send messages to this user.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());
	}

	/** A file made by ffmpeg from the given input options, in the app's cache. */
	File media(String name, String... input) throws Exception {
		// The name places the output in the app's cache dir, so a second call with that name
		// replaces the file, which -y allows.
		File file = new File(app.getCacheDir(), name);
		List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
		command.addAll(Arrays.asList(input));
		command.add(file.getPath());
		// inheritIO lets ffmpeg's errors reach the test's output; any non-zero exit fails the
		// test.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		return file;
	}

	/** What ffprobe shows of a file or URL, its lines joined by commas. */
	static String probe(String input, String... options) throws Exception {
		// csv=p=0 prints bare values with no section name, one line per entry; trim and replace
		// join those lines by commas.
		List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-of", "csv=p=0"));
		command.addAll(Arrays.asList(options));
		command.add(input);
		return new String(new ProcessBuilder(command).start().getInputStream().readAllBytes()).trim().replace('\n', ',');
	}

	/** The gallery's part: a picked item's content, and its duration for a video. */
	Uri gallery(String path, File file, Double duration) {
		// The content URI gets a stream supplier that opens the file afresh on each call.
		Uri uri = Uri.parse("content://com.example.gallery/" + path);
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(file);
			} catch (IOException ex) {
				// The supplier can't throw checked exceptions, so a missing file becomes an
				// AssertionError.
				throw new AssertionError(ex);
			}
		});
		// One DURATION column with one row: null for a photo, milliseconds for a video.
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(MediaStore.Video.VideoColumns.DURATION));
		cursor.setResults(new Object[][] {{duration}});
		shadowOf(app.getContentResolver()).setCursor(uri, cursor);
		return uri;
	}

	static Profile counterpart(ChatActivity chat) {
		// The chat's own launch intent holds the other side's Profile under "counterpart".
		return (Profile) chat.getIntent().getSerializableExtra("counterpart");
	}

	static Object field(Object object, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field declared in a
		// superclass isn't found.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static float matrix(ImageView view, int index) {
		// getValues fills the 3x3 matrix in row order; MSCALE_X and MTRANS_X index into it.
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[index];
	}

	/** A touch event with a pointer at each x, y pair. */
	static MotionEvent event(int action, float... xy) {
		// Each pair gives one pointer, with ids 0, 1, ... in order; an odd trailing value is
		// dropped by the integer division.
		MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < pointers.length; i++) {
			pointers[i] = new MotionEvent.PointerProperties();
			pointers[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Times, states, device, edge flags, source and flags are 0; both precisions are 1.
		return MotionEvent.obtain(0, 0, action, pointers.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static void touch(View view, int action) {
		// A single-pointer event at the view's centre, with both times 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
	}

	static ViewGroup bubble(ListView list, int position) {
		// A fresh row view on each call, since convertView is null.
		return (ViewGroup) list.getAdapter().getView(position, null, list).findViewById(R.id.speech_bubble);
	}

	/** Each row as its time label if shown, its side, and the text of its message. */
	static void assertRows(ListView list, String... expected) {
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			View content = ((ViewGroup) row.findViewById(R.id.speech_bubble)).getChildAt(0);
			// A visible label, hidden left image and a TextView reading Hello give "label right
			// Hello"; a non-text child gives its class's simple name.
			rows[i] = (row.findViewById(R.id.time_label).getVisibility() == View.VISIBLE ? "label " : "")
					+ (row.findViewById(R.id.left_image).getVisibility() == View.VISIBLE ? "left " : "right ")
					+ (content instanceof TextView ? ((TextView) content).getText() : content.getClass().getSimpleName());
		}
		// Joining both sides makes a count mismatch show in the same string diff.
		assertEquals(String.join(", ", expected), String.join(", ", rows));
	}
}
