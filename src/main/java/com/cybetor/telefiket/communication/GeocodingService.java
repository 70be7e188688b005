/*
 * Resolves a place name or a coordinate pair into a filtered list of GeocodingResult through a
 * geocoding JSON endpoint, which the talk4fun.geocoding.url system property can override. Both
 * lookup methods build a request URL in the device's language and hand it to
 * CommunicationService.Start, which targets sendRequestSynchronously by name. That method checks
 * the HTTP status and the service's own status field after Gson fills the private response
 * classes, whose field names mirror the JSON keys. buildResults keeps only results of a wanted
 * place type with a location, address and country code, and drops repeated addresses.
 */
package com.cybetor.telefiket.communication;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.cybetor.telefiket.CommunicationService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.model.GeocodingResult;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings({"unused", "InnerClassMayBeStatic"})
public class GeocodingService {
	private static final String TAG = "GeocodingService";
	private static final String sGeocodingUrl = System.getProperty("talk4fun.geocoding.url", "https://maps.googleapis.com/maps/api/geocode/json");

	public void lookupByName(Context context, String address, ServiceCallback<GeocodingResult[]> callback) {
		// Generate address URL
		String language = Locale.getDefault().getLanguage();
		try {
			// The name is URL-encoded so spaces and symbols survive in the query, e.g. "New York"
			// becomes New+York.
			address = URLEncoder.encode(address, "UTF-8");
		}
		catch (UnsupportedEncodingException ex) {
			// Should never happen
			throw new RuntimeException(ex);
		}
		String url = String.format(sGeocodingUrl + "?address=%s&language=%s",
				address, language);

		// Send the request
		CommunicationService.Start(context, callback, GeocodingResult[].class, GeocodingService.class,
				"sendRequestSynchronously", url);
	}

	public void lookupByLocation(Context context, double latitude, double longitude, ServiceCallback<GeocodingResult[]> callback) {
		// Generate address URL
		String language = Locale.getDefault().getLanguage();
		// Locale.US keeps a dot as decimal separator whatever the device locale, and six decimals
		// are sent: a latitude of 59.3293 becomes 59.329300.
		String url = String.format(Locale.US,
				sGeocodingUrl + "?latlng=%.6f,%.6f&language=%s",
				latitude, longitude,
				language);

		// Send the request
		CommunicationService.Start(context, callback, GeocodingResult[].class, GeocodingService.class,
				"sendRequestSynchronously", url);
	}

	public static GeocodingResult[] sendRequestSynchronously(String url) throws ServerException {
		// Log request
		Log.d(TAG, "Requesting " + url);

		// Read response
		try {
			// Send request
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();

			// Read response
			if (connection.getResponseCode() != 200) {
				// Any status other than 200 fails here, before the body is read.
				Log.e(TAG, String.format("Request failed with status %d (%s)",
						connection.getResponseCode(), connection.getResponseMessage()));
				throw new ServerException(connection.getResponseMessage());
			}
			Reader reader = new InputStreamReader(connection.getInputStream());
			Gson gson = new Gson();
			// After parsing, a status of OK or ZERO_RESULTS continues to filtering; any other
			// status is logged and thrown with the service's error_message.
			response response = gson.fromJson(reader, response.class);

			// Check for errors
			if (!response.status.equals("OK") && !response.status.equals("ZERO_RESULTS")) {
				Log.e(TAG, String.format("Request returned error %s (%s)",
						response.status, response.error_message));
				throw new ServerException(response.error_message);
			}

			// Filter results
			GeocodingResult[] filteredResponse = response.buildResults();
			Log.d(TAG, String.format("Found %d addresses (%d before filtering)",
					filteredResponse.length, response.results.length));
			return filteredResponse;
		}
		catch (IOException | JsonParseException ex) {
			// Network and JSON parse failures are both rethrown as ServerException.
			Log.e(TAG, "Request failed", ex);
			throw new ServerException(ex);
		}
	}

	@SuppressWarnings("WeakerAccess")
	private class response {
		public result[] results;

		public String status;
		public String error_message;

		public GeocodingResult[] buildResults() {
			// Build filtered results list
			ArrayList<GeocodingResult> results = new ArrayList<>();
			for (result result : this.results) {
				GeocodingResult geocodingResult = result.tryBuildResult();
				if (geocodingResult != null) {
					// Check for duplicates
					boolean isDuplicate = false;
					for (GeocodingResult existingResult : results) {
						// Keeps the first result per formatted address: when two raw results give
						// the same address only the earlier is added, so the log can report fewer
						// addresses than before filtering.
						if (existingResult.getFormattedAddress().equals(geocodingResult.getFormattedAddress())) {
							// Duplicate result. Skip it.
							isDuplicate = true;
							break;
						}
					}
					if (!isDuplicate) {
						// Add it
						results.add(geocodingResult);
					}
				}
			}

			return results.toArray(new GeocodingResult[results.size()]);
		}
	}

	private class result {
		public String formatted_address;
		public String[] types;
		public geometry geometry;
		public address_component[] address_components;

		public GeocodingResult tryBuildResult() {
			String countryCode = findCountryCode();
			GeocodingResult result = null;
			// A result yields null unless it has a wanted type, a geometry with a location, a
			// formatted address and a country component. Leading digits and spaces are then
			// stripped, so 12 Main Street becomes Main Street.
			if (isWantedType() &&
					(geometry != null) &&
					(geometry.location != null) &&
					(formatted_address != null) &&
					(countryCode != null)) {
				// Remove leading numbers
				String streetAddress = formatted_address.replaceFirst("^[0-9 ]+", "");

				// Return as result
				result = new GeocodingResult(geometry.location.lat, geometry.location.lng, streetAddress, countryCode);
			}
			return result;
		}

		private String findCountryCode() {
			// Try to get the country code
			String countryCode = null;
			for (address_component component : address_components) {
				if (component.isCountry() && (component.short_name != null)) {
					// The first country component with a short name wins, lower-cased, e.g. SE
					// becomes se.
					countryCode = component.short_name.toLowerCase();
					break;
				}
			}
			return countryCode;
		}

		private boolean isWantedType() {
			boolean isWantedType = false;
			if (types != null) {
				for (String type : types) {
					// Any one of locality, administrative_area_level_2 or postal_town among the
					// types makes the result wanted.
					switch (type) {
						case "locality":
						case "administrative_area_level_2":
						case "postal_town":
							isWantedType = true;
							break;
					}
					// The break inside the switch only leaves the switch, so this second check is
					// what ends the loop on the first match.
					if (isWantedType) {
						break;
					}
				}
			}
			return isWantedType;
		}
	}

	private class geometry {
		public location location;
	}

	private class location {
		public double lat;
		public double lng;
	}

	private class address_component {
		public String short_name;
		public String[] types;

		public boolean isCountry() {
			if (types != null) {
				for (String type : types) {
					if (type.equals("country")) {
						// This is a country
						return true;
					}
				}
			}
			return false;
		}
	}
}
