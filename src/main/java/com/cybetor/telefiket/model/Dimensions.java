/*
 * Width and height read from JSON by Gson. With no setters, both stay zero unless they are
 * deserialized.
 */
package com.cybetor.telefiket.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Dimensions implements Serializable {

	@SerializedName("Width")
	private int mWidth;
	
	@SerializedName("Height")
	private int mHeight;
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}
}
