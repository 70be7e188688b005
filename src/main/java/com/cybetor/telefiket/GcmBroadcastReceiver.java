/*
 * Handles push messages by reading string extras for a message, an unread count, a sender id and
 * two refresh flags, then shows a notification, updates session state and refreshes the signed-in
 * user as those extras ask. The notification is posted at once and posted again with the sender's
 * profile picture once that arrives. A static field guards that second post, so a picture for an
 * older sender never overwrites a newer message. Each background request holds its own partial
 * wake lock, and both callback branches release it.
 */
package com.cybetor.telefiket;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.cybetor.telefiket.activities.RootActivity;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.BitmapManager;
import com.cybetor.telefiket.logic.Overlay;
import com.cybetor.telefiket.logic.ProfilePictureRequest;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Profile;

import java.util.EnumSet;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	private final static String TAG = "GcmBroadcastReceiver";
	/**
	 * A single fixed id, so each new message replaces the previous notification instead of adding
	 * another.
	 */
	private final static int NOTIFICATION_ID = 1;

	/**
	 * Sender of the latest notification; picture callbacks compare against it to drop results for
	 * older messages.
	 */
	private static String sMostRecentUserId;

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		String badgeNumber = intent.getStringExtra("badge-number");
		String senderUserId = intent.getStringExtra("sender-user-id");
		String refreshConversations = intent
				.getStringExtra("refresh-conversations");
		String refreshUser = intent.getStringExtra("refresh-user");

		Log.d(TAG, String.format("Received GCM broadcast: %s (%s %s %s)",
				message, badgeNumber, refreshUser, refreshConversations));

		// A notification is shown only when getCurrentActivity returns null and all three extras
		// are present; a badge that is not a decimal integer makes parseInt throw
		// NumberFormatException.
		if (message != null && badgeNumber != null && senderUserId != null
				&& Talk4funApplication.getCurrentActivity() == null) {
			showNotification(context, message, Integer.parseInt(badgeNumber),
					senderUserId);
		}

		if (badgeNumber != null) {
			SessionState.getInstance().notifyUnreadMessageCountChanged(
					Integer.parseInt(badgeNumber));
		}

		// Boolean.parseBoolean yields false for null or for anything other than "true" in any
		// case, so absent flags are skipped.
		if (Boolean.parseBoolean(refreshConversations) && senderUserId != null) {
			SessionState.getInstance().notifyNewMessage(senderUserId);
		}

		if (Boolean.parseBoolean(refreshUser)) {
			refreshUser(context);
		}

		// Releases any wake lock that startWakefulService attached to this intent; the
		// asynchronous work started above holds its own locks.
		completeWakefulIntent(intent);
		setResultCode(Activity.RESULT_OK);
	}

	private void showNotification(Context context, String message,
			int badgeNumber, String senderUserId) {
		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// Held until the picture request finishes, so the device stays awake during the download.
		final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, TAG);

		wakeLock.acquire();

		sMostRecentUserId = senderUserId;

		// Launch RootActivity with the chat list.
		Intent goToChatsIntent = new Intent(context, RootActivity.class);
		goToChatsIntent.putExtra("GoToChats", true);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(RootActivity.class);
		stackBuilder.addNextIntent(goToChatsIntent);

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and the
		// built back stack places RootActivity's declared parents beneath it.
		builder.setContentIntent(stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setSmallIcon(R.drawable.ic_notify);
		builder.setContentTitle(context.getResources().getString(
				R.string.push_notification_title));
		builder.setContentText(message);
		builder.setTicker(message);
		builder.setDefaults(Notification.DEFAULT_LIGHTS
				| Notification.DEFAULT_SOUND);
		builder.setAutoCancel(true);
		// The count is set only when it is above 1; a badge of 0 or 1 leaves the number unset.
		if (badgeNumber > 1) {
			builder.setNumber(badgeNumber);
		}

		final NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, builder.build());

		// Only Android 3.0+ supports requesting the large icon size.
		int defaultSize = 64;
		// On API 11 and up the large icon uses the smaller of the system's width and height
		// dimensions in pixels; older versions fall back to 64.
		final int size = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? (int) Math
				.min(
						context.getResources().getDimension(
								android.R.dimen.notification_large_icon_width),
						context.getResources().getDimension(
								android.R.dimen.notification_large_icon_height))
				: defaultSize;

		requestProfilePicture(context, senderUserId, size,
				new ServiceCallback<Bitmap>() {
					@Override
					public void onSuccess(Bitmap result) {
						// The notification is posted again only if no message from another sender
						// arrived meanwhile; this post keeps the lights but drops the sound
						// default, so the update is silent.
						if (senderUserId.equals(sMostRecentUserId)) {
							builder.setLargeIcon(result);
							builder.setDefaults(Notification.DEFAULT_LIGHTS);
							manager.notify(NOTIFICATION_ID, builder.build());
						}

						wakeLock.release();
					}

					@Override
					public void onError(ServerException ex) {
						Log.e(TAG, "Failed to download picture", ex);
						wakeLock.release();
					}
				});
	}

	private void requestProfilePicture(final Context context,
			String userId, final int size,
			final ServiceCallback<Bitmap> callback) {
		UserService service = new UserService();
		service.getUser(context, userId,
				new ServiceCallback<Profile>() {
					@Override
					public void onSuccess(Profile result) {
						// A profile without a picture succeeds with a null bitmap, so the
						// notification is posted again with no large icon and the wake lock is
						// still released.
						if (result.getProfilePicture() == null) {
							callback.onSuccess(null);
						} else {
							// The caller's callback goes into the request with no overlays, so
							// BitmapManager reports the bitmap or the error straight to
							// showNotification's callback.
							BitmapManager.makeRequest(new ProfilePictureRequest(
									result, size, EnumSet.noneOf(Overlay.class),
									callback));
						}
					}

					@Override
					public void onError(ServerException ex) {
						callback.onError(ex);
					}
				});
	}

	private void refreshUser(final Context context) {
		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, TAG);
		// Keeps the device awake until getSelf returns and either the fresh profile is stored in
		// SessionState or the error is logged.
		wakeLock.acquire();

		UserService service = new UserService();
		service.getSelf(context, new ServiceCallback<Profile>() {
			@Override
			public void onSuccess(Profile result) {
				SessionState.getInstance().setUser(context, result);

				wakeLock.release();
			}

			@Override
			public void onError(ServerException ex) {
				Log.e(TAG, "Failed to refresh user", ex);
				wakeLock.release();
			}
		});
	}
}
