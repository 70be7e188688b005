/*
 * User profile sent to and read from the server through Gson, with links, identity, gender and
 * preference, media, location, credits and an optional text presentation. The gender and
 * preference getters turn a missing value into Unknown. getDescription builds a one-line caption
 * from name, age and city using string resources. isComplete and getMissingInfoMessage apply the
 * same four checks, on profile picture, display name, gender and city, so the message lists
 * exactly the items that make isComplete false.
 */
package com.cybetor.telefiket.model;

import android.content.res.Resources;

import com.google.gson.annotations.SerializedName;
import com.cybetor.telefiket.R;

import java.io.Serializable;
import java.util.Calendar;

public class Profile implements Serializable {
	
	@SerializedName("Href")
	private String mHref;
	
	@SerializedName("MessagesHref")
	private String mMessagesHref;
	
	@SerializedName("UserId")
	private String mUserId;
	
	@SerializedName("DisplayName")
	private String mDisplayName;
	
	@SerializedName("Gender")
	private Gender mGender;
	
	@SerializedName("Preference")
	private Gender mPreference;
	
	@SerializedName("CountryCode")
	private String mCountryCode;

	@SerializedName("Presentation")
	private AudioMedia mPresentation;
	
	@SerializedName("ProfilePicture")
	private ImageMedia mProfilePicture;
	
	@SerializedName("AdditionalMedia")
	private Media[] mAdditionalMedia;
	
	/**
	 * Boxed so that an absent year stays null, which getDescription uses to leave the age out.
	 */
	@SerializedName("YearOfBirth")
	private Integer mYearOfBirth;
	
	@SerializedName("City")
	private String mCity;
	
	@SerializedName("Email")
	private String mEmail;
	
	/**
	 * Gson serializes it under Password like the other fields whenever it is non-null, and by
	 * default it leaves out fields that are null.
	 */
	@SerializedName("Password")
	private String mPassword;
	
	@SerializedName("Online")
	private boolean mOnline;
	
	@SerializedName("NumCredits")
	private int mNumCredits;
	
	@SerializedName("TextPresentation")
	private String mTextPresentation;
	
	@SerializedName("PublicProfile")
	private boolean mPublicProfile;	
	
	/**
	 * Primitive, so a missing Latitude or Longitude reads as 0.0.
	 */
	@SerializedName("Latitude")
	private double mLatitude;
	
	@SerializedName("Longitude")
	private double mLongitude;
	
	public String getHref() {
		return mHref;
	}
	
	public String getMessagesHref() {
		return mMessagesHref;
	}
	
	public String getUserId() {
		return mUserId;
	}
	
	public void setUserId(String userId) {
		mUserId = userId;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public void setEmail(String email) {
		mEmail = email;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public void setPassword(String password) {
		mPassword = password;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	
	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}
	
	public Gender getGender() {
		// A missing value becomes Unknown so callers can compare or switch on the result without a
		// null check.
		return mGender != null ? mGender : Gender.Unknown;
	}
	
	public void setGender(Gender gender) {
		mGender = gender;
	}
	
	public Gender getPreference() {
		return mPreference != null ? mPreference : Gender.Unknown;
	}
	
	public void setPreference(Gender preference) {
		mPreference = preference;
	}
	
	public boolean isOnline() {
		return mOnline;
	}
	
	public String getCountryCode() {
		return mCountryCode;
	}
	
	public void setCountryCode(String countryCode) {
		mCountryCode = countryCode;
	}
	
	public AudioMedia getPresentation() {
		return mPresentation;
	}
	
	public void setPresentation(AudioMedia presentation) {
		mPresentation = presentation;
	}
	
	public ImageMedia getProfilePicture() {
		return mProfilePicture;
	}
	
	public void setProfilePicture(ImageMedia profilePicture) {
		mProfilePicture = profilePicture;
	}
	
	public Media[] getAdditionalMedia() {
		// Returns the field's array itself, so changes the caller makes to its elements show in
		// this profile.
		return mAdditionalMedia;
	}
	
	public void setAdditionalMedia(Media[] additionalMedia) {
		mAdditionalMedia = additionalMedia;
	}
	
	public Integer getYearOfBirth() {
		return mYearOfBirth;
	}
	
	public void setYearOfBirth(Integer yearOfBirth) {
		mYearOfBirth = yearOfBirth;
	}
	
	public String getCity() {
		return mCity;
	}
	
	public void setCity(String city) {
		mCity = city;
	}
	
	public String getTextPresentation() {
		return mTextPresentation;
	}
	
	public void setTextPresentation(String textPresentation) {
		mTextPresentation = textPresentation;
	}
	
	public boolean isPublicProfile() {
		return mPublicProfile;
	}
	
	public void setPublicProfile(boolean publicProfile) {
		mPublicProfile = publicProfile;
	}
	
	public int getNumCredits() {
		return mNumCredits;
	}
	
	public void setNumCredits(int numCredits) {
		mNumCredits = numCredits;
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
	
	public String getDescription(Resources resources) {
		String description;
		// With no display name the description is empty, even when year and city are known.
		if (mDisplayName == null) {
			description = "";
		} else if (mYearOfBirth != null && mCity != null) {
			// Age is the current calendar year minus the birth year, ignoring the birthday, so
			// someone whose birthday is still ahead this year is shown one year older.
			int thisYear = Calendar.getInstance().get(Calendar.YEAR);
			int age = thisYear - mYearOfBirth;
			// The resource string gets name, age and city as format arguments in that order.
			description = resources.getString(R.string.presentation_description_name_age_city, mDisplayName, age, mCity);			
		} else if (mCity != null) {
			description = resources.getString(R.string.presentation_description_name_city, mDisplayName, mCity);
		} else {
			description = mDisplayName;
		}
		return description;
	}
	
	public boolean isComplete() {
		// Empty strings count as missing, as does Unknown gender; preference, year of birth and
		// presentation are not required.
		return
			mProfilePicture != null &&
			mDisplayName != null && mDisplayName.length() > 0 &&
			mGender != null && mGender != Gender.Unknown &&
			mCity != null && mCity.length() > 0;
	}
	
	public String getMissingInfoMessage(Resources resources) {
		// Starts with the intro text and adds one "\n* " line per missing item, in the order
		// picture, name, gender, city. When nothing is missing, only the intro is returned.
		StringBuilder sb = new StringBuilder(resources.getString(R.string.incomplete_profile_message));
		if (mProfilePicture == null) {
			sb.append("\n* ");
			sb.append(resources.getString(R.string.incomplete_profile_picture));
		}
		if (mDisplayName == null || mDisplayName.length() == 0) {
			sb.append("\n* ");
			sb.append(resources.getString(R.string.incomplete_profile_display_name));
		}
		if (mGender == null || mGender == Gender.Unknown) {
			sb.append("\n* ");
			sb.append(resources.getString(R.string.incomplete_profile_gender));
		}
		if (mCity == null || mCity.length() == 0) {
			sb.append("\n* ");
			sb.append(resources.getString(R.string.incomplete_profile_city));
		}
		return sb.toString();
	}
}
