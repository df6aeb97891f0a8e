/*
 * Feeds GPS fixes to the user-location map and checks what it shows. The first test goes from the
 * dashboard's second button to the map and sends one fix. It expects the user overlay first, the
 * nearby markers last, the map centred on the fix and a working search. The second test sends two
 * fixes and expects the second set of markers to replace the first. setUp enables the GPS provider
 * on the shadow location manager, which fix then uses to deliver locations.
 */
package dallatro.googlemaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Spinner;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import dallatro.dashboard.DashboardActivity;
import dallatro.splashscreen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.StandIns;

import static dallatro.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: dashboard button2 finds the guachinches within 5 km of the user. */
@RunWith(RobolectricTestRunner.class)
public class UserLocationGoogleMapsActivityTest {

	private LocationManager locationManager;

	@Before
	public void setUp() {
		StandIns.start();
		locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void aLocationFixShowsTheNearbyMarkersAroundTheUser() {
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dashboard.findViewById(R.id.button2).performClick();
		UserLocationGoogleMapsActivity map = Robolectric.buildActivity(UserLocationGoogleMapsActivity.class, nextStarted(dashboard)).setup().get();
		MapView mapView = (MapView) map.findViewById(R.id.mapView);

		// In the centre of La Orotava
		fix(28.3906, -16.5230);
		// The markers come in after the fix is handled, so the test waits for an overlay to
		// appear.
		waitUntil(() -> !mapView.getOverlays().isEmpty());

		ItemizedOverlay<?> markers = (ItemizedOverlay<?>) mapView.getOverlays().get(mapView.getOverlays().size() - 1);
		assertEquals(2, markers.size());
		assertEquals("Guachinche El Lagar", markers.getItem(0).getSnippet());
		assertEquals("Casa La Viña", markers.getItem(1).getSnippet());
		// The centre is the fix itself in microdegrees: 28.3906 becomes 28390600.
		assertEquals(28390600, mapView.getMapCenter().getLatitudeE6());
		assertEquals(-16523000, mapView.getMapCenter().getLongitudeE6());
		assertEquals(15, mapView.getZoomLevel());

		UserLocationGoogleMapsActivity.MapOverlay user = (UserLocationGoogleMapsActivity.MapOverlay) mapView.getOverlays().get(0);
		assertEquals(28390600, user.getPointToDraw().getLatitudeE6());
		// Drawing onto a 320 by 480 bitmap runs the overlays' draw code; the test only needs it to
		// finish without an exception.
		mapView.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));

		searchView(map).setQuery("(", false);
		searchView(map).setQuery("viña", false);
		assertEquals("Casa La Viña", ((Spinner) map.findViewById(R.id.spinner1)).getSelectedItem());
	}

	@Test
	public void eachFixReplacesTheLastOnesMarkers() {
		UserLocationGoogleMapsActivity map = Robolectric.buildActivity(UserLocationGoogleMapsActivity.class).setup().get();
		MapView mapView = (MapView) map.findViewById(R.id.mapView);
		Spinner spinner = (Spinner) map.findViewById(R.id.spinner1);
		fix(28.3906, -16.5230);
		waitUntil(() -> spinner.getCount() > 1);
		fix(28.367, -16.720);
		waitUntil(() -> "Guachinche El Drago".equals(spinner.getItemAtPosition(spinner.getCount() - 1)));

		// Two spinner entries, two overlays and one marker show that the second fix's marker
		// replaced the first fix's two instead of being added to them.
		assertEquals(2, spinner.getCount());
		assertEquals(2, mapView.getOverlays().size());
		assertEquals(1, ((ItemizedOverlay<?>) mapView.getOverlays().get(1)).size());
		searchView(map).setQuery("drago", false);
		// Searching centres on the marker, not on the fix: 28365800 differs from the fix's
		// 28367000.
		assertEquals(28365800, mapView.getMapCenter().getLatitudeE6());
	}

	private void fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		shadowOf(locationManager).simulateLocation(fix);
	}
}
