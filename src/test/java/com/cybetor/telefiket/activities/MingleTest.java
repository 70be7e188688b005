/*
 * Exercises the mingle grid on RootActivity and the FilterActivity it opens, with native graphics
 * so that cell pictures can be read pixel by pixel. The filter screen is started from the very
 * intent the root screen sent, after passing it through a Parcel. The filter's result is fed back
 * with receiveResult before the grid is read again. The city picker's dialog looks names up after
 * a two-second delay, so the tests advance the main looper by that much before reading its list.
 * pullDown fakes a finger drag and draws a few frames so the refresh completes.
 */
package com.cybetor.telefiket.activities;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.cybetor.telefiket.AppHost;
import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Gender;
import com.cybetor.telefiket.model.MingleFilter;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.uicomponents.CityPicker;
import com.cybetor.telefiket.uicomponents.MingleCellView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Mingle: the grid, pull to refresh and the filter screen with its city picker. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MingleTest extends AppHost {

	@Test
	public void gridShowsTheFilteredPresentationsAndFollowsTheFilterScreen() throws Exception {
		signIn("erik@example.com");
		RootActivity root = start(RootActivity.class);
		GridView grid = root.findViewById(R.id.mingle_grid);

		// The names come in grid order from the adapter and are joined by List.toString.
		assertEquals("[Anna, Maria, Sofia]", names(grid));
		// Pictures load in the background, so settleUntil waits until the first and third cells
		// show real bitmaps instead of the silhouette.
		settleUntil(() -> picture(grid, 0) != null && picture(grid, 2) != null);
		Bitmap anna = picture(grid, 0), sofia = picture(grid, 2);
		// corner lies 90% of the way across: for a 200-pixel cell, middle is 100 and corner is
		// 180. The point (8, size - 8) sits in the lower-left corner.
		int size = anna.getWidth(), middle = size / 2, corner = size * 9 / 10;
		// Anna is online (badge at the lower left); both are in Sweden (flag at the lower right).
		assertNotEquals(anna.getPixel(middle, middle), anna.getPixel(8, size - 8));
		// For the third cell the lower-left pixel matches the middle one, so that cell has no
		// online badge.
		assertEquals(sofia.getPixel(middle, middle), sofia.getPixel(8, size - 8));
		assertNotEquals(anna.getPixel(middle, middle), anna.getPixel(corner, corner));
		assertNotEquals(sofia.getPixel(middle, middle), sofia.getPixel(corner, corner));

		// The filter screen is started for a result; the intent is kept so the result can later be
		// delivered against it.
		shadowOf(root).clickMenuItem(R.id.action_filter);
		Intent request = shadowOf(app).getNextStartedActivity();
		// parcelled makes the intent cross a Parcel as it would on a device, so the filter extra
		// must survive being marshalled.
		FilterActivity filter = start(parcelled(request));
		((RadioButton) filter.findViewById(R.id.radio_gender_both)).setChecked(true);
		((RadioButton) filter.findViewById(R.id.radio_preference_match)).setChecked(true);
		// This is the age this year of someone born in 1990. As the upper age bound it appears as
		// age=-N in the filter query.
		int maxAge = Calendar.getInstance().get(Calendar.YEAR) - 1990;
		((NumberPicker) filter.findViewById(R.id.age_to)).setValue(maxAge);
		((Spinner) filter.findViewById(R.id.distance)).setSelection(7);
		filter.findViewById(R.id.city).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// settle lets the dialog finish opening before its text box is changed.
		settle();
		((EditText) dialog.findViewById(R.id.city)).setText("oslo");
		// The picker looks the changed text up once the lookup of the old one is two seconds old.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
		ListView cities = dialog.findViewById(R.id.city_list);
		// Exactly one city matches "oslo". Clicking it fills the picker with that city's
		// coordinates, which show up as latitude=59.914 and longitude=10.752.
		assertEquals(1, cities.getCount());
		cities.performItemClick(null, 0, 0);
		((EditText) filter.findViewById(R.id.display_name)).setText(" ar ");
		// Back turns the filter into the result intent, which is parcelled again on its way to the
		// root screen.
		filter.onBackPressed();
		shadowOf(root).receiveResult(request, Activity.RESULT_OK, parcelled(shadowOf(filter).getResultIntent()));
		settle();

		// Only the fields that were set appear in the query: there is no lower age bound, for
		// example.
		assertEquals(String.format("preference=male&age=-%d&latitude=59.914&longitude=10.752&radius=500&displayname=ar", maxAge),
				SessionState.getInstance().getMingleFilter().toString());
		// Of the three people shown at first, only one passes the new filter.
		assertEquals("[Maria]", names(grid));

		// A new public profile near Oslo is created on the server through the service. The grid is
		// expected to list it once it has been pulled down.
		Profile mara = new Profile();
		mara.setEmail("mara@example.com");
		mara.setPassword(PASSWORD);
		mara.setDisplayName("Mara");
		mara.setGender(Gender.Female);
		mara.setPreference(Gender.Male);
		mara.setYearOfBirth(2000);
		mara.setLatitude(59.91);
		mara.setLongitude(10.75);
		mara.setPublicProfile(true);
		UserService.createAccountSynchronously(mara);
		pullDown(grid);
		assertEquals("[Maria, Mara]", names(grid));
	}

	@Test
	public void cityPickerFindsTheCityOfTheCurrentLocation() throws Exception {
		signIn("erik@example.com");
		// The screen takes its filter as a parcelable extra named Filter; here that filter is
		// empty.
		FilterActivity filter = start(new Intent(app, FilterActivity.class).putExtra("Filter", new MingleFilter()));
		CityPicker city = filter.findViewById(R.id.city);
		city.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		settle();
		View here = dialog.findViewById(R.id.use_current_location);

		// The first press, made without the permission, only asks for coarse location.
		here.performClick();
		assertEquals(ACCESS_COARSE_LOCATION, shadowOf(filter).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
		// With the permission but no known location, a press shows a toast and starts no service.
		here.performClick();
		assertEquals(app.getString(R.string.city_picker_cant_find_location), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());

		// A GPS fix near Gothenburg is set as the last known location, stamped with the current
		// time.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(57.69);
		location.setLongitude(11.95);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		// Typed first, the name's lookup is followed by none for the box the location clears.
		((EditText) dialog.findViewById(R.id.city)).setText("oslo");
		settle();
		// Settling before and after the press, then advancing two seconds, runs both the typed
		// name's lookup and the location's lookup. The list then holds the location's city.
		here.performClick();
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
		((ListView) dialog.findViewById(R.id.city_list)).performItemClick(null, 0, 0);

		// Picking the item sets the picker's text, country code and coordinates, here 57.7089
		// rather than the fix's 57.69, and closes the dialog.
		assertEquals("Gothenburg, Sweden", city.getText().toString());
		assertEquals("se", city.getCountryCode());
		assertEquals(57.7089, city.getLatitude(), 1e-9);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void unchangedFilterComesBackAsItWasAndFetchesNothing() throws Exception {
		signIn("erik@example.com");
		MingleFilter stored = new MingleFilter();
		stored.setGender(Gender.Female);
		stored.setPreference(Gender.Male);
		stored.setMinAge(25);
		stored.setMaxAge(40);
		stored.setCountryCode("se");
		stored.setLocation("Uppsala, Sweden");
		stored.setLatitude(59.8586);
		stored.setLongitude(17.6389);
		stored.setDisplayName("an");
		SessionState.getInstance().setMingleFilter(stored);
		RootActivity root = start(RootActivity.class);
		// The stored filter already applies when the screen starts, so only one profile shows.
		assertEquals("[Anna]", names(root.findViewById(R.id.mingle_grid)));

		shadowOf(root).clickMenuItem(R.id.action_filter);
		Intent request = shadowOf(app).getNextStartedActivity();
		FilterActivity filter = start(parcelled(request));
		assertTrue(((RadioButton) filter.findViewById(R.id.radio_gender_female)).isChecked());
		assertTrue(((RadioButton) filter.findViewById(R.id.radio_preference_match)).isChecked());
		// The stored filter comes back onto the screen, including spinner position 1 and a hidden
		// city box.
		assertEquals(1, ((Spinner) filter.findViewById(R.id.distance)).getSelectedItemPosition());
		assertEquals(View.INVISIBLE, filter.findViewById(R.id.city).getVisibility());
		filter.onBackPressed();
		shadowOf(root).receiveResult(request, Activity.RESULT_OK, parcelled(shadowOf(filter).getResultIntent()));

		// No service is started after an unchanged result, so nothing is fetched again.
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** The user's finger pulls the grid down from its top; the display draws the spinner's frames. */
	private void pullDown(View grid) throws Exception {
		// The touches go to the grid's parent, the layout that handles the pull.
		View layout = (View) grid.getParent();
		long time = SystemClock.uptimeMillis();
		// The finger goes down at y 50, moves in 10-pixel steps from 60 to 300 with event times 10
		// ms apart, and lifts at 300: a 250-pixel drag.
		layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 60; y <= 300; y += 10)
			layout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 310, MotionEvent.ACTION_UP, 100, 300, 0));
		// mAttachInfo and its mDrawingTime are private framework fields reached by reflection.
		// Setting the drawing time lets each draw see the animation further along.
		Field attachInfo = View.class.getDeclaredField("mAttachInfo");
		attachInfo.setAccessible(true);
		Object info = attachInfo.get(layout);
		Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
		drawingTime.setAccessible(true);
		// Drawing onto an offscreen bitmap is enough to run the layout's draw code.
		Canvas canvas = new Canvas(Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888));
		// Three frames are drawn, at 0, 500 and 1000 ms past the current uptime.
		for (int frame = 0; frame < 3; frame++) {
			drawingTime.setLong(info, SystemClock.uptimeMillis() + frame * 500);
			layout.draw(canvas);
		}
		settle();
	}

	private static String names(GridView grid) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getCount(); i++)
			names.add(((Profile) grid.getItemAtPosition(i)).getDisplayName());
		return names.toString();
	}

	private static Bitmap picture(GridView grid, int position) {
		// The position is used as a child index, which holds while the first cell is the grid's
		// first child.
		MingleCellView cell = (MingleCellView) grid.getChildAt(position);
		Bitmap bitmap = ((BitmapDrawable) cell.getDrawable()).getBitmap();
		// The silhouette shows until the picture has come.
		return bitmap.getWidth() == cell.getWidth() ? bitmap : null;
	}

	/** An intent as the receiving activity gets it: Android hands it on through a Parcel. */
	static Intent parcelled(Intent intent) {
		// The read starts at position 0, where the write began. The parcel is recycled in finally
		// even if reading fails.
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}
}
