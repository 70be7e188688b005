/*
 * One chat message as exchanged in JSON: sender and recipient user ids, an attached Media item,
 * the send time and a read flag. Every field except Href has a setter, so the client can build an
 * outgoing message and mark received ones read, while Href comes only from Gson.
 */
package com.cybetor.telefiket.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Message implements Serializable {
	
	@SerializedName("Href")
	private String mHref;
	
	@SerializedName("MessageId")
	private String mMessageId;
	
	@SerializedName("SenderUserId")
	private String mSenderUserId;
	
	@SerializedName("RecipientUserId")
	private String mRecipientUserId;
	
	@SerializedName("Media")
	private Media mMedia;
	
	@SerializedName("TimeSent")
	private Date mTimeSent;
	
	/**
	 * Primitive, so it is false for a new message and whenever the JSON leaves IsRead out.
	 */
	@SerializedName("IsRead")
	private boolean mIsRead;

	public String getHref() {
		return mHref;
	}
	
	public String getMessageId() {
		return mMessageId;
	}
	
	public void setMessageId(String messageId) {
		mMessageId = messageId;
	}
	
	public String getSenderUserId() {
		return mSenderUserId;
	}
	public void setSenderUserId(String senderUserId) {
		mSenderUserId = senderUserId;
	}
	
	public String getRecipientUserId() {
		return mRecipientUserId;
	}
	
	public void setRecipientUserId(String recipientUserId) {
		mRecipientUserId = recipientUserId;
	}
	
	public Media getMedia() {
		return mMedia;
	}
	
	public void setMedia(Media media) {
		mMedia = media;
	}
	
	public Date getTimeSent() {
		return mTimeSent;
	}
	
	public void setTimeSent(Date timeSent) {
		mTimeSent = timeSent;
	}
	
	public boolean isRead() {
		return mIsRead;
	}
	
	public void setRead(boolean isRead) {
		mIsRead = isRead;
	}
}
