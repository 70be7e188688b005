/*
 * Lets Gson read a Media value as a concrete subclass. deserialize chooses the class from the
 * JSON's "ContentType" string and has the context build an instance of it, while serialize hands
 * the object straight back to the context.
 */
package com.cybetor.telefiket.communication.framework;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.cybetor.telefiket.model.AudioMedia;
import com.cybetor.telefiket.model.ImageMedia;
import com.cybetor.telefiket.model.Media;
import com.cybetor.telefiket.model.TextMedia;
import com.cybetor.telefiket.model.VideoCallMedia;
import com.cybetor.telefiket.model.VideoMedia;

import java.lang.reflect.Type;

public class MediaTypeAdapter implements JsonDeserializer<Media>, JsonSerializer<Media> {

	
	@Override
	public Media deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonObject jsonObject = json.getAsJsonObject();
		String mediaType = jsonObject.get("ContentType").getAsString();
		// Checks run in order. Text matches only "text/plain" exactly, while image, audio and
		// video match any subtype, so "image/png" yields ImageMedia.
		if (mediaType.equals("text/plain")) {
			return context.deserialize(json, TextMedia.class);
		} else if (mediaType.startsWith("image/")) {
			return context.deserialize(json, ImageMedia.class);
		} else if (mediaType.startsWith("audio/")) {
			return context.deserialize(json, AudioMedia.class);
		} else if (mediaType.startsWith("video/")) {
			return context.deserialize(json, VideoMedia.class);
		}  else if (mediaType.equals("application/video-call")) {
			return context.deserialize(json, VideoCallMedia.class);
		} else {
			// Any other type, such as "text/html", yields null rather than an exception.
			return null; // unsupported media type.
		}
	}

	@Override
	public JsonElement serialize(Media src, Type typeOfT, JsonSerializationContext context) {
		// Delegates to the context, which serializes the object by its runtime class.
		return context.serialize(src);
	}
}
