/*
 * Sends and reads chat messages over the REST API. Each public instance method hands
 * CommunicationService.Start the callback, the expected result type, this class, the name of a
 * static ...Synchronously method and its arguments; that static method does the blocking work
 * through RestClient. Media messages take two requests: the bytes or stream go to /media, and the
 * returned Media goes into a new Message posted to /messages with the recipient's user id. Text
 * and video-call messages embed their media object directly, and updates PATCH a partial Message
 * to the message's href. Local read failures are rethrown as ServerException.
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
import com.cybetor.telefiket.model.Conversation;
import com.cybetor.telefiket.model.Media;
import com.cybetor.telefiket.model.MediaSource;
import com.cybetor.telefiket.model.Message;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.model.TextMedia;
import com.cybetor.telefiket.model.VideoCallMedia;
import com.cybetor.telefiket.model.VideoCallState;
import com.cybetor.telefiket.uicomponents.BitmapTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.apache.commons.io.IOUtils;

@SuppressWarnings("WeakerAccess")
public class ConversationService {
	private static final String TAG = "ConversationService";

	// API methods
	public void getConversations(Context context, ServiceCallback<Conversation[]> callback) {
		// The synchronous method is referred to only by this name string, so renaming it or
		// changing its parameters must be matched here.
		CommunicationService.Start(context, callback, Conversation[].class, ConversationService.class,
				"getConversationsSynchronously");
	}

	@SuppressWarnings("unused")
	public static Conversation[] getConversationsSynchronously() throws ServerException {
		// Read conversations
		return RestClient.get("/conversations", Conversation[].class);
	}

	public void getConversation(Context context, Profile counterpart, ServiceCallback<Message[]> callback) {
		CommunicationService.Start(context, callback, Message[].class, ConversationService.class,
				"getConversationSynchronously", counterpart);
	}

	/**
	 * The path is built from the counterpart's user id, e.g. an id of 42 gives /users/42/messages.
	 */
	@SuppressWarnings("unused")
	public static Message[] getConversationSynchronously(Profile counterpart) throws ServerException {
		// Format address
		String address = String.format("/users/%s/messages", counterpart.getUserId());

		// Read the conversation
		return RestClient.get(address, Message[].class);
	}

	public void markMessageRead(Context context, Message message, ServiceCallback<Void> callback) {
		CommunicationService.Start(context, callback, Void.class, ConversationService.class,
				"markMessageReadSynchronously", message);
	}

	@SuppressWarnings("unused")
	public static void markMessageReadSynchronously(Message message) throws ServerException {
		// Create partial message
		Message partialMessage = new Message();
		// Only the read flag is set on this otherwise empty Message, which is sent as a PATCH to
		// the original message's href.
		partialMessage.setRead(true);

		// Update the message
		RestClient.patch(message.getHref(), partialMessage, Void.class);
	}

	public void sendImage(Context context, Profile recipient, Uri imageFile, MediaSource source, ServiceCallback<Message> callback) {
		CommunicationService.Start(context, callback, Message.class, ConversationService.class,
				"sendImageSynchronously", recipient, imageFile, source);
	}

	/**
	 * The image is loaded and scaled to JPEG bytes in memory before any request; an IOException
	 * there is logged and wrapped, so nothing is uploaded.
	 */
	@SuppressWarnings("unused")
	public static Message sendImageSynchronously(Profile recipient, Uri imageFile, MediaSource source) throws ServerException {
		// Load image, and scale it down if needed.
		byte[] buf;
        try {
			buf = BitmapTools.loadAsScaledDownJpeg(Talk4funApplication.getContext(), imageFile);
        }
		catch (IOException ex) {
			// Failed to read / scale image
			Log.e(TAG, "Failed to load/scale image.", ex);
			throw new ServerException(ex);
		}

        // Determine media content type
        String mediaContentType;
        // Only Camera and Album add a source parameter for images; every other source,
        // TalkingEmoji included, uploads as plain image/jpeg.
        switch (source) {
            case Camera:
                mediaContentType = "image/jpeg; source=camera";
                break;
            case Album:
                mediaContentType = "image/jpeg; source=album";
                break;
            default:
			mediaContentType = "image/jpeg";
                break;
        }
		// Upload the image
		Media media = RestClient.postBinary("/media", buf, mediaContentType, Media.class);

		// Create message
		Message message = new Message();
		message.setRecipientUserId(recipient.getUserId());
		message.setMedia(media);

		// Send message
		return RestClient.post("/messages", message, Message.class);
	}

	public void sendVideo(Context context, Profile recipient, Uri videoFile, MediaSource source, boolean transcode, ServiceCallback<Message> callback) {
		CommunicationService.Start(context, callback, Message.class, ConversationService.class,
				"sendVideoSynchronously", recipient, videoFile, source, transcode);
	}

	/**
	 * Unlike the image and audio paths, the video is streamed to the upload rather than read into
	 * a byte array, and the stream variable is declared outside the try so the finally block can
	 * close it.
	 */
	public static Message sendVideoSynchronously(Profile recipient, Uri videoFile, MediaSource source, Boolean transcode) throws ServerException {
		// Open file
		InputStream stream = null;
		Message message;
		Context context = Talk4funApplication.getContext();
		try {
			long startTime = System.currentTimeMillis();

			// Load video file
			if (transcode) {
				// With transcode true the upload reads FFmpeg's output stream; with false it reads
				// the content URI unchanged.
				FFmpeg transcoder = new FFmpeg(context);
				stream = transcoder.transcodeVideo(videoFile);
			}
			else {
				stream = context.getContentResolver().openInputStream(videoFile);
			}

			// Determine media content type
			String mediaContentType;
			// Video adds TalkingEmoji to the source-tagged types; any other source uploads as
			// plain video/mp4.
			switch (source) {
				case Camera:
					mediaContentType = "video/mp4; source=camera";
					break;
				case Album:
					mediaContentType = "video/mp4; source=album";
					break;
				case TalkingEmoji:
					mediaContentType = "video/mp4; source=talking-emoji";
					break;
				default:
					mediaContentType = "video/mp4";
					break;
			}

			// Upload file
			long blobStartTime = System.currentTimeMillis();
			Media media = RestClient.postBinary("/media", stream, mediaContentType, Media.class);

			// Create message
			long messageStartTime = System.currentTimeMillis();
			Message msg = new Message();
			msg.setRecipientUserId(recipient.getUserId());
			msg.setMedia(media);

			// Send message
			message = RestClient.post("/messages", msg, Message.class);

			// Report time
			long endTime = System.currentTimeMillis();
			// Splits the total into three phases from the four timestamps. For example, with the
			// blob start 4000 ms after start, the message start 9000 ms after and the end 9500 ms
			// after, the log reads 9.50 seconds total, 4.00 resolving/transcoding, 5.00 sending
			// blob and 0.50 sending message.
			Log.i(TAG, String.format("Sent video in %.2f seconds. (%.2f seconds resolving/transcoding, %.2f seconds sending blob, %.2f seconds sending message.)",
					(endTime - startTime) / 1000f,
					(blobStartTime - startTime) / 1000f,
					(messageStartTime - blobStartTime) / 1000f,
					(endTime - messageStartTime) / 1000f));
		}
		catch (IOException ex) {
			// Failed to read file
			Log.e(TAG, "Failed to send video.", ex);
			throw new ServerException(ex);
		}
		finally {
			// Close the stream
			if (stream != null) {
				// Runs on success and failure alike; a close failure is only logged, so it never
				// replaces the returned message or an exception already being thrown.
				try {
					stream.close();
				}
				catch (IOException ex) {
					Log.e(TAG, "Failed to close stream.", ex);
				}
			}
		}

		return message;
	}

	public void sendText(Context context, Profile recipient, String text, ServiceCallback<Message> callback) {
		CommunicationService.Start(context, callback, Message.class, ConversationService.class,
				"sendTextSynchronously", recipient, text);
	}

	@SuppressWarnings({"unused", "SameParameterValue"})
	public static Message sendTextSynchronously(Profile recipient, String text) throws ServerException {
		// Create message
		Message message = new Message();
		message.setRecipientUserId(recipient.getUserId());
		// The text travels inside a TextMedia, so no /media upload happens for text.
		message.setMedia(new TextMedia(text));

		// Send message
		return RestClient.post("/messages", message, Message.class);
	}

	public void sendAudio(Context context, Profile recipient, Uri audioFile, String mimeType, ServiceCallback<Message> callback) {
		CommunicationService.Start(context, callback, Message.class, ConversationService.class,
				"sendAudioSynchronously", recipient, audioFile, mimeType);
	}

	/**
	 * The caller's mimeType is used unchanged as the upload content type, with no source tagging
	 * as for images and video.
	 */
	@SuppressWarnings("unused")
	public static Message sendAudioSynchronously(Profile recipient, Uri audioFile, String mimeType) throws ServerException {
		// Read the audio file
		byte[] buf;
		try {
			// Read the file
			ContentResolver contentResolver = Talk4funApplication.getContext().getContentResolver();
			// The whole file is read into memory before upload.
			InputStream stream = contentResolver.openInputStream(audioFile);
			ByteArrayOutputStream memoryStream = new ByteArrayOutputStream();
			// The inner finally closes the input stream even when copying fails, before the outer
			// catch wraps the IOException.
			try {
				IOUtils.copy(stream, memoryStream);
			} finally {
				stream.close();
			}
			buf = memoryStream.toByteArray();
		}
		catch (IOException ex) {
			throw new ServerException(ex);
		}

		// Upload the audio file
		Media media = RestClient.postBinary("/media", buf, mimeType, Media.class);

		// Create message
		Message message = new Message();
		message.setRecipientUserId(recipient.getUserId());
		message.setMedia(media);

		// Send message
		return RestClient.post("/messages", message, Message.class);
	}

	public void removeConversations(Context context, Collection<Conversation> conversations, ServiceCallback<Void> callback) {
		CommunicationService.Start(context, callback, Void.class, ConversationService.class,
				"removeConversationsSynchronously", conversations);
	}

	@SuppressWarnings("unused")
	public static void removeConversationsSynchronously(Collection<Conversation> conversations) throws ServerException {
		// Delete conversations
		for (Conversation conversation : conversations) {
			// One DELETE per conversation, on the counterpart's messages href, in iteration order;
			// an empty collection sends nothing, and a failure ends the loop, leaving later
			// conversations undeleted.
			RestClient.delete(conversation.getCounterpart().getMessagesHref());
		}
	}

	public void sendVideoCallRequest(Context context, Profile recipient, ServiceCallback<Message> callback) {
		CommunicationService.Start(context, callback, Message.class, ConversationService.class,
				"sendVideoCallRequestSynchronously", recipient);
	}

	@SuppressWarnings("unused")
	public static Message sendVideoCallRequestSynchronously(Profile recipient) throws ServerException {
		// Create message
		Message message = new Message();
		message.setRecipientUserId(recipient.getUserId());
		// A fresh VideoCallMedia, with no state assigned here, marks the message as a call
		// request.
		message.setMedia(new VideoCallMedia());

		// Send message
		return RestClient.post("/messages", message, Message.class);
	}

	public void getMessage(Context context, String messageHref, ServiceCallback<Message> callback) {
		CommunicationService.Start(context, callback, Message.class, ConversationService.class,
				"getMessageSynchronously", messageHref);
	}

	@SuppressWarnings("unused")
	public static Message getMessageSynchronously(String messageHref) throws ServerException {
		// The href is used as the request path directly, with no formatting.
		return RestClient.get(messageHref, Message.class);
	}

	public void setVideoCallState(Context context, Message message, VideoCallState newState, ServiceCallback<Void> callback) {
		// Only the href is handed on, so the synchronous method needs no Message and builds its
		// own partial one.
		CommunicationService.Start(context, callback, Void.class, ConversationService.class,
				"setVideoCallStateSynchronously", message.getHref(), newState);
	}

	@SuppressWarnings("unused")
	public static void setVideoCallStateSynchronously(String messageHref, VideoCallState newState) throws ServerException {
		// Create partial message
		VideoCallMedia media = new VideoCallMedia();
		// The PATCH body is a Message carrying only a VideoCallMedia with the new state.
		media.setState(newState);
		Message message = new Message();
		message.setMedia(media);

		// Update the message
		RestClient.patch(messageHref, message, Void.class);
	}
}
