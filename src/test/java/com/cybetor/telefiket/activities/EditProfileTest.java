/*
 * Drives EditProfileActivity: each test signs in, one through a freshly created account, changes
 * fields, menus, the media pager or the record button, calls onSave or onDeleteAccount, then
 * checks dialogs, started services and what UserService and SessionState report. Camera and
 * gallery results come from files written where the intents point or rows inserted into the
 * content resolver, and ffmpeg makes the test video. Dialog checks read ShadowAlertDialog's latest
 * dialog, so each must follow the action that shows it.
 */
package com.cybetor.telefiket.activities;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cybetor.telefiket.AppHost;
import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Gender;
import com.cybetor.telefiket.model.Media;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.model.VideoMedia;
import com.cybetor.telefiket.uicomponents.MediaPagerAdapter;
import com.cybetor.telefiket.uicomponents.VideoMessageView;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

/** Editing the profile. */
public class EditProfileTest extends AppHost {

	@Test
	public void newUserCompletesTheProfileWithACameraPhoto() throws Exception {
		signUpNina();
		// The edit screen is reached from RootActivity's menu here, not started directly.
		shadowOf(start(RootActivity.class)).clickMenuItem(R.id.action_edit_profile);
		EditProfileActivity edit = next(EditProfileActivity.class);

		assertEquals("nina@example.com", text(edit, R.id.email));
		assertEquals("Nina", text(edit, R.id.edit_display_name));
		// A new account has no picture, so the missing-picture notice shows.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.missing_picture_message).getVisibility());
		((Spinner) edit.findViewById(R.id.gender_spinner)).setSelection(2);
		((Spinner) edit.findViewById(R.id.year_of_birth)).setSelection(Calendar.getInstance().get(Calendar.YEAR) - 18 - 1996 + 1);
		// Typing the fragment into the city dialog and picking the first entry sets both city and
		// country code, as asserted below.
		pickCity(edit, "stock");
		// Gender index 2 saves as Female, and the year index, current year minus 18 minus 1996
		// plus 1, saves as 1996: so the year spinner counts down one year per index from the
		// current year minus 18, after one entry at index 0.
		edit.onSave(null);
		settle();

		// Saving without a picture stores the fields but leaves the screen open.
		assertFalse(edit.isFinishing());
		Profile saved = UserService.getSelfSynchronously();
		assertEquals(Gender.Female, saved.getGender());
		assertEquals(Integer.valueOf(1996), saved.getYearOfBirth());
		assertEquals("Stockholm, Sweden", saved.getCity());
		assertEquals("se", saved.getCountryCode());

		shadowOf(edit).clickMenuItem(R.id.take_photo);
		// The camera permission is asked first; the capture intent starts only once the grant is
		// reported back.
		ShadowActivity.PermissionsRequest ask = shadowOf(edit).getLastRequestedPermission();
		assertEquals(CAMERA, ask.requestedPermissions[0]);
		shadowOf(app).grantPermissions(CAMERA);
		edit.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 640x480 JPEG is written at the path the capture intent names, as the result carries no
		// data Intent.
		try (OutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
		settle();

		assertEquals(View.GONE, edit.findViewById(R.id.missing_picture_message).getVisibility());
		// The photo is the pager's one item; a second save completes the profile and closes the
		// screen.
		assertEquals(1, pager(edit).getAdapter().getCount());
		edit.onSave(null);
		settle();
		assertTrue(SessionState.getInstance().getUser().isComplete());
		assertTrue(edit.isFinishing());
	}

	@Test
	public void badInputIsRefusedBeforeSaving() throws Exception {
		signUpNina();
		EditProfileActivity edit = start(EditProfileActivity.class);
		// Columns: email, password, repeated password, display name, gender spinner index, name of
		// the expected string resource. No case picks a city, so the city check is met last;
		// gender index 1 passes there while 0 is refused.
		String[][] cases = {
				{"nina.example.com", "", "", "Nina", "2", "account_invalid_email"},
				{"nina@example.com", "Secret124", "Secret123", "Nina", "2", "account_passwords_differ"},
				{"nina@example.com", "secret123", "secret123", "Nina", "2", "account_password_too_simple"},
				{"nina@example.com", "", "", " ", "2", "account_display_name_required"},
				{"nina@example.com", "Secret124", "Secret124", "Nina", "0", "account_gender_required"},
				{"nina@example.com", "", "", "Nina", "1", "account_city_required"}};
		// The same screen serves every case; each field is set again except the city, which stays
		// empty.
		for (String[] c : cases) {
			((EditText) edit.findViewById(R.id.email)).setText(c[0]);
			((EditText) edit.findViewById(R.id.password1)).setText(c[1]);
			((EditText) edit.findViewById(R.id.password2)).setText(c[2]);
			((EditText) edit.findViewById(R.id.edit_display_name)).setText(c[3]);
			((Spinner) edit.findViewById(R.id.gender_spinner)).setSelection(Integer.parseInt(c[4]));
			edit.onSave(null);
			// getIdentifier returns 0 for an unknown name, so a misspelt resource name makes
			// getString throw.
			int message = app.getResources().getIdentifier(c[5], "string", app.getPackageName());
			assertEquals(app.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			// No service has started for the refused save.
			assertNull(shadowOf(app).getNextStartedService());
		}
	}

	@Test
	public void galleryMediaAreAddedMadeProfilePictureAndRemoved() throws Exception {
		signIn("anna@example.com");
		EditProfileActivity edit = start(EditProfileActivity.class);
		ViewPager pager = pager(edit);
		// The signed-in user starts with two pager items.
		assertEquals(2, pager.getAdapter().getCount());

		shadowOf(edit).clickMenuItem(R.id.upload_photo);
		File photo = File.createTempFile("photo", ".png", app.getCacheDir());
		try (OutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Duration 0 is stored for the photo too, since pick always puts the DURATION column.
		pick(edit, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, 0);
		assertEquals(3, pager.getAdapter().getCount());

		shadowOf(edit).clickMenuItem(R.id.upload_video);
		// A 40000 ms duration brings a confirm dialog; its positive button lets the upload go on.
		pick(edit, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video(), 40000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(4, pager.getAdapter().getCount());
		VideoMedia video = (VideoMedia) media(pager, 3);
		pager.setCurrentItem(3);
		settle();
		RoboMenu menu = new RoboMenu(edit);
		edit.onCreateOptionsMenu(menu);
		// With the video current, the options menu has no make_profile_picture item.
		assertNull(menu.findItem(R.id.make_profile_picture));
		((VideoMessageView) ViewPresentationTest.page(pager, 3)).getChildAt(0).performClick();
		Intent player = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		// The video page's first child opens VideoPlayerActivity on the stored content URL.
		assertEquals(video.getContentHref(), player.getData().toString());

		Media added = media(pager, 2);
		pager.setCurrentItem(2);
		// Making the photo at index 2 the profile picture sends the pager back to index 0.
		shadowOf(edit).clickMenuItem(R.id.make_profile_picture);
		settle();
		assertEquals(added.getMediaId(), SessionState.getInstance().getUser().getProfilePicture().getMediaId());
		assertEquals(0, pager.getCurrentItem());

		shadowOf(edit).clickMenuItem(R.id.remove_current);
		// Position 0 holds the profile picture, which can't be removed; the dialog says so.
		assertEquals(app.getString(R.string.edit_profile_cant_delete_profile_picture),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Media removed = media(pager, 1);
		pager.setCurrentItem(1);
		shadowOf(edit).clickMenuItem(R.id.remove_current);
		settle();
		// Removing index 1 leaves three items, and the self profile no longer lists that media id.
		assertEquals(3, pager.getAdapter().getCount());
		for (Media media : UserService.getSelfSynchronously().getAdditionalMedia())
			assertNotEquals(removed.getMediaId(), media.getMediaId());
	}

	@Test
	public void aVideoOfUnknownLengthIsAddedAndRemovedWithoutAProfilePicture() throws Exception {
		signUpNina();
		EditProfileActivity edit = start(EditProfileActivity.class);
		shadowOf(edit).clickMenuItem(R.id.upload_video);
		// A gallery's video whose duration query finds no row.
		File video = video();
		// The cursor below has no rows, so no duration is known and no confirm dialog comes before
		// settle().
		Uri item = Uri.parse("content://com.example.gallery/video/1");
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(item, () -> {
			try {
				return new FileInputStream(video);
			} catch (IOException ex) {
				// The supplier can't throw checked exceptions, so the IOException is wrapped
				// unchecked.
				throw new UncheckedIOException(ex);
			}
		});
		shadowOf(app.getContentResolver()).setCursor(item, new RoboCursor());
		// The result answers the gallery request the menu item started.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(item));
		settle();
		assertEquals(1, pager(edit).getAdapter().getCount());

		// With no profile picture, the first item is an additional one and can go.
		shadowOf(edit).clickMenuItem(R.id.remove_current);
		settle();
		assertEquals(0, pager(edit).getAdapter().getCount());
		assertEquals(0, UserService.getSelfSynchronously().getAdditionalMedia().length);
	}

	@Test
	public void audioPresentationIsRecordedWhileTheButtonIsHeld() throws Exception {
		signIn("anna@example.com");
		EditProfileActivity edit = start(EditProfileActivity.class);
		View record = edit.findViewById(R.id.record_button);
		File microphone = new File(app.getCacheDir(), "MyAudioRecorder.mp4");

		// Down at x = 1, up at x = -10: the finger leaves the view before lifting, and no service
		// starts.
		touch(record, MotionEvent.ACTION_DOWN, 1);
		touch(record, MotionEvent.ACTION_UP, -10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(app).getNextStartedService());

		touch(record, MotionEvent.ACTION_DOWN, 1);
		// Four bytes written into the recorder's file between press and release become the
		// presentation's content.
		Files.write(microphone.toPath(), new byte[] {4, 5, 6, 7});
		touch(record, MotionEvent.ACTION_UP, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();

		String content = SessionState.getInstance().getUser().getPresentation().getContentHref();
		// The content href opens as a URL, and its bytes must match those written.
		try (InputStream in = new URL(content).openStream()) {
			assertArrayEquals(new byte[] {4, 5, 6, 7}, in.readAllBytes());
		}
		// Once a presentation exists, the play button is enabled.
		assertTrue(edit.findViewById(R.id.play_button).isEnabled());
	}

	@Test
	public void emailAndPasswordChangeKeepTheSession() throws Exception {
		signIn("anna@example.com");
		EditProfileActivity edit = start(EditProfileActivity.class);
		((EditText) edit.findViewById(R.id.email)).setText("anna.new@example.com");
		((EditText) edit.findViewById(R.id.password1)).setText("Newpass123");
		((EditText) edit.findViewById(R.id.password2)).setText("Newpass123");

		edit.onSave(null);
		settle();
		// Changing the email shows this dialog; the screen finishes only after its positive
		// button.
		AlertDialog changed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.profile_email_changed_dialog_title), shadowOf(changed).getTitle());
		changed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		assertTrue(edit.isFinishing());
		// The session keeps the new password and UserService reports the new email, so the session
		// outlives the change.
		assertEquals("Newpass123", SessionState.getInstance().getPassword());
		assertEquals("anna.new@example.com", UserService.getSelfSynchronously().getEmail());
	}

	@Test
	public void deletingTheAccountNeedsThePassword() throws Exception {
		signIn("anna@example.com");
		EditProfileActivity edit = start(EditProfileActivity.class);
		// onDeleteAccount opens a dialog with a password field.
		edit.onDeleteAccount(null);
		settle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		EditText password = confirm.findViewById(R.id.edit_password);

		password.setText("Wrong123");
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(app.getString(R.string.delete_account_wrong_password), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A wrong password shows an error while the confirm dialog stays open and no service
		// starts.
		assertTrue(confirm.isShowing());
		assertNull(shadowOf(app).getNextStartedService());

		password.setText(PASSWORD);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The right password, AppHost's PASSWORD, leads to a confirmation dialog whose positive
		// button finishes the screen.
		assertEquals(app.getString(R.string.delete_account_confirmation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(edit.isFinishing());
		try {
			UserService.getSelfSynchronously();
			fail("The account is still there");
		} catch (ServerException ex) {
			// Fetching the deleted account's profile then fails with HTTP 403.
			assertEquals(403, ex.getHttpStatusCode());
		}
	}

	/** A new account, with no more than CreateAccountActivity asks for. */
	private void signUpNina() throws Exception {
		Profile nina = new Profile();
		nina.setEmail("nina@example.com");
		nina.setPassword(PASSWORD);
		nina.setDisplayName("Nina");
		// Only email, password and display name are set, leaving gender, year, city and picture
		// empty.
		UserService.createAccountSynchronously(nina);
		signIn("nina@example.com");
	}

	/** The gallery's part: the item is put in the device's media store, then handed back as picked. */
	private void pick(EditProfileActivity edit, Uri collection, File content, int durationMillis) throws Exception {
		ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		ContentValues values = new ContentValues();
		// DURATION is put for every item, images included.
		values.put(MediaStore.Video.VideoColumns.DURATION, durationMillis);
		// Inserting into the given collection yields a content URI, and the file's bytes are
		// written through it.
		Uri item = app.getContentResolver().insert(collection, values);
		try (OutputStream out = app.getContentResolver().openOutputStream(item)) {
			Files.copy(content.toPath(), out);
		}
		// The new item's URI comes back as the result of the gallery request.
		shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(item));
		settle();
	}

	private void pickCity(Activity activity, String name) throws InterruptedException {
		activity.findViewById(R.id.city).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.city)).setText(name);
		// settle() lets the city list fill from the typed text before its first entry is clicked
		// with no view.
		settle();
		((ListView) dialog.findViewById(R.id.city_list)).performItemClick(null, 0, 0);
	}

	/** The user's finger on the view, at x (local) and halfway down. */
	private static void touch(View view, int action, float x) {
		// Both down time and event time are the current uptimeMillis.
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, view.getHeight() / 2f, 0));
	}

	private static ViewPager pager(Activity activity) {
		return activity.findViewById(R.id.media_pager);
	}

	private static Media media(ViewPager pager, int position) {
		return ((MediaPagerAdapter) pager.getAdapter()).getMedia(position);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A one-second video, made as a camera would make it. */
	static File video() throws Exception {
		// A temp file removed when the JVM exits; ffmpeg writes a 160x120 test pattern for one
		// second in yuv420p over it, which -y allows.
		File file = File.createTempFile("video", ".mp4");
		file.deleteOnExit();
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120",
				"-pix_fmt", "yuv420p", file.getPath()).inheritIO().start();
		// Exit code 0 means ffmpeg wrote the file.
		assertEquals(0, ffmpeg.waitFor());
		return file;
	}
}
