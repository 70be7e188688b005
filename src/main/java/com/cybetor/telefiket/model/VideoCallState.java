/*
 * States of a video call, with Unknown as the first value.
 */
package com.cybetor.telefiket.model;

public enum VideoCallState {
	Unknown,
	Requested,
	Canceled,
	Declined,
	Established,
	HungUp,
	MaxTime,
	Disconnected
}
