/*
 * Base JSON model for media items, holding a link, an id and a content type; the audio, image,
 * video and video-call media classes extend it. Only the content type has a setter, which
 * VideoCallMedia's constructor uses.
 */
package com.cybetor.telefiket.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Media implements Serializable {

	@SerializedName("Href")
	private String mHref;
	
	@SerializedName("MediaId")
	private String mMediaId;
	
	@SerializedName("ContentType")
	private String mContentType;
	
	public String getHref() {
		return mHref;
	}
	
	public String getMediaId() {
		return mMediaId;
	}
	
	public String getContentType() {
		return mContentType;
	}
	
	public void setContentType(String contentType) {
		mContentType = contentType;
	}
}
