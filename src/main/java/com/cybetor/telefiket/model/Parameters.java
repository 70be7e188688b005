/*
 * Video call cost and maximum call minutes, mapped to the JSON keys VideoCallCost and
 * VideoCallMaxMinutes. They are set only through the constructor or by Gson.
 */
package com.cybetor.telefiket.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Parameters implements Serializable {

	@SerializedName("VideoCallCost")
	private int mVideoCallCost;
	
	@SerializedName("VideoCallMaxMinutes")
	private int mVideoCallMaxMinutes;
	
	public Parameters(int videoCallCost, int videoCallMaxMinutes) {
		mVideoCallCost = videoCallCost;
		mVideoCallMaxMinutes = videoCallMaxMinutes;
	}

	public int getVideoCallCost() {
		return mVideoCallCost;
	}
	
	public int getVideoCallMaxMinutes() {
		return mVideoCallMaxMinutes;
	}
}
