/*
 * Shows a screen for editing a MingleFilter passed in the "Filter" extra and hands the edited
 * filter back as the activity result. onCreate copies the filter into radio buttons, two age
 * pickers, a distance spinner, a city picker and a name field. The private setResult() reads the
 * widgets back into the same filter object. Both the action-bar home button and the back key call
 * it before the screen closes, so the caller receives RESULT_OK with the edited filter either way.
 * The choices for looking-for depend on the signed-in user's gender taken from SessionState.
 */
package com.cybetor.telefiket.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Gender;
import com.cybetor.telefiket.model.MingleFilter;
import com.cybetor.telefiket.uicomponents.CityPicker;
import com.cybetor.telefiket.uicomponents.Talk4funActivity;

import java.util.Locale;

public class FilterActivity extends Talk4funActivity
{
    private static final String TAG = "FilterActivity";

    /**
     * Filter taken from the launching intent; setResult changes this same object and puts it back
     * under the "Filter" key.
     */
    private MingleFilter     mFilter;

    private EditText         mDisplayName;
    private RadioButton      mRadioGenderMale;
    private RadioButton      mRadioGenderFemale;
    private RadioButton      mRadioGenderBoth;
    private RadioGroup       mRadioGroupPreference;
    private RadioButton      mRadioPreferenceAny;
    private RadioButton      mRadioPreferenceMatch;
    private NumberPicker     mMinAgePicker;
    private NumberPicker     mMaxAgePicker;
    private Spinner          mDistanceSpinner;
    private CityPicker       mCityPicker;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_filter );

        ActionBar actionBar = getActionBar();
        if( actionBar != null )
        {
            actionBar.setDisplayHomeAsUpEnabled( true );
        }

        // Read without any check, so the launching intent has to carry a MingleFilter here before
        // the widgets below can be filled.
        mFilter = (MingleFilter) getIntent().getSerializableExtra( "Filter" );

        mRadioGenderMale = (RadioButton) findViewById( R.id.radio_gender_male );
        mRadioGenderFemale = (RadioButton) findViewById( R.id.radio_gender_female );
        mRadioGenderBoth = (RadioButton) findViewById( R.id.radio_gender_both );

        mRadioGroupPreference = (RadioGroup) findViewById( R.id.preference );
        mRadioPreferenceAny = (RadioButton) findViewById( R.id.radio_preference_any );
        mRadioPreferenceMatch = (RadioButton) findViewById( R.id.radio_preference_match );

        mMinAgePicker = (NumberPicker) findViewById( R.id.age_from );
        mMaxAgePicker = (NumberPicker) findViewById( R.id.age_to );

        mDistanceSpinner = (Spinner) findViewById( R.id.distance );
        mCityPicker = (CityPicker) findViewById( R.id.city );

        mDisplayName = (EditText) findViewById( R.id.display_name );

        // Any gender other than Male or Female, such as Both, selects the "both" button.
        switch( mFilter.getGender() )
        {
            case Male:
                mRadioGenderMale.setChecked( true );
                break;
            case Female:
                mRadioGenderFemale.setChecked( true );
                break;
            default:
                mRadioGenderBoth.setChecked( true );
        }

        Gender myGender = SessionState.getInstance().getUser().getGender();

        // With no known gender there is nothing to match, so the group is hidden and "any" is
        // checked; setResult then stores a preference of Both.
        if( myGender == Gender.Unknown )
        {
            mRadioGroupPreference.setVisibility( View.GONE );
            mRadioPreferenceAny.setChecked( true );
        }
        else
        {
            // "Match" is checked only when the saved preference equals the user's own gender, for
            // example a Female user whose filter preference is Female.
            if( mFilter.getPreference() == myGender )
            {
                mRadioPreferenceMatch.setChecked( true );
            }
            else
            {
                mRadioPreferenceAny.setChecked( true );
            }

            if( myGender == Gender.Male )
            {
                mRadioPreferenceMatch.setText( getResources().getString( R.string.filter_looking_for_guys ) );
            }
            else
            {
                mRadioPreferenceMatch.setText( getResources().getString( R.string.filter_looking_for_girls ) );
            }
        }

        // Each picker's limit is tied to the other's value, so the minimum can never pass the
        // maximum. For a filter of 25 to 40, the minimum picker runs 18 to 40 and the maximum
        // picker runs 25 to 99.
        mMinAgePicker.setMinValue( 18 );
        mMinAgePicker.setMaxValue( mFilter.getMaxAge() );
        mMinAgePicker.setValue( mFilter.getMinAge() );
        mMinAgePicker.setWrapSelectorWheel( false );
        // Moving the minimum raises or lowers the lowest value the maximum picker allows.
        mMinAgePicker.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange( NumberPicker picker, int oldVal, int newVal )
            {
                onMinAgeChanged( newVal );

            }

        } );

        mMaxAgePicker.setMinValue( mFilter.getMinAge() );
        mMaxAgePicker.setMaxValue( 99 );
        mMaxAgePicker.setValue( mFilter.getMaxAge() );
        mMaxAgePicker.setWrapSelectorWheel( false );
        // Moving the maximum changes the highest value the minimum picker allows.
        mMaxAgePicker.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange( NumberPicker picker, int oldVal, int newVal )
            {
                onMaxAgeChanged( newVal );
            }
        } );

        // Positions in this string array must match both switches below: 0 no distance, 1 my
        // country, 2 to 7 the radii 10, 20, 50, 100, 200 and 500.
        String[] options = this.getResources().getStringArray( R.array.radius_options );
        ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, options );
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        mDistanceSpinner.setAdapter( adapter );
        mDistanceSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
            {
                // The city picker is shown only for a radius choice (position 2 or higher); "no
                // distance" and "my country" hide it.
                mCityPicker.setVisibility( position > 1 ? View.VISIBLE : View.INVISIBLE );
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent )
            {
                mCityPicker.setVisibility( View.INVISIBLE );
            }
        } );

        // A stored radius of 50 selects position 4, which setResult maps back to 50.
        switch( mFilter.getRadius() )
        {
            case 10:
                mDistanceSpinner.setSelection( 2 );
                break;
            case 20:
                mDistanceSpinner.setSelection( 3 );
                break;
            case 50:
                mDistanceSpinner.setSelection( 4 );
                break;
            case 100:
                mDistanceSpinner.setSelection( 5 );
                break;
            case 200:
                mDistanceSpinner.setSelection( 6 );
                break;
            case 500:
                mDistanceSpinner.setSelection( 7 );
                break;
            default:
                // A radius outside the list counts as no radius: a set country code selects "my
                // country", otherwise the first option.
                if( mFilter.getCountryCode() != null )
                {
                    mDistanceSpinner.setSelection( 1 );
                }
                else
                {
                    mDistanceSpinner.setSelection( 0 );
                }
                mCityPicker.setVisibility( View.INVISIBLE );
                break;
        }
        // The city is loaded even when the picker is hidden, so setResult returns it unchanged.
        mCityPicker.setCity( mFilter.getLocation(), null, mFilter.getLatitude(), mFilter.getLongitude() );

        mDisplayName.setText( mFilter.getDisplayName() );

        // Focus is moved to the layout so the name field does not take focus and bring up
        // the keyboard on opening.
        findViewById( R.id.layout ).requestFocus();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean consumed = false;

        switch( item.getItemId() )
        {
            case android.R.id.home:
                // The result has to be set before finish(), or the caller would not receive the
                // edited filter.
                setResult();
                finish();
                consumed = true;
                break;

            default:
                consumed = super.onOptionsItemSelected( item );
        }

        return consumed;
    }

    @Override
    public void onBackPressed()
    {
        // Set before super.onBackPressed(), which finishes the activity.
        setResult();
        super.onBackPressed();
    }

    /**
     * Copies every widget back into mFilter and sets it as an OK result; the caller gets the whole
     * filter, not just the changed fields.
     */
    private void setResult()
    {
        if( mRadioGenderMale.isChecked() )
            mFilter.setGender( Gender.Male );
        else if( mRadioGenderFemale.isChecked() )
            mFilter.setGender( Gender.Female );
        else
            mFilter.setGender( Gender.Both );

        // "Match" stores the user's own gender as the preference, "any" stores Both.
        if( mRadioPreferenceMatch.isChecked() )
        {
            Gender myGender = SessionState.getInstance().getUser().getGender();
            mFilter.setPreference( myGender );
        }
        else
        {
            mFilter.setPreference( Gender.Both );
        }

        mFilter.setMinAge( mMinAgePicker.getValue() );
        mFilter.setMaxAge( mMaxAgePicker.getValue() );

        // Reverse of the mapping in onCreate. "My country" takes the user's country code with
        // radius 0, and each radius option clears the country code.
        switch( mDistanceSpinner.getSelectedItemPosition() )
        {
            case 1: // My country
                mFilter.setCountryCode( SessionState.getInstance().getUser().getCountryCode() );
                mFilter.setRadius( 0 );
                break;
            case 2:
                mFilter.setCountryCode( null );
                mFilter.setRadius( 10 );
                break;
            case 3:
                mFilter.setCountryCode( null );
                mFilter.setRadius( 20 );
                break;
            case 4:
                mFilter.setCountryCode( null );
                mFilter.setRadius( 50 );
                break;
            case 5:
                mFilter.setCountryCode( null );
                mFilter.setRadius( 100 );
                break;
            case 6:
                mFilter.setCountryCode( null );
                mFilter.setRadius( 200 );
                break;
            case 7:
                mFilter.setCountryCode( null );
                mFilter.setRadius( 500 );
                break;
            // Position 0 clears both the country code and the radius.
            default:
                mFilter.setCountryCode( null );
                mFilter.setRadius( 0 );
                break;
        }
        // The city and its coordinates are copied whatever distance option is selected.
        mFilter.setLocation( mCityPicker.getCity() );
        mFilter.setLatitude( mCityPicker.getLatitude() );
        mFilter.setLongitude( mCityPicker.getLongitude() );

        // A name that is blank or only whitespace is stored as null.
        String name = mDisplayName.getText().toString().trim();
        if( name.length() == 0 )
        {
            mFilter.setDisplayName( null );
        }
        else
        {
            mFilter.setDisplayName( name );
        }

        Intent i = new Intent();
        i.putExtra( "Filter", mFilter );
        setResult( RESULT_OK, i );
    }

    private void onMinAgeChanged( int minAge )
    {
        // Displayed values are cleared so the new range is shown only as the numbers the formatter
        // produces.
        mMaxAgePicker.setDisplayedValues( null );
        mMaxAgePicker.setMinValue( minAge );
        mMaxAgePicker.setWrapSelectorWheel( false );
        // Formats each value in the default locale.
        mMaxAgePicker.setFormatter( new NumberPicker.Formatter() {
            @Override
            public String format( int value )
            {
                return String.format( Locale.getDefault(), "%d", value );
            }
        } );
    }

    private void onMaxAgeChanged( int maxAge )
    {
        // Same as onMinAgeChanged, but it moves the top of the minimum picker's range.
        mMinAgePicker.setDisplayedValues( null );
        mMinAgePicker.setMaxValue( maxAge );
        mMinAgePicker.setWrapSelectorWheel( false );
        mMinAgePicker.setFormatter( new NumberPicker.Formatter() {
            @Override
            public String format( int value )
            {
                return String.format( Locale.getDefault(), "%d", value );
            }
        } );
    }
}
