/*
 * Tests that drive video calls through the app's screens, switching the signed-in user between
 * caller and callee with signIn. The first test follows one paid call from the chat menu, through
 * the camera permission request and the payment screen, to both call screens. It then hangs up and
 * checks what each chat records. The others cover the call button waiting for enough credit,
 * hanging up or leaving before an answer, and a call reaching the server's longest allowed time.
 * lastMessage reads the newest chat bubble's views, while state reads the newest message's call
 * state from the conversation service.
 */
package com.cybetor.telefiket.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cybetor.telefiket.AppHost;
import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.ConversationService;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.model.Message;
import com.cybetor.telefiket.model.VideoCallMedia;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Video calls: paid outgoing calls, answered from the chat, and how they end. */
public class VideoCallTest extends AppHost {

	@Test
	public void paidCallIsAnsweredFromTheChatAndHungUp() throws Exception {
		signIn("anna@example.com");
		// The caller buys credits first, so the payment screen below already has its call button
		// enabled.
		buyCredits();
		ChatActivity annasChat = openChat("Maria");
		shadowOf(annasChat).clickMenuItem(R.id.start_video_call);
		// Without the camera the chat asks for it, and granting it goes on to the call.
		ShadowActivity.PermissionsRequest ask = shadowOf(annasChat).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, ask.requestedPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		annasChat.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// Granting the camera does not open the call itself but the payment screen, which must be
		// passed first.
		VideoCallPaymentActivity payment = next(VideoCallPaymentActivity.class);
		assertTrue(payment.findViewById(R.id.call_button).isEnabled());
		// Starting the call closes the payment screen and opens the caller's call screen in its
		// place.
		payment.onStartCall(null);
		assertTrue(payment.isFinishing());
		VideoCallActivity caller = next(VideoCallActivity.class);
		// The balance is read from the service after the payment screen has started the call, not
		// from any view.
		assertEquals(10, UserService.getSelfSynchronously().getNumCredits());

		signIn("maria@example.com");
		ChatActivity mariasChat = openChat("Anna");
		// The callee's newest bubble is the incoming call: child 0 holds its label and child 1 the
		// button that answers it.
		ViewGroup call = lastMessage(mariasChat);
		assertEquals("Video call from Anna\nCalling…", ((TextView) call.getChildAt(0)).getText().toString());
		call.getChildAt(1).performClick();
		VideoCallActivity callee = next(VideoCallActivity.class);

		// Each end shows the other's stream, and the call is established.
		for (VideoCallActivity end : new VideoCallActivity[] {caller, callee}) {
			// On each end the connecting label is hidden and the main container holds exactly one
			// view, the other end's stream.
			assertEquals(View.GONE, end.findViewById(R.id.connecting_label).getVisibility());
			assertEquals(1, ((ViewGroup) end.findViewById(R.id.main_video_container)).getChildCount());
		}
		assertEquals("Established", state(mariasChat));

		// Both ends poll the call; then Maria hangs up, and Anna's end closes too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// idleFor moves the main looper's clock 4 seconds ahead so both ends' scheduled polls run,
		// and settle lets their results arrive.
		settle();
		// Only the callee hangs up; the caller's screen must close on its own once the hang-up has
		// settled.
		callee.onHangUp(null);
		settle();
		assertTrue(callee.isFinishing());
		assertTrue(caller.isFinishing());
		assertEquals("HungUp", state(mariasChat));

		signIn("anna@example.com");
		// Back from the call screens, Anna's chat shows how the call ended.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(annasChat);
		// Pausing and resuming the caller's chat makes it load the conversation again, so its last
		// bubble reflects the call's end.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(annasChat);
		settle();
		assertEquals("Video call to Maria\nEnded", ((TextView) lastMessage(annasChat).getChildAt(0)).getText().toString());
	}

