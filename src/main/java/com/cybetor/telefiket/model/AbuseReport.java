/*
 * Holds one abuse report mapped by Gson to the JSON keys AbuseReportId, Abuser and Comment. The id
 * has no setter, so only Gson fills it, while the abuser and comment can be set before the report
 * is sent.
 */
package com.cybetor.telefiket.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AbuseReport implements Serializable {

	@SerializedName("AbuseReportId")
	private String mAbuseReportId;
	
	@SerializedName("Abuser")
	private Profile mAbuser;
	
	@SerializedName("Comment")
	private String mComment;
	
	public String getAbuseReportId() {
		return mAbuseReportId;
	}
	
	public Profile getAbuser() {
		return mAbuser;
	}
	
	public void setAbuser(Profile abuser) {
		mAbuser = abuser;
	}
	
	public String getComment() {
		return mComment;
	}
	
	public void setComment(String comment) {
		mComment = comment;
	}
}
