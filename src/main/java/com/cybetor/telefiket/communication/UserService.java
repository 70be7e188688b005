/*
 * Wraps the app's user and profile server calls as pairs of methods. Each instance method passes a
 * callback, the expected result class, this class, the name of a static method and that method's
 * arguments to CommunicationService.Start. The matching static "...Synchronously" method makes the
 * blocking RestClient request and either returns the parsed result or throws ServerException.
 * Start receives the method by name, so a static method's name and parameter list must stay in
 * step with the string and arguments its caller passes. Upload methods make two requests in order:
 * the binary goes to "/media" first, and the Media it returns is then attached to the profile.
 */
package com.cybetor.telefiket.communication;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.cybetor.telefiket.CommunicationService;
import com.cybetor.telefiket.Talk4funApplication;
import com.cybetor.telefiket.communication.framework.RestClient;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.FFmpeg;
import com.cybetor.telefiket.model.AbuseReport;
import com.cybetor.telefiket.model.Device;
import com.cybetor.telefiket.model.Media;
import com.cybetor.telefiket.model.MediaSource;
import com.cybetor.telefiket.model.MingleFilter;
import com.cybetor.telefiket.model.Parameters;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.model.Receipt;
import com.cybetor.telefiket.model.Transaction;
import com.cybetor.telefiket.uicomponents.BitmapTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UserService {

	private static final String TAG = "UserService";

	public void getSelf(Context callerContext, ServiceCallback<Profile> callback) {
		CommunicationService.Start(callerContext, callback, Profile.class, UserService.class, "getSelfSynchronously");
	}

	/**
	 * Blocking call that fetches the caller's own profile from "/users/self".
	 */
	public static Profile getSelfSynchronously() throws ServerException {
		return RestClient.get("/users/self", Profile.class);
	}

	public void createAccount(Context callerContext, Profile newAccount,
			ServiceCallback<Profile> callback) {
		CommunicationService.Start(callerContext, callback, Profile.class, UserService.class,
				"createAccountSynchronously", newAccount);
	}

	/**
	 * Posts the new profile to "/users" and returns the profile the server sends back.
	 */
	public static Profile createAccountSynchronously(Profile newAccount) throws ServerException {
		return RestClient.post("/users", newAccount, Profile.class);
	}

	public void deleteAccount(Context callerContext, ServiceCallback<Void> callback) {
		CommunicationService.Start(callerContext, callback, Void.class, UserService.class, "deleteAccountSynchronously");
	}

	/**
	 * Nothing is returned, which is why the async wrapper passes Void.class as the result type.
	 */
	public static void deleteAccountSynchronously() throws ServerException {
		RestClient.delete("/users/self");
	}

	public void resetPassword(Context callerContext, String email, ServiceCallback<Void> callback) {
		CommunicationService.Start(callerContext, callback, Void.class, UserService.class, "resetPasswordSynchronously", email);
	}

	public static void resetPasswordSynchronously(String email) throws ServerException {

		// Construct the URL.
		String url;
		try {
			url = String.format("/users/%s/reset_password", URLEncoder.encode(email, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this exception is not expected; it is
			// rethrown unchecked rather than added to the throws clause.
			throw new RuntimeException(e);
		}

		// Send the post request.
		RestClient.post(url, null, void.class);
	}

	public void getPresentations(Context callerContext, MingleFilter filter, ServiceCallback<Profile[]> callback) {
		CommunicationService.Start(callerContext, callback, Profile[].class, UserService.class, "getPresentationsSynchronously", filter);
	}

	/**
	 * The filter must not be null, since its toString output is appended to the query.
	 */
	public static Profile[] getPresentationsSynchronously(MingleFilter filter) throws ServerException {

		// Construct the URL.
		final int kCount = 400;
		// Asks for at most 400 profiles per request.
		String url = "/users?count=" + kCount;
		final String filterString = filter.toString();
		// With an empty filter string the URL stays "/users?count=400"; otherwise it becomes
		// "/users?count=400&" followed by the filter text, so the filter must produce valid query
		// syntax without a leading separator.
		if (filterString.length() > 0) {
			url += "&" + filterString;
		}

		// Fetch some profiles.
		return RestClient.get(url, Profile[].class);
	}

	public void registerDevice(Context callerContext, Device newDevice, ServiceCallback<Device> callback) {
		CommunicationService.Start(callerContext, callback, Device.class, UserService.class, "registerDeviceSynchronously", newDevice);
	}

	public static Device registerDeviceSynchronously(Device newDevice) throws ServerException {
		// Returns the server's copy of the device.
		return RestClient.post("/users/self/devices", newDevice, Device.class);
	}

	public void unregisterDevice(Context callerContext, Device device, ServiceCallback<Void> callback) {
		CommunicationService.Start(callerContext, callback, Void.class, UserService.class, "unregisterDeviceSynchronously", device);
	}

	public static void unregisterDeviceSynchronously(Device device) throws ServerException {
		// No path is built here; the Device passed in must already carry its href.
		RestClient.delete(device.getHref());
	}

	public void getUser(Context callerContext, String userId, ServiceCallback<Profile> callback) {
		CommunicationService.Start(callerContext, callback, Profile.class, UserService.class, "getUserSynchronously", userId);
	}

	public static Profile getUserSynchronously(String userId) throws ServerException {
		// The userId is appended directly after "/users/".
		return RestClient.get("/users/" + userId, Profile.class);
	}

	public void blockUser(Context callerContext, Profile user, ServiceCallback<Void> callback) {
		CommunicationService.Start(callerContext, callback, Void.class, UserService.class, "blockUserSynchronously", user);
	}

	public static void blockUserSynchronously(Profile user) throws ServerException {
		// Blocking is done by posting the whole profile to the caller's blocked list, and any
		// response body is ignored.
		RestClient.post("/users/self/blocked", user, Void.class);
	}

	public void reportAbuse(Context callerContext, AbuseReport abuseReport, ServiceCallback<AbuseReport> callback) {
		CommunicationService.Start(callerContext, callback, AbuseReport.class, UserService.class, "reportAbuseSynchronously", abuseReport);
	}

	public static AbuseReport reportAbuseSynchronously(AbuseReport abuseReport) throws ServerException {
		return RestClient.post("/abuse", abuseReport, AbuseReport.class);
	}

	public void updateSelf(Context callerContext, Profile updates, ServiceCallback<Profile> callback) {
		CommunicationService.Start(callerContext, callback, Profile.class, UserService.class, "updateSelfSynchronously", updates);
	}

	public static Profile updateSelfSynchronously(Profile updates) throws ServerException {
		// Sends the updates with PUT and returns the resulting profile.
		return RestClient.put("/users/self", updates, Profile.class);
	}

	public void removeMedia(Context callerContext, Media mediaToRemove, ServiceCallback<Void> callback) {
		CommunicationService.Start(callerContext, callback, Void.class, UserService.class, "removeMediaSynchronously", mediaToRemove);
	}

	public static void removeMediaSynchronously(Media mediaToRemove) throws ServerException {
		// Deletes by the media's own href, so the Media must already have one set.
		RestClient.delete(mediaToRemove.getHref());
	}

	public void setProfilePicture(Context callerContext, Media profilePicture, ServiceCallback<Profile> callback) {
		CommunicationService.Start(callerContext, callback, Profile.class, UserService.class, "setProfilePictureSynchronously", profilePicture);
	}

	public static Profile setProfilePictureSynchronously(Media profilePicture) throws ServerException {
		// Unlike addProfilePictureSynchronously, this uploads nothing; it points the profile
		// picture at a Media that already exists on the server.
		return RestClient.put("/users/self/profile_picture", profilePicture, Profile.class);
	}

	public void addProfilePicture(Context callerContext, Uri imageUri, MediaSource imageSource, ServiceCallback<Profile> callback) {
		CommunicationService.Start(callerContext, callback, Profile.class, UserService.class, "addProfilePictureSynchronously", imageUri, imageSource);
	}

	public static Profile addProfilePictureSynchronously(Uri imageUri, MediaSource imageSource) throws ServerException {

		// Load the bitmap, resized and compressed to send to the server.
		byte[] jpegBytes;
		try {
			// The image is loaded through the application context, not the caller's. Load or scale
			// failures are rethrown as ServerException with the cause kept, so callers handle a
			// single exception type.
			jpegBytes = BitmapTools.loadAsScaledDownJpeg(Talk4funApplication.getContext(), imageUri);
		} catch (IOException ex) {
			Log.e(TAG, "Failed to load/scale image.", ex);
			throw new ServerException(ex);
		}

		// Determine the right headers to use.
		String mimeType;
		// Camera and Album add a "source" parameter to the content type; any other MediaSource
		// value sends plain "image/jpeg".
		switch (imageSource) {
		case Camera:
			mimeType = "image/jpeg; source=camera";
			break;
		case Album:
			mimeType = "image/jpeg; source=album";
			break;
		default:
			mimeType = "image/jpeg";
			break;
		}

		// Send the request to upload the binary.
		Media media = RestClient.postBinary("/media", jpegBytes, mimeType, Media.class);

		// Send the request to add the picture to the profile.
		return RestClient.post("/users/self/media", media, Profile.class);
	}

	public void uploadAudioPresentation(Context callerContext, Uri audioFileUri, String contentType, ServiceCallback<Profile> callback) {
		CommunicationService.Start(callerContext, callback, Profile.class, UserService.class, "uploadAudioPresentationSynchronously", audioFileUri, contentType);
	}

	/**
	 * The whole file is read into memory before the upload. contentType is sent exactly as given,
	 * and the resulting Media replaces the presentation via PUT rather than being added to the
	 * media list.
	 */
	public static Profile uploadAudioPresentationSynchronously(Uri audioFileUri, String contentType) throws ServerException {

		// Read the audio bytes from the file.
		byte[] audioBytes;
		try {
			ContentResolver contentResolver = Talk4funApplication.getContext().getContentResolver();
			InputStream stream = contentResolver.openInputStream(audioFileUri);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Reads in 16 KB chunks (16384 bytes). read returns -1 at end of stream, which ends
			// the loop.
			byte[] bytes = new byte[16 * 1024];
			int bytesRead;
			try {
				while ((bytesRead = stream.read(bytes)) > 0) {
					buffer.write(bytes, 0, bytesRead);
				}
			} finally {
				// Closing in finally releases the stream even when a read fails; that IOException
				// still reaches the outer catch.
				stream.close();
			}
			audioBytes = buffer.toByteArray();
		} catch (IOException ex) {
			throw new ServerException(ex);
		}

		// Send the request to upload the binary.
		Media media = RestClient.postBinary("/media", audioBytes, contentType, Media.class);

		// Send the request to set the presentation.
		return RestClient.put("/users/self/presentation", media, Profile.class);
	}

	public void addProfileVideo(Context callerContext, Uri videoUri, MediaSource videoSource, ServiceCallback<Profile> callback) {
		CommunicationService.Start(callerContext, callback, Profile.class, UserService.class, "addProfileVideoSynchronously", videoUri, videoSource);
	}

	/**
	 * Transcodes the video, streams the result up and attaches it, then logs how long each phase
	 * took.
	 */
	public static Profile addProfileVideoSynchronously(Uri videoUri, MediaSource videoSource) throws ServerException {

		// Transcode the video.
		InputStream streamToPost = null;
		Profile profile;
		try {
			long transcodingStartTime = System.currentTimeMillis();
			Context context = Talk4funApplication.getContext();
			// The upload reads straight from this stream, so it must stay open until postBinary
			// returns; the finally below closes it on every path.
			streamToPost = new FFmpeg(context).transcodeVideo(videoUri);

			// Determine the right headers to use.
			String mimeType;
			switch (videoSource) {
			case Camera:
				mimeType = "video/mp4; source=camera";
				break;
			case Album:
				mimeType = "video/mp4; source=album";
				break;
			default:
				mimeType = "video/mp4";
				break;
			}

			// The timestamps split the log into phases. For example, readings of 0, 4000, 5500 and
			// 6000 ms log 6.00 seconds total, 4.00 seconds transcoding, 1.50 seconds sending and
			// 0.50 seconds adding.
			long addMediaStartTime = System.currentTimeMillis();
			
			// Send the request to upload the binary and add it to the profile.
			Media media = RestClient.postBinary("/media", streamToPost, mimeType, Media.class);
			long addMediaFinishTime = System.currentTimeMillis();
			profile = RestClient.post("/users/self/media", media, Profile.class);
			
			long finishTime = System.currentTimeMillis();
			Log.i(TAG, String.format("Added video in %.2f seconds. (%.2f seconds transcoding, %.2f seconds sending blob, %.2f seconds adding media.)",
					(finishTime - transcodingStartTime) / 1000.0f,
					(addMediaStartTime - transcodingStartTime) / 1000.0f,
					(addMediaFinishTime - addMediaStartTime) / 1000.0f,
					(finishTime - addMediaFinishTime) / 1000.0f));

		} catch (IOException ex) {
			Log.e(TAG, "Failed to add video.", ex);
			throw new ServerException(ex);
		} finally {
			// streamToPost stays null if transcodeVideo throws, so only an opened stream is
			// closed. A close failure is only logged, so it cannot replace the returned profile or
			// an earlier exception.
			if (streamToPost != null) {
				try {
					streamToPost.close();
				} catch (IOException ex) {
					Log.e(TAG, "Failed to close stream.", ex);
				}
			}
		}

		return profile;
	}

	public void registerReceipt(Context callerContext, String receiptJson,
			String signature, ServiceCallback<Transaction> callback) {
		CommunicationService.Start(callerContext, callback, Transaction.class, UserService.class,
				"registerReceiptSynchronously", receiptJson, signature);
	}

	public static Transaction registerReceiptSynchronously(String receiptJson,
			String signature) throws ServerException {
		// The receipt JSON and its signature are wrapped together in a Receipt and posted; the
		// returned Transaction is passed back unchanged.
		return RestClient.post("/google_receipts", new Receipt(receiptJson, signature), Transaction.class);
	}

	public void getParameters(Context callerContext, ServiceCallback<Parameters> callback) {
		CommunicationService.Start(callerContext, callback, Parameters.class, UserService.class, "getParametersSynchronously");
	}

	public static Parameters getParametersSynchronously() throws ServerException {
		return RestClient.get("/parameters", Parameters.class);
	}
}
