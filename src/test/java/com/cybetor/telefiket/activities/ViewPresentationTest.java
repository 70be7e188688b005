/*
 * Tests for the screen that shows another user's presentation. Graphics run in native mode so that
 * bitmaps are really drawn and can be read back pixel by pixel. The first test opens a
 * presentation from the grid, pages its media by tapping the page indicator and plays an uploaded
 * audio presentation through a shadow media player of known length. The second checks that a
 * viewer with an incomplete profile sees blurred pictures, a restricted video and a dialog instead
 * of the chat, and that adding a picture lifts all three. The third walks an abuse report. The
 * helpers find pager pages by their media, measure stripe contrast and build a striped test
 * picture.
 */
package com.cybetor.telefiket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybetor.telefiket.AppHost;
import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Media;
import com.cybetor.telefiket.model.MediaSource;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.model.VideoMedia;
import com.cybetor.telefiket.uicomponents.ImageMessageView;
import com.cybetor.telefiket.uicomponents.MediaPagerAdapter;
import com.cybetor.telefiket.uicomponents.VideoMessageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

/** Viewing a presentation: media, audio presentation, description, chat and abuse report. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewPresentationTest extends AppHost {

	@Test
	public void presentationFromTheGridShowsMediaPlaysTheAudioAndOpensTheChat() throws Exception {
		signIn("anna@example.com");
		File voice = File.createTempFile("voice", ".m4a", app.getCacheDir());
		// Three bytes are enough for the upload because playback goes through ShadowMediaPlayer,
		// which never decodes the file.
		Files.write(voice.toPath(), new byte[] {1, 2, 3});
		String audio = UserService.uploadAudioPresentationSynchronously(Uri.fromFile(voice), "audio/m4a")
				.getPresentation().getContentHref();
		// The uploaded audio's href is registered with a 4000 ms duration and no preparation
		// delay, so the shadow player plays for exactly four seconds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(4000, 0));
		signIn("erik@example.com");
		GridView grid = start(RootActivity.class).findViewById(R.id.mingle_grid);

		// The grid's first child is taken as the presentation whose title and texts are checked
		// below.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ViewPresentationActivity view = next(ViewPresentationActivity.class);

		assertEquals("Anna", view.getTitle());
		// The expected age is the current year minus 1994, so the expected string follows the test
		// clock's year.
		assertEquals("Anna, " + (Calendar.getInstance().get(Calendar.YEAR) - 1994) + ", Stockholm, Sweden", text(view.findViewById(R.id.description)));
		assertEquals("Coffee, books and long walks.", text(view.findViewById(R.id.text_presentation)));
		ViewPager pager = view.findViewById(R.id.media_pager);
		assertEquals(2, pager.getAdapter().getCount());
		// A tap at 90% of the page indicator's width moves the pager from page 0 to page 1.
		tap(view.findViewById(R.id.page_indicator), 0.9f);
		assertEquals(1, pager.getCurrentItem());

		Button play = view.findViewById(R.id.play_button);
		ProgressBar progress = view.findViewById(R.id.progress);
		play.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(app.getString(R.string.audio_presentation_stop), play.getText());
		// Two seconds into a 4000 ms clip, the progress reads 2000 / 4000 = 50%, and the button
		// offers to stop.
		assertEquals(50, progress.getProgress());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(app.getString(R.string.audio_presentation_play), play.getText());
		// Five seconds in all have passed, longer than the 4-second clip, so playback has ended,
		// the button offers play again and progress is back at 0.
		assertEquals(0, progress.getProgress());

		view.findViewById(R.id.chat).performClick();
		// The chat is checked through the intent recorded by the shadow application rather than a
		// started screen.
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("Anna", ((Profile) chat.getSerializableExtra("counterpart")).getDisplayName());
	}

	@Test
	public void incompleteProfileSeesOnlyTheFirstPictureClearAndMayNotChat() throws Exception {
		signIn("erik@example.com");
		UserService.addProfilePictureSynchronously(stripes(), MediaSource.Album);
		// The profile being viewed gets the striped picture from the album and a profile video,
		// giving the pager a picture at 1 and a video at 2.
		UserService.addProfileVideoSynchronously(Uri.fromFile(EditProfileTest.video()), MediaSource.Album);
		String erik = SessionState.getInstance().getUser().getUserId();
		signIn("jonas@example.com");

		ViewPresentationActivity view = view(erik);
		ViewPager pager = view.findViewById(R.id.media_pager);
		// settleUntil waits until the picture on page 1 has loaded at its full 400-pixel width
		// before its pixels are read.
		settleUntil(() -> picture(pager, 1).getWidth() == 400);
		// Unblurred stripes give a contrast of 255, so anything under 100 shows the picture was
		// greyed by blurring.
		assertTrue(contrast(picture(pager, 1)) < 100);
		// The restricted notice is the page's second child, laid over the picture.
		assertEquals(app.getString(R.string.profile_images_restricted), text(page(pager, 1).getChildAt(1)));
		view.findViewById(R.id.chat).performClick();
		// The incomplete profile dialog lists each missing part on a line starting with "* "; here
		// only the picture is missing.
		assertEquals(app.getString(R.string.incomplete_profile_message) + "\n* " + app.getString(R.string.incomplete_profile_picture),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		pager.setCurrentItem(2);
		VideoMessageView video = (VideoMessageView) page(pager, 2);
		video.getChildAt(0).performClick();
		assertEquals(app.getString(R.string.profile_video_restricted), text(((ViewGroup) video.getChildAt(0)).getChildAt(1)));
		// Clicking the restricted video shows its notice instead of starting any activity.
		assertNull(shadowOf(app).getNextStartedActivity());

		// The viewer adds a camera picture, and the returned profile becomes the session user so
		// the screen opened next sees the complete profile.
		SessionState.getInstance().setUser(app, UserService.addProfilePictureSynchronously(stripes(), MediaSource.Camera));
		view = view(erik);
		ViewPager completePager = view.findViewById(R.id.media_pager);
		settleUntil(() -> picture(completePager, 1).getWidth() == 400);
		// Black 0 and white 255 both fall in the sampled middle, so 255 means the picture is shown
		// unblurred.
		assertEquals(255, contrast(picture(completePager, 1)));
		// A single child means the restricted notice is no longer laid over the picture.
		assertEquals(1, page(completePager, 1).getChildCount());
		view.findViewById(R.id.chat).performClick();
		assertEquals(ChatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void abuseReportNeedsACommentAndIsSent() throws Exception {
		signIn("anna@example.com");
		String anna = SessionState.getInstance().getUser().getUserId();
		signIn("erik@example.com");
		shadowOf(view(anna)).clickMenuItem(R.id.action_report);
		AbuseActivity abuse = next(AbuseActivity.class);

		((EditText) abuse.findViewById(R.id.comment)).setText("  ");
		// A comment of only spaces counts as empty: a toast asks for one, and no service is
		// started to send it.
		abuse.onSubmit(null);
		assertEquals(app.getString(R.string.abuse_comment_required), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());

		((EditText) abuse.findViewById(R.id.comment)).setText("Rude messages");
		abuse.onSubmit(null);
		settle();
		// A valid comment is sent, and after settling a confirmation dialog appears; pressing its
		// positive button closes the report screen.
		assertEquals(app.getString(R.string.abuse_confirmation_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(abuse.isFinishing());
	}

	/**
	 * The profile fetched from the user service is passed as the "presentation" extra that the
	 * screen reads.
	 */
	private ViewPresentationActivity view(String userId) throws Exception {
		return start(new Intent(app, ViewPresentationActivity.class).putExtra("presentation", UserService.getUserSynchronously(userId)));
	}

	/** The user's finger taps the view at the given fraction of its width. */
	private void tap(View view, float x) throws InterruptedException {
		long time = SystemClock.uptimeMillis();
		// Down and up land at the same x, one pixel from the top and 50 ms apart, so the view sees
		// a tap rather than a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.getWidth() * x, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, view.getWidth() * x, 1, 0));
		settle();
	}

	/**
	 * A ViewPager keeps only some pages as children, and not in adapter order, so the page is
	 * found by its media instead of its index.
	 */
	static ViewGroup page(ViewPager pager, int position) {
		Media media = ((MediaPagerAdapter) pager.getAdapter()).getMedia(position);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// A video page matches whenever the media at the position is a video, while an image
			// page must hold that very media object; other child types fail the cast.
			if (page instanceof VideoMessageView ? media instanceof VideoMedia : ((ImageMessageView) page).getImageMedia() == media)
				return (ViewGroup) page;
		}
		// Reaching here means the pager has not created a page for that position.
		throw new AssertionError("Page " + position + " is not there");
	}

	private static Bitmap picture(ViewPager pager, int position) {
		// The picture is the page's first child, which must be an ImageView holding a
		// BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) page(pager, position).getChildAt(0)).getDrawable()).getBitmap();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The difference of the lightest and darkest red across the middle half of the middle row. */
	private static int contrast(Bitmap bitmap) {
		// min starts at the brightest value and max at the darkest, so the first pixel sets both.
		int min = 255, max = 0;
		// For a 400-pixel-wide bitmap, x runs from 100 to 299 along row height / 2, crossing ten
		// of the 20-pixel stripes.
		for (int x = bitmap.getWidth() / 4; x < bitmap.getWidth() * 3 / 4; x++) {
			int red = Color.red(bitmap.getPixel(x, bitmap.getHeight() / 2));
			min = Math.min(min, red);
			max = Math.max(max, red);
		}
		return max - min;
	}

	/** A picture of black and white stripes, which blurring greys. */
	private Uri stripes() throws Exception {
		// x / 20 % 2 makes columns 0–19 black, 20–39 white and so on: twenty stripes across 400
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 300; y++)
				bitmap.setPixel(x, y, x / 20 % 2 == 0 ? Color.BLACK : Color.WHITE);
		File file = File.createTempFile("stripes", ".png", app.getCacheDir());
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the pixels survive the file exactly.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}
}
