package com.cybetor.telefiket.model;

/**
 * Three sources of media, with no JSON name mapping declared.
 */
public enum MediaSource {
	Camera,
	Album,
	TalkingEmoji
}
