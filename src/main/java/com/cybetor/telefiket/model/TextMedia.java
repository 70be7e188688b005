package com.cybetor.telefiket.model;

import com.google.gson.annotations.SerializedName;

/**
 * The content of a text message, sent and received as "text/plain" media.
 */
public class TextMedia extends Media {

	@SerializedName("Text")
	private String mText;

	public TextMedia(String text) {
		setContentType("text/plain");
		mText = text;
	}

	public String getText() {
		return mText;
	}
}
