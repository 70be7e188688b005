/*
 * A single test opens a chat screen with Facebook app-event logging switched on. Through
 * Robolectric's captured log, it checks that the screen's start, a sent text message, and a pause
 * and resume reach each tracker. facebookDone waits for the SDK's background work so its log lines
 * exist before they are searched, and logged scans one tag's lines for a substring.
 */
package com.cybetor.telefiket.logic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.cybetor.telefiket.AppHost;
import com.cybetor.telefiket.R;
import com.cybetor.telefiket.activities.ChatActivity;
import com.cybetor.telefiket.model.Profile;
import com.facebook.AppEventsLogger;
import com.facebook.LoggingBehavior;
import com.facebook.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.ExecutorService;

/** Tracking: Facebook app events, Google Analytics screen views and Adform, as a screen runs. */
public class TrackingTest extends AppHost {

	@Test
	public void aChatScreenIsTrackedWithItsSentMessages() throws Exception {
		Settings.setIsDebugEnabled(true);
		// Debug mode plus the APP_EVENTS behavior make the Facebook SDK write its app events to
		// the log that logged searches.
		Settings.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		signIn("erik@example.com");
		Profile erik = SessionState.getInstance().getUser();
		signIn("anna@example.com");

		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("counterpart", erik)).setup();
		// setup has already taken the chat through create, start and resume, and settle plus
		// facebookDone let the trackers finish.
		settle();
		facebookDone();
		assertTrue(logged("Tracker", "screenName=ChatActivity"));
		assertTrue(logged("AdformTrackingSdk", "adf.post(323732,"));
		// The app's start has activated the app with Facebook already (through Adform).
		assertTrue(logged("FacebookSDK.com.facebook.AppEventsLogger", "Resume for active app"));

		((EditText) chat.get().findViewById(R.id.text_entry)).setText("Hello");
		chat.get().onSendTextMessage(null);
		settle();
		assertTrue(logged("FacebookSDK.AppEvents", "\"_eventName\":\"tff_sent_message\",\"_logTime\""));
		// The SDK's JSON escapes the slash, so the content type appears as text\/plain.
		assertTrue(logged("FacebookSDK.AppEvents", "\"fb_content_type\":\"text\\/plain\""));

		File adformQueue = new File(app.getFilesDir(), "AdformTrackingSdk.info");
		assertFalse(adformQueue.exists());
		chat.pause();
		// The tracking SDK's queue file appears only once the screen pauses, not while it runs.
		assertTrue(adformQueue.exists());
		// Clearing the log makes the check below see only what happens after the resume.
		ShadowLog.clear();
		chat.resume();
		facebookDone();
		// Paused, the app was no longer active for Facebook.
		assertFalse(logged("FacebookSDK.com.facebook.AppEventsLogger", "Resume for active app"));
	}

	/** Waits for Facebook's background thread, where activation and deactivation run. */
	private static void facebookDone() throws Exception {
		// get() blocks until the empty task has run, and on that one background thread it runs
		// after the work queued before it.
		ReflectionHelpers.<ExecutorService>getStaticField(AppEventsLogger.class, "backgroundExecutor").submit(() -> {}).get();
	}

	/**
	 * A message only has to contain the text, so the needle can be a fragment of a longer log
	 * line.
	 */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				return true;
		return false;
	}
}
