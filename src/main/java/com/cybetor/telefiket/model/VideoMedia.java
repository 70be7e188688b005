/*
 * Media subtype for video that adds a content link and an ImageMedia preview, both filled only by
 * Gson.
 */
package com.cybetor.telefiket.model;

import com.google.gson.annotations.SerializedName;

public class VideoMedia extends Media {

	@SerializedName("ContentHref")
	private String mContentHref;
	
	@SerializedName("Preview")
	private ImageMedia mPreview;

	public String getContentHref() {
		return mContentHref;
	}

	public ImageMedia getPreview() {
		return mPreview;
	}
}
