/*
 * Holds search criteria for profiles and turns them into a URL query string in toString, writing a
 * term only for criteria that differ from the defaults. equals compares every field, so a caller
 * can tell whether the filter has changed. The gender and preference setters reject null and
 * Unknown, which keeps Both as the value meaning no restriction; no other setter checks its input.
 */
package com.cybetor.telefiket.model;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class MingleFilter implements Serializable {
	
	/**
	 * Pins the Java serialization id so that it does not change automatically when members change.
	 */
	private static final long serialVersionUID = 7574204160705632658L;
	
	private Gender mGender = Gender.Both;
	private Gender mPreference = Gender.Both;
	/**
	 * toString writes an age term only for a minimum above 18 or a maximum below 99, so these
	 * defaults mean no age limit.
	 */
	private int mMinAge = 18;
	private int mMaxAge = 99;
	private String mCountryCode;
	/**
	 * Zero or a negative value leaves the whole location term, including latitude and longitude,
	 * out of toString.
	 */
	private int mRadius;
	private double mLatitude;
	private double mLongitude;
	/**
	 * Takes part in equals but is never written by toString.
	 */
	private String mLocation;	
	private String mDisplayName;
	
	@Override
	public boolean equals(Object obj) {
		// The instanceof test also returns false when obj is null.
		if (!(obj instanceof MingleFilter)) {
			return false;
		}
		if (obj == this) {
            return true;
        }
		MingleFilter rhs = (MingleFilter)obj;
		// Coordinates are compared with exact ==, so two fixes of the same place that differ
		// slightly count as a changed filter.
		return
			rhs.mGender == mGender &&
			rhs.mPreference == mPreference &&
			rhs.mMinAge == mMinAge &&
			rhs.mMaxAge == mMaxAge &&
			equalStrings(rhs.mCountryCode, mCountryCode) &&
			rhs.mRadius == mRadius &&
			equalStrings(rhs.mLocation, mLocation) &&
			rhs.mLatitude == mLatitude &&
			rhs.mLongitude == mLongitude &&
			equalStrings(rhs.mDisplayName, mDisplayName);		
	}
	
	private static boolean equalStrings(String lhs, String rhs) {
		// Two nulls are equal; a null and a non-null string are not.
		return lhs == null ? rhs == null : lhs.equals(rhs);
	}

	@Override
	public String toString() {
		// Each term ends with '&' and the last one is trimmed. For example, gender Male, ages 25
		// to 99 and radius 50 at 59.3293, 18.0686 give
		// gender=male&age=25-&latitude=59.329&longitude=18.069&radius=50. A filter left at all its
		// defaults gives an empty string.
		StringBuilder sb = new StringBuilder();
		
		if (mGender == Gender.Female) {
			sb.append("gender=female&");
		} else if (mGender == Gender.Male) {
			sb.append("gender=male&");
		}
		
		if (mPreference == Gender.Female) {
			sb.append("preference=female&");
		} else if (mPreference == Gender.Male) {
			sb.append("preference=male&");
		}
		
		if (mMinAge > 18 && mMaxAge < 99) {
			sb.append(String.format(Locale.US, "age=%d-%d&", mMinAge, mMaxAge));
		} else if (mMinAge > 18) {
			sb.append(String.format(Locale.US, "age=%d-&", mMinAge));
		} else if (mMaxAge < 99) {
			sb.append(String.format(Locale.US, "age=-%d&", mMaxAge));
		}
		
		if (mCountryCode != null) {
			sb.append("countrycode=");
			// The country code is appended as given, without the URL encoding applied to the
			// display name.
			sb.append(mCountryCode);
			sb.append('&');
		}
		
		if (mRadius > 0) {
			// Locale.US keeps the decimal separator a dot on every device, and coordinates are
			// rounded to three decimals.
			sb.append(String.format(Locale.US, "latitude=%.3f&longitude=%.3f&radius=%d&", mLatitude, mLongitude, mRadius));
		}
		
		if (mDisplayName != null) {
			try {
				// URL-encoding keeps spaces or '&' in the name from breaking the query, and
				// URLEncoder writes a space as '+'. Every Java platform must support UTF-8, so the
				// rethrow is not expected to run.
				sb.append(String.format("displayname=%s&", URLEncoder.encode(mDisplayName, "utf-8")));
			} catch (UnsupportedEncodingException ex) {
				throw new RuntimeException(ex);
			}
		}
		
		// Drop the trailing '&'
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}		
		return sb.toString();
	}
	
	public Gender getGender() {
		return mGender;
	}
	
	public void setGender(Gender gender) {
		// Unknown, like Both, would write no term, so only Male, Female or Both are accepted.
		if (gender == null || gender == Gender.Unknown) {
			throw new IllegalArgumentException("Illegal gender value. (Use Both instead of null.)");
		}
		mGender = gender;
	}
	
	public Gender getPreference() {
		return mPreference;
	}
	
	public void setPreference(Gender preference) {
		if (preference == null || preference == Gender.Unknown) {
			throw new IllegalArgumentException("Illegal preference value. (Use Both instead of null.)");
		}
		mPreference = preference;
	}
	
	public int getMinAge() {
		return mMinAge;
	}
	
	/**
	 * Not checked against the maximum; toString writes whatever pair is set.
	 */
	public void setMinAge(int minAge) {
		mMinAge = minAge;
	}
	
	public int getMaxAge() {
		return mMaxAge;
	}
	
	public void setMaxAge(int maxAge) {
		mMaxAge = maxAge;
	}
	
	public String getCountryCode() {
		return mCountryCode;
	}
	
	public void setCountryCode(String countryCode) {
		mCountryCode = countryCode;
	}
	
	public int getRadius() {
		return mRadius;
	}
	
	public void setRadius(int radius) {
		mRadius = radius;
	}
	
	public String getLocation() {
		return mLocation;
	}
	
	public void setLocation(String location) {
		mLocation = location;
	}
	
	public double getLatitude() {
		return mLatitude;
	}
	
	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}
	
	public double getLongitude() {
		return mLongitude;
	}
	
	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}
}
