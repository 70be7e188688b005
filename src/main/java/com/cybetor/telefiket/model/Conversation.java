/*
 * Summarizes a conversation with one counterpart profile: how many messages are unread and when
 * the last one was sent, mapped by Gson from JSON. Only the unread count has a setter, so the
 * client can change it locally.
 */
package com.cybetor.telefiket.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Conversation implements Serializable {
	
	@SerializedName("Counterpart")
	private Profile mCounterpart;
	
	@SerializedName("UnreadMessages")
	private int mUnreadMessages;
	
	@SerializedName("TimeOfLastMessage")
	private Date mTimeOfLastMessage;

	public Profile getCounterpart() {
		return mCounterpart;
	}

	public int getUnreadMessages() {
		return mUnreadMessages;
	}
	
	public void setUnreadMessages(int unreadMessages) {
		mUnreadMessages = unreadMessages;
	}

	public Date getTimeOfLastMessage() {
		return mTimeOfLastMessage;
	}	
}
