/*
 * Content of the city picker dialog: a search field, a current-location button and a list of
 * geocoding results. Edits start name lookups one chain at a time: mIsTyping blocks new chains
 * while one runs, a success re-queries after API_DELAY_MS if the text changed, and a failure
 * retries after API_ERROR_DELAY_MS. The location button reverse-geocodes the last known location
 * through a GoogleApiClient that connects on attach and disconnects on detach. Tapping a result
 * passes its formatted address, country code and coordinates to the listener.
 */
package com.cybetor.telefiket.uicomponents;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.GeocodingService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.model.GeocodingResult;

public class CityPickerDialog extends RelativeLayout {
	private static final String TAG = "CityPickerDialog";

	/**
	 * Minimum wait between a successful lookup and the next one in the same chain.
	 */
	private static final int API_DELAY_MS = 2000;
	private static final int API_ERROR_DELAY_MS = 10000;

	public interface OnCitySelectionListener {
		public void citySelected(String city, String countryCode, double latitude, double longitude);
	}  // public interface OnCitySelectionListener

	private EditText mEditText;
	private GoogleApiClient mGoogleApiClient;
	private ArrayAdapter<GeocodingResult> mListAdapter;
	private OnCitySelectionListener mListener;
	private boolean mIsDetached;
	/**
	 * True from the start of a lookup until a chain ends, through the delayed follow-ups. For
	 * example, typing "Ber" starts a lookup; typing "lin" meanwhile is ignored; 2 s after the
	 * result, "Berlin" differs from "Ber", so "Berlin" is looked up; 2 s after that result, with
	 * no change, the flag clears.
	 */
	private boolean mIsTyping;

	public CityPickerDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mEditText = (EditText)findViewById(R.id.city);
		ImageButton hereButton = (ImageButton)findViewById(R.id.use_current_location);
		ListView listView = (ListView)findViewById(R.id.city_list);

		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every change, including text set through setCity.
				invalidateSuggestions();
			}
		});

		hereButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				useCurrentLocation();
			}
		});

		mListAdapter = new ArrayAdapter<GeocodingResult>(getContext(), android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView)super.getView(position, convertView, parent);
				// Rows show the formatted address instead of the item's toString.
				view.setText(getItem(position).getFormattedAddress());
				return view;
			}
		};
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GeocodingResult result = mListAdapter.getItem(position);
				if (mListener != null) {
					// The city reported is the full formatted address, not just the city name.
					mListener.citySelected(result.getFormattedAddress(), result.getCountryCode(),
						result.getLatitude(), result.getLongitude());
				}
			}
		});

		// Only built here; connect and disconnect follow the window attach state below, and the
		// callbacks only log.
		mGoogleApiClient = new GoogleApiClient.Builder(getContext())
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle bundle) {
						Log.d(TAG, "GoogleApiClient connected");
					}

					@Override
					public void onConnectionSuspended(int cause) {
						Log.d(TAG, "GoogleApiClient connection suspended");
					}
				})
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
						Log.e(TAG, "GoogleApiClient failed to connect: " + connectionResult);
					}
				})
				.addApi(LocationServices.API)
				.build();
	}  // protected void onFinishInflate()

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mIsDetached = false;
		mGoogleApiClient.connect();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mIsDetached = true;
		mGoogleApiClient.disconnect();
	}


	/**
	 * Setting the text triggers the watcher, so a non-empty city starts a name lookup.
	 */
	public void setCity(String city) {
		mEditText.setText(city);
		if (city != null)
			mEditText.setSelection(city.length());
	}

	public void setOnCitySelectionListener(OnCitySelectionListener listener) {
		mListener = listener;
	}

	private void useCurrentLocation() {
		// Without the permission, it is requested with request code 0 and nothing else happens;
		// the user must press the button again after granting it. The context must be an Activity
		// for this cast.
		if (ContextCompat.checkSelfPermission(getContext(), ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.
					requestPermissions((Activity) getContext(), new String[] {ACCESS_COARSE_LOCATION}, 0);
		} else {
			// The last known location can be null, for example when no fix is cached; that case
			// shows a toast.
			Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (location != null) {
				GeocodingService service = new GeocodingService();
				service.lookupByLocation(getContext(), location.getLatitude(), location.getLongitude(),
						new ServiceCallback<GeocodingResult[]>() {
							@Override
							public void onSuccess(GeocodingResult[] result) {
								// Reverse-geocoding results replace the list. Clearing the search
								// box afterwards starts no lookup, because empty text returns
								// early in invalidateSuggestions.
								mListAdapter.clear();
								mListAdapter.addAll(result);

								// Clear the search box
								setCity("");
							}

							@Override
							public void onError(ServerException ex) {
								Log.e(TAG, "Failed to look up addresses", ex);
								Toast.makeText(getContext(), getContext().getString(R.string.city_picker_cant_find_address), Toast.LENGTH_LONG).show();
							}
						});
			} else {
				Toast.makeText(getContext(), getContext().getString(R.string.city_picker_cant_find_location), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void invalidateSuggestions() {
		String searchString = mEditText.getText().toString();
		// Also skips empty text and a detached view, so no lookup runs then.
		if (mIsTyping || searchString.length() == 0 || mIsDetached)
			return;
		mIsTyping = true;
		updateSuggestions(searchString);
	}  // private void invalidateSuggestions()

	private void updateSuggestions(final String searchString) {
		GeocodingService service = new GeocodingService();
		service.lookupByName(getContext(), searchString, new ServiceCallback<GeocodingResult[]>() {
			@Override
			public void onSuccess(GeocodingResult[] result) {
				mListAdapter.clear();
				mListAdapter.addAll(result);

				// After a delay, look up again if the text has changed meanwhile
				postDelayed(new Runnable() {
					@Override
					public void run() {
						// Comparing with the string just looked up decides whether text typed
						// during the delay needs another query.
						String newSearchString = mEditText.getText().toString();
						// Empty text starts no lookup, as in invalidateSuggestions.
						if (newSearchString.equals(searchString) || newSearchString.length() == 0)
							mIsTyping = false;
						else
							updateSuggestions(newSearchString);
					}
				}, API_DELAY_MS);
			}

			@Override
			public void onError(ServerException ex) {
				// On failure the list is emptied while mIsTyping stays set, so edits start nothing
				// until the retry.
				Toast.makeText(getContext(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				mListAdapter.clear();

				// Retry after a longer delay
				postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "Retrying lookup");

						// Reset the typing state and start the lookup again
						mIsTyping = false;
						// If the text is empty or the view detached at retry time, nothing starts
						// and the flag stays cleared for the next edit.
						invalidateSuggestions();
					}
				}, API_ERROR_DELAY_MS);
			}
		});
	}
}
