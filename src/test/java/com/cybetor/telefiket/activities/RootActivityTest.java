/*
 * Tests the signed-in main screen: its two tabs and unread badge, logging out, logouts forced by
 * the server, search after recreation, the end of push registration retries, and the one-time
 * update dialog. A logout shows up as a started activity with a LogOut extra. The test starts that
 * intent itself, then expects the user to be cleared and the welcome screen to follow.
 * ShadowOfflineGcm replaces GoogleCloudMessaging.register for one test, so that registration fails
 * slowly every time, and it counts the calls.
 */
package com.cybetor.telefiket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.cybetor.telefiket.AppHost;
import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Device;
import com.cybetor.telefiket.model.Profile;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/** The main screen and log out, logout on the server's request and the update suggestion. */
public class RootActivityTest extends AppHost {

	@Test
	public void tabsShowTheUnreadCountFromTheServer() throws Exception {
		signIn("anna@example.com");
		RootActivity root = start(RootActivity.class);
		ActionBar bar = root.getActionBar();
		// The plain tab icon's bitmap is kept for comparison, because a badge gives the tab a
		// different bitmap.
		Bitmap plainIcon = ((BitmapDrawable) app.getResources().getDrawable(R.drawable.ic_tab_chats)).getBitmap();

		assertEquals(2, bar.getTabCount());
		assertEquals(app.getString(R.string.tab_mingle), bar.getTabAt(0).getText());
		assertEquals(app.getString(R.string.tab_chats), bar.getTabAt(1).getText());
		// The server reports two unread messages for this account.
		assertEquals(2, SessionState.getInstance().getNumUnreadMessages());
		assertNotSame(plainIcon, ((BitmapDrawable) bar.getTabAt(1).getIcon()).getBitmap());

		// A count of 0 brings back the plain icon, the very same bitmap object.
		SessionState.getInstance().notifyUnreadMessageCountChanged(0);
		settle();
		assertSame(plainIcon, ((BitmapDrawable) bar.getTabAt(1).getIcon()).getBitmap());
	}

	@Test
	public void logOutUnregistersTheDevice() throws Exception {
		signIn("anna@example.com");
		RootActivity root = start(RootActivity.class);
		// The device the activity registered is read from its private field by reflection.
		Field registered = RootActivity.class.getDeclaredField("mRegisteredDevice");
		registered.setAccessible(true);
		Device device = (Device) registered.get(root);
		assertNotNull(device);
		// Setting the user again registers the same registration id again; the device stays the one kept.
		buyCredits();
		settle();

		// Logging out unregisters the device, as the log line shows, and starts a next screen,
		// which the test then starts itself.
		shadowOf(root).clickMenuItem(R.id.action_log_out);
		settle();
		assertTrue(ShadowLog.getLogsForTag("RootActivity").stream().anyMatch(log -> log.msg.equals("Successfully unregistered device")));
		start(shadowOf(app).getNextStartedActivity());

		assertNull(SessionState.getInstance().getUser());
		next(WelcomeActivity.class);
		// After signing in again, unregistering the old device must fail with 404, because the
		// server no longer knows it.
		signIn("anna@example.com");
		try {
			UserService.unregisterDeviceSynchronously(device);
			fail("The device is still registered");
		} catch (ServerException ex) {
			assertEquals(404, ex.getHttpStatusCode());
		}
	}

	@Test
	public void serverLogsOutOnUnauthorizedDeletedAndBarred() throws Exception {
		signIn("erik@example.com");
		// This account is deleted, so its credentials later stand for a deleted user.
		UserService.deleteAccountSynchronously();
		signIn("anna@example.com");
		Profile anna = SessionState.getInstance().getUser();
		start(RootActivity.class);

		// There are three refusals: a wrong password, a deleted account and a barred account.
		String[][] logins = {{"anna@example.com", "Wrong123"}, {"erik@example.com", PASSWORD}, {"barred@example.com", PASSWORD}};
		for (String[] login : logins) {
			SessionState.getInstance().setEmail(login[0]);
			SessionState.getInstance().setPassword(login[1]);
			// The user is set back before each round, so every round starts signed in.
			SessionState.getInstance().setUser(app, anna);
			new UserService().getSelf(app, new ServiceCallback<Profile>() {
				public void onSuccess(Profile result) {
					fail(login[0] + " was let in");
				}

				// Errors are expected here; the check is the logout intent that follows.
				public void onError(ServerException ex) {
				}
			});
			settle();

			Intent logOut = shadowOf(app).getNextStartedActivity();
			assertTrue(login[0], logOut.getBooleanExtra("LogOut", false));
			// setUser's device registration was refused too, and asked for the same logout.
			while (shadowOf(app).getNextStartedActivity() != null);
			start(logOut);
			assertNull(SessionState.getInstance().getUser());
			next(WelcomeActivity.class);
		}
	}

	@Test
	public void searchReachesTheMingleFragmentShownAfterRecreation() throws Exception {
		signIn("anna@example.com");
		// A controller is used instead of start so that the same activity can be recreated.
		ActivityController<RootActivity> controller = Robolectric.buildActivity(RootActivity.class).setup();
		settle();
		controller.recreate();
		settle();

		// After recreation, search still reaches the mingle fragment, which opens the filter
		// screen.
		assertTrue(controller.get().onSearchRequested());
		assertEquals(FilterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** GCM unreachable: each registration fails after a tenth of a second. */
	@Implements(GoogleCloudMessaging.class)
	public static class ShadowOfflineGcm {
		/**
		 * AtomicInteger keeps the count consistent whichever thread calls register.
		 */
		static final AtomicInteger sAttempts = new AtomicInteger();

		@Implementation
		protected String register(String senderId) throws IOException {
			sAttempts.incrementAndGet();
			// 100,000,000 ns is 0.1 s. After that wait comes GCM's SERVICE_NOT_AVAILABLE failure.
			LockSupport.parkNanos(100_000_000);
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
	}

	@Test
	@Config(shadows = ShadowOfflineGcm.class)
	public void gcmRegistrationRetriesEndWithTheActivity() throws Exception {
		signIn("anna@example.com");
		// The whole lifecycle runs through to destroy at once, while registration is still
		// retrying.
		Robolectric.buildActivity(RootActivity.class).setup().pause().stop().destroy();
		// At 0.1 s per attempt, up to five attempts fit in each half second. The count must not
		// grow after destroy.
		Thread.sleep(500);
		int attempts = ShadowOfflineGcm.sAttempts.get();
		Thread.sleep(500);
		assertEquals(attempts, ShadowOfflineGcm.sAttempts.get());
		// No registration id was ever stored.
		assertNull(SessionState.getInstance().getGcmRegistrationId());
	}

	@Test
	public void olderAppVersionGetsTheUpdateSuggestionOnce() throws Exception {
		// The server's latest version is set to 2.0, so the app counts as older.
		server.setLatestAppVersion("2.0");
		signIn("anna@example.com");

		start(RootActivity.class);
		assertEquals(app.getString(R.string.update_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// The record of dialogs is cleared, so the second start shows whether a new dialog
		// appears.
		ShadowAlertDialog.reset();
		start(RootActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
