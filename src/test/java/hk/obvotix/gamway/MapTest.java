/*
 * Exercises map search and the detail map tab: building markers for the camera region, the info
 * window that opens a listing, and the my-location flow from permission request to a
 * current-location marker. The helpers walk the map fragment's view, where child 0 holds the info
 * window and child 1 holds the marker rows. locateDevice grants the requested permissions and
 * plants a GPS fix. locationListeners counts the listeners registered with the LocationManager
 * shadow, so tests can check that repeated taps and teardown leave the right number.
 */
package hk.obvotix.gamway;

import static hk.obvotix.gamway.PropSearchTest.open;
import static hk.obvotix.gamway.PropSearchTest.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class MapTest {

	/** The texts of the map's view: its info window first, then its markers. */
	static List<String> mapTexts(FragmentActivity activity) {
		return Screens.texts(((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getView());
	}

	/**
	 * Marker rows are TextViews whose text has a prefix before the title, so matching uses
	 * endsWith on the title alone. If no row matches, it throws an AssertionError naming the
	 * title.
	 */
	static View markerRow(FragmentActivity activity, String title) {
		ViewGroup map = (ViewGroup) ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getView();
		ViewGroup markers = (ViewGroup) ((ViewGroup) map.getChildAt(1)).getChildAt(0);
		for (int i = 0; i < markers.getChildCount(); i++)
			if (((TextView) markers.getChildAt(i)).getText().toString().endsWith(title))
				return markers.getChildAt(i);
		throw new AssertionError("no marker " + title);
	}

	/** The device is at Diamond Hill, and the user grants what the app asked for. */
	static void locateDevice(Activity activity) {
		// Grants exactly the permissions the activity last requested, so it must run after the
		// screen has asked. The caller still has to deliver onRequestPermissionsResult itself.
		shadowOf(activity.getApplication()).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.3400);
		here.setLongitude(114.2010);
		here.setTime(System.currentTimeMillis());
		// The GPS provider is enabled and the fix is stored as its last known location.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	static int locationListeners(Activity activity) {
		return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size();
	}

	@Test
	public void visibleBuildingsBecomeMarkersThatOpenTheirListings() {
		ActivityController<MapSearchV2> screen = Robolectric.buildActivity(MapSearchV2.class, with(MapSearchV2.class)).setup();
		MapSearchV2 map = screen.get();
		// The starting camera region includes Galaxy Garden but not Harbour Terrace, which lies
		// west of it.
		assertTrue(Screens.waitFor(() -> mapTexts(map).contains("\u25CF Galaxy Garden")));
		assertTrue("Harbour Terrace lies west of the region", !mapTexts(map).contains("\u25CF Harbour Terrace"));
		// Tapping the marker fills the info window with the building name and its property count
		// of 5.
		markerRow(map, "Galaxy Garden").performClick();
		assertTrue(mapTexts(map).containsAll(List.of("Galaxy Garden", "Total Properties :5")));
		((ViewGroup) ((ViewGroup) ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getView()).getChildAt(0)).getChildAt(0).performClick();
		Intent list = shadowOf(map).getNextStartedActivity();
		assertEquals(PropList.class.getName(), list.getComponent().getClassName());
		assertEquals("Galaxy Garden", list.getStringExtra("building"));
		map.onClickPropertySearch(null);
		assertEquals(PropSearcher.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

		((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map))
				.getMapAsync(googleMap -> googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(22.28, 114.16), 14)));
		assertTrue("a region without listings clears the markers", Screens.waitFor(() -> !mapTexts(map).contains("\u25CF Galaxy Garden")));
		// After a pause and resume, the camera latitude is read inside getMapAsync. Idling the
		// main looper makes that callback run before the assertion, and the 1e-9 tolerance means
		// the camera must not have moved at all.
		screen.pause().resume();
		double[] latitude = new double[1];
		((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map))
				.getMapAsync(googleMap -> latitude[0] = googleMap.getCameraPosition().target.latitude);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("back on the map, it stays where the user left it", 22.28, latitude[0], 1e-9);
	}

	@Test
	public void myLocationAsksForThePermissionThenMarksTheDevice() {
		ActivityController<MapSearchV2> screen = Robolectric.buildActivity(MapSearchV2.class, with(MapSearchV2.class)).setup();
		MapSearchV2 map = screen.get();
		// More than one text means the map shows something beyond its info window before the
		// location button is pressed.
		Screens.waitFor(() -> mapTexts(map).size() > 1);
		map.showMyLocation(null);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
		locateDevice(map);
		// The grant result 0 equals PackageManager.PERMISSION_GRANTED. The request code is passed
		// in by hand because the shadow does not deliver results on its own.
		map.onRequestPermissionsResult(102, shadowOf(map).getLastRequestedPermission().requestedPermissions, new int[] { 0 });
		assertTrue(mapTexts(map).contains("\u25CF Current Location"));
		map.showMyLocation(null);
		// A second tap must leave a single listener, so the earlier one is removed before the new
		// one is registered.
		assertEquals("a second tap replaces the first listener", 1, locationListeners(map));
		// Tearing the screen down to destroyed must unregister every location listener.
		screen.pause().stop().destroy();
		assertEquals("leaving the map stops the updates", 0, locationListeners(map));
	}

	@Test
	public void detailMapTabMarksThePropertyAndTheDevice() {
		// The detail screen gets the same flow as map search, but its map shows only after btnMap
		// makes layoutMap visible.
		PropDetail detail = DetailTest.openDetail("P1007", "銀河花園");
		detail.findViewById(R.id.btnMap).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutMap).getVisibility());
		assertTrue(Screens.waitFor(() -> mapTexts(detail).contains("\u25CF Galaxy Garden")));
		detail.goCurrentLocation(null);
		locateDevice(detail);
		detail.onRequestPermissionsResult(999, shadowOf(detail).getLastRequestedPermission().requestedPermissions, new int[] { 0 });
		assertTrue(mapTexts(detail).contains("\u25CF Current Location"));
		detail.goCurrentLocation(null);
		assertEquals("a second tap replaces the first listener", 1, locationListeners(detail));
	}
}
