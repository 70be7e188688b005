/*
 * Media subtype that adds a ContentHref link, which has no setter and is filled only by Gson.
 */
package com.cybetor.telefiket.model;

import com.google.gson.annotations.SerializedName;

public class AudioMedia extends Media {

	@SerializedName("ContentHref")
	private String mContentHref;
	
	public String getContentHref() {
		return mContentHref;
	}
}
