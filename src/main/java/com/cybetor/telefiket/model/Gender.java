/*
 * Gender values, where Both maps to the JSON string "Male, Female".
 */
package com.cybetor.telefiket.model;

import com.google.gson.annotations.SerializedName;

public enum Gender {
	Unknown,
	Male,
	Female,
	@SerializedName("Male, Female") Both
}
