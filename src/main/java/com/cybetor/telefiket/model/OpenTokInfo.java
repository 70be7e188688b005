/*
 * Session data for an OpenTok video call read from JSON: the API key, the session id and separate
 * tokens for caller and callee. There are no setters, so only Gson fills these fields.
 */
package com.cybetor.telefiket.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OpenTokInfo implements Serializable {
	
	@SerializedName("ApiKey")
	private String mApiKey;
	
	@SerializedName("SessionId")
	private String mSessionId;
	
	@SerializedName("CallerToken")
	private String mCallerToken;
	
	@SerializedName("CalleeToken")
	private String mCalleeToken;

	public String getApiKey() {
		return mApiKey;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public String getCallerToken() {
		return mCallerToken;
	}

	public String getCalleeToken() {
		return mCalleeToken;
	}
}
