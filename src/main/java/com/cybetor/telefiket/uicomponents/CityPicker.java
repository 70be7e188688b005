/*
 * Text field that cannot be typed into and instead opens a modal dialog for choosing a city. The
 * selected city, country code and coordinates are kept in fields that only setCity writes, either
 * from outside or from the dialog's selection listener. A click or gaining focus opens the dialog,
 * and after a choice the dialog is cancelled and the soft keyboard is hidden.
 */
package com.cybetor.telefiket.uicomponents;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cybetor.telefiket.R;

/**
 * A city/country picker with a modal dialog
 *
 */
public class CityPicker extends EditText {
	private static final String TAG = "CityPicker";

	/**
	 * These four values change together in setCity; a null city resets the others to null and 0.
	 */
	private String mCity;
	private String mCountryCode;
	private double mLatitude;
	private double mLongitude;


	public CityPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A null key listener blocks keyboard editing while the view still takes clicks and focus.
		setKeyListener(null);  // Don't allow input from the keyboard

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});

		// Opening on focus as well as on click also reaches the dialog when focus arrives without
		// a touch.
		setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showDialog();
				}
			}
		});
	}

	public void setCity(String city, String countryCode, double latitude, double longitude) {
		if (city == null) {
			mCity = null;

			setText("");

			mCountryCode = null;
			mLatitude = 0;
			mLongitude = 0;
		} else {
			setText(city);

			mCity = city;

			mCountryCode = countryCode;
			mLatitude = latitude;
			mLongitude = longitude;
		}
	}  // public void setCity(String, String, double, double)

	public String getCity() {
		return mCity;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		// The layout's root must be a CityPickerDialog, otherwise this cast throws.
		final CityPickerDialog view =
			(CityPickerDialog)inflate(getContext(), R.layout.dialog_city_picker, null);
		builder.setView(view);

		final AlertDialog dialog = builder.create();
		// Prefills the search with the current city, which starts a lookup for it when non-empty.
		view.setCity(mCity);
		view.setOnCitySelectionListener(new CityPickerDialog.OnCitySelectionListener() {
			@Override
			public void citySelected(String city, String countryCode, double latitude, double longitude) {
				CityPicker.this.setCity(city, countryCode, latitude, longitude);

				dialog.cancel();

				// Hide the soft keyboard shortly after the dialog is closed
				CityPicker.this.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Runs 200 ms later, after the dialog has closed, using this field's
						// window token.
						InputMethodManager imm = (InputMethodManager)
							CityPicker.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(CityPicker.this.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}, 200);
			}
		});
		// Makes the keyboard appear with the dialog so the user can type a search at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}  // private void showDialog()
}  // public class CityPicker extends EditText
