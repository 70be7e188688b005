/*
 * Media subtype for a video call that adds the call state, OpenTok session data and a maximum
 * duration in seconds.
 */
package com.cybetor.telefiket.model;

import com.google.gson.annotations.SerializedName;

public class VideoCallMedia extends Media {
	
	public VideoCallMedia() {
		// Gson also uses this no-argument constructor, after which a ContentType in the JSON
		// replaces this value.
		setContentType("application/video-call");
	}
	
	@SerializedName("State")
	private VideoCallState mState;
	
	@SerializedName("OpenTok")
	private OpenTokInfo mOpenTokInfo;
	
	@SerializedName("MaxDurationSeconds")
	private int mMaxDurationSeconds;

	public VideoCallState getState() {
		return mState;
	}
	
	public void setState(VideoCallState state) {
		mState = state;
	}
	
	public int getMaxDurationSeconds() {
		return mMaxDurationSeconds;
	}
	
	public OpenTokInfo getOpenTokInfo() {
		return mOpenTokInfo;
	}
}
