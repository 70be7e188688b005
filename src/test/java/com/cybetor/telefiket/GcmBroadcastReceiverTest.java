/*
 * Tests the app's handling of a GCM push: with no activity shown, a notification is expected; with
 * RootActivity in front, the chats list is refreshed and no notification is shown; the
 * registration id stored in the session is reused. The push helper sends the broadcast and then
 * calls settle, so each test's assertions run after the receiver, the started services and any
 * posted results have run.
 */
package com.cybetor.telefiket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;

import com.cybetor.telefiket.activities.RootActivity;
import com.cybetor.telefiket.communication.ConversationService;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Device;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Push messages and the device registration they need. */
public class GcmBroadcastReceiverTest extends AppHost {

	@Test
	public void pushInTheBackgroundNotifiesWithTheSendersPictureAndRefreshesTheUser() throws Exception {
		signIn("maria@example.com");
		// Maria's user id is read while she is signed in, since the push names its sender by id;
		// signing Anna in afterwards leaves Anna as the receiving user.
		String maria = SessionState.getInstance().getUser().getUserId();
		signIn("anna@example.com");
		// A stale balance, which refreshing the user replaces with the server's.
		SessionState.getInstance().getUser().setNumCredits(99);

		// Extras go in as key and value pairs: the text, the badge count, the sender, whose
		// picture becomes the large icon, and the flag that makes the app reload the user.
		push("message", "Maria: Hello!", "badge-number", "3", "sender-user-id", maria, "refresh-user", "true");

		List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, shown.size());
		Notification notification = shown.get(0);
		assertEquals("Maria: Hello!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(3, notification.number);
		Bitmap picture = ((BitmapDrawable) notification.getLargeIcon().loadDrawable(app)).getBitmap();
		int centre = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
		// Maria's picture in the seed is #40A060.
		assertTrue(Integer.toHexString(centre), Math.abs(Color.red(centre) - 0x40) + Math.abs(Color.green(centre) - 0xA0) + Math.abs(Color.blue(centre) - 0x60) < 16);
		assertEquals(3, SessionState.getInstance().getNumUnreadMessages());
		// 0 is the seeded balance, so the stale 99 is gone only if the user was fetched from the
		// server again.
		assertEquals(0, SessionState.getInstance().getUser().getNumCredits());
	}

	@Test
	public void pushWithTheAppInFrontRefreshesChatsWithoutNotifying() throws Exception {
		signIn("anna@example.com");
		RootActivity root = start(RootActivity.class);
		ListView chats = root.findViewById(R.id.chats_list);
		// Counted before the push, so the list must grow by exactly the one conversation that Lars
		// opens.
		int before = chats.getAdapter().getCount();

		// Lars writes to Anna, and the server pushes it.
		SessionState.getInstance().setEmail("lars@example.com");
		// Only the session's e-mail changes, so these synchronous calls run as Lars while the
		// session's user object is still Anna's, and the text is sent to her.
		String lars = UserService.getSelfSynchronously().getUserId();
		ConversationService.sendTextSynchronously(SessionState.getInstance().getUser(), "Hej Anna!");
		// Anna's e-mail is restored before the push, so the refresh it triggers loads Anna's
		// conversations.
		SessionState.getInstance().setEmail("anna@example.com");
		push("message", "Lars: Hej Anna!", "badge-number", "3", "sender-user-id", lars, "refresh-conversations", "true");

		assertEquals(before + 1, chats.getAdapter().getCount());
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
		assertEquals(3, SessionState.getInstance().getNumUnreadMessages());
	}

	@Test
	public void aStoredRegistrationIdIsReusedForTheDevice() throws Exception {
		// The id is stored before signing in, so it is already in the session when signIn saves
		// it.
		SessionState.getInstance().setGcmRegistrationId("gcm-stored");
		signIn("anna@example.com");
		// The next start reads the session from its file.
		ReflectionHelpers.setStaticField(SessionState.class, "sInstance", null);

		RootActivity root = start(RootActivity.class);

		assertEquals("gcm-stored", SessionState.getInstance().getGcmRegistrationId());
		// Read by reflection, since the device the activity registered is not exposed any other
		// way.
		Device device = ReflectionHelpers.getField(root, "mRegisteredDevice");
		assertEquals("gcm-stored", ReflectionHelpers.getField(device, "mRegistrationId"));
	}

	/** Delivers a push as GCM does, as an ordered broadcast to the app's receiver. */
	private void push(String... extras) throws Exception {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// The count must be even; an odd count makes extras[i + 1] run past the end of the array.
		for (int i = 0; i < extras.length; i += 2)
			gcm.putExtra(extras[i], extras[i + 1]);
		app.sendOrderedBroadcast(gcm, null);
		settle();
	}
}
