/*
 * Result of a credit transaction read from JSON: its id, its time and the balance after it. There
 * are no setters, so only Gson fills these values.
 */
package com.cybetor.telefiket.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Transaction implements Serializable {

	@SerializedName("TransactionId")
	private String mTransactionId;
	
	@SerializedName("TransactionTime")
	private Date mTransactionTime;
	
	@SerializedName("NewBalance")
	private int mNewBalance;

	public String getTransactionId() {
		return mTransactionId;
	}

	public Date getTransactionTime() {
		return mTransactionTime;
	}
	
	public int getNewBalance() {
		return mNewBalance;
	}
}
