/*
 * Purchase data and its signature, set once in the constructor and serialized by Gson under
 * PurchaseData and DataSignature. There are no getters.
 */
package com.cybetor.telefiket.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Receipt implements Serializable {

	@SerializedName("PurchaseData")
	private String mPurchaseData;
	
	@SerializedName("DataSignature")
	private String mDataSignature;
	
	public Receipt(String purchaseData, String dataSignature) {
		mPurchaseData = purchaseData;
		mDataSignature = dataSignature;
	}	
}
