/*
 * Device registration built from a registration id. The Href has no setter, so it stays null until
 * Gson fills it.
 */
package com.cybetor.telefiket.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Device implements Serializable {
	
	@SerializedName("Href")
	private String mHref = null;
	
	@SerializedName("RegistrationId")
	private String mRegistrationId;
	
	public Device(String registrationId) {
		mRegistrationId = registrationId;
	}

	public String getHref() {
		return mHref;
	}	

}
