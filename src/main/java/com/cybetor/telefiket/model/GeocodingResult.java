/*
 * Result of a geocoding lookup: coordinates, formatted address and country code. All four are set
 * only in the constructor and read through getters. Unlike the JSON model classes, it carries no
 * Gson annotations.
 */
package com.cybetor.telefiket.model;

public class GeocodingResult {
	
	private double mLatitude;
	private double mLongitude;
	private String mFormattedAddress;
	private String mCountryCode;
	
	public GeocodingResult(double latitude, double longitude, String formattedAddress, String countryCode) {
		mLatitude = latitude;
		mLongitude = longitude;
		mFormattedAddress = formattedAddress;
		mCountryCode = countryCode;
	}

	public double getLatitude() {
		return mLatitude;
	}
	
	public double getLongitude() {
		return mLongitude;
	}
	
	public String getFormattedAddress() {
		return mFormattedAddress;
	}
	
	public String getCountryCode() {
		return mCountryCode;
	}
}