	@Test
	public void callButtonIsEnabledOnceTheCreditCoversTheCost() throws Exception {
		signIn("anna@example.com");
		// The payment screen is opened directly, before any credits are bought, so the button
		// starts out disabled.
		VideoCallPaymentActivity payment = start(new Intent(app, VideoCallPaymentActivity.class)
				.putExtra("Counterpart", counterpart("Maria")));
		View call = payment.findViewById(R.id.call_button);
		// The instructions must equal the purchase-info string resource formatted with the values
		// 10, 5 and 0, in that order.
		assertEquals(String.format(app.getString(R.string.video_call_purchase_info), 10, 5, 0),
				((TextView) payment.findViewById(R.id.instructions_label)).getText().toString());
		assertFalse(call.isEnabled());

		buyCredits();
		settle();
		// The same button object turns enabled after the purchase settles, so the open screen
		// updates without being restarted.
		assertTrue(call.isEnabled());
	}

	@Test
	public void callHungUpBeforeAnswerIsCanceled() throws Exception {
		signIn("anna@example.com");
		buyCredits();
		// The call screen is started directly, skipping the payment screen, with only the callee's
		// profile as extra.
		VideoCallActivity caller = start(new Intent(app, VideoCallActivity.class).putExtra("Counterpart", counterpart("Maria")));

		caller.onHangUp(null);
		settle();

		assertTrue(caller.isFinishing());
		signIn("maria@example.com");
		ViewGroup call = lastMessage(openChat("Anna"));
		// After the caller hangs up unanswered, the callee sees the call as canceled and its
		// answer button is hidden.
		assertEquals("Video call from Anna\nCanceled", ((TextView) call.getChildAt(0)).getText().toString());
		assertEquals(View.GONE, call.getChildAt(1).getVisibility());
	}

	@Test
	public void callLeftBeforeAnswerPollsNoMoreAndIsCanceled() throws Exception {
		signIn("anna@example.com");
		buyCredits();
		Intent intent = new Intent(app, VideoCallActivity.class).putExtra("Counterpart", counterpart("Maria"));
		// Left with the back button, the call screen polls no more.
		start(intent).onBackPressed();
		// The clock moves 4 seconds ahead after the screen was left, which would run any poll
		// still scheduled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		settle();
		// A next scheduled task time of zero means the main looper has nothing left queued, so no
		// poll was rescheduled.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

		// Hung up before the server has the call, it is canceled once the server has it.
		Robolectric.buildActivity(VideoCallActivity.class, intent).setup().get().onHangUp(null);
		// A second call screen for the same intent is set up and hung up at once; settling then
		// lets the server record the cancellation.
		settle();
		signIn("maria@example.com");
		assertEquals("Canceled", state(openChat("Anna")));
	}

	@Test
	public void callEndsAtItsLongestTime() throws Exception {
		// The server's longest call time is set to one second, so the call ends after a single
		// second.
		server.setVideoCallMaxSeconds(1);
		signIn("anna@example.com");
		buyCredits();
		VideoCallActivity caller = start(new Intent(app, VideoCallActivity.class).putExtra("Counterpart", counterpart("Maria")));
		signIn("maria@example.com");
		ChatActivity mariasChat = openChat("Anna");
		lastMessage(mariasChat).getChildAt(1).performClick();
		VideoCallActivity callee = next(VideoCallActivity.class);

		// Thread.sleep lets one real second pass, which idleFor's simulated clock does not;
		// idleFor then runs the polls that notice the limit.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		settle();

		assertTrue(caller.isFinishing());
		assertTrue(callee.isFinishing());
		// The state MaxTime, rather than HungUp, shows the call ended because of its time limit,
		// not a hang-up.
		assertEquals("MaxTime", state(mariasChat));
	}

	/**
	 * The newest bubble sits at the adapter's last position; with an empty list that position is
	 * -1.
	 */
	private static ViewGroup lastMessage(ChatActivity chat) {
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		// ChatTest.bubble finds the bubble view, and its first child is the ViewGroup holding the
		// label and button.
		return (ViewGroup) ChatTest.bubble(list, list.getAdapter().getCount() - 1).getChildAt(0);
	}

	private static String state(ChatActivity chat) throws Exception {
		Message[] messages = ConversationService.getConversationSynchronously(ChatTest.counterpart(chat));
		// The newest message must carry VideoCallMedia; any other media makes the cast fail, and
		// an empty conversation indexes -1.
		return ((VideoCallMedia) messages[messages.length - 1].getMedia()).getState().name();
	}
}
