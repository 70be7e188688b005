/*
 * Media subtype for images that adds a content link and pixel Dimensions, both filled only by
 * Gson.
 */
package com.cybetor.telefiket.model;

import com.google.gson.annotations.SerializedName;

public class ImageMedia extends Media {

	@SerializedName("ContentHref")
	private String mContentHref;
	
	@SerializedName("Dimensions")
	private Dimensions mDimensions;

	public String getContentHref() {
		return mContentHref;
	}

	public Dimensions getDimensions() {
		return mDimensions;
	}
}
