/*
 * Checks the map screen given a list of markers. The spinner and the search box move the map to a
 * guachinche and back to the starting view, and clearing the search resets the view even when no
 * list was passed. Tapping a marker and then accepting opens its details. setUp downloads the
 * markers with the app's own XMLOperations and passes them under markers_list, the key the
 * dashboard's intent also carries; the fields keep the screen and its views for the tests.
 */
package dallatro.googlemaps;

import android.content.Intent;
import android.widget.Spinner;

import com.actionbarsherlock.widget.SearchView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import dallatro.guachinchedetails.GuachincheDetailsActivity;
import dallatro.markers.GuachincheMarker;
import dallatro.splashscreen.R;
import dallatro.xmloperations.XMLOperations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standins.StandIns;

import static dallatro.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the map screen with the markers of the server. */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapsActivityTest {

	private GoogleMapsActivity map;
	private MapView mapView;
	private Spinner spinner;

	@Before
	public void setUp() {
		StandIns.start();
		GuachincheMarker.GuachincheMarkerList markers = new GuachincheMarker.GuachincheMarkerList();
		XMLOperations xml = new XMLOperations();
		xml.XMLParser(xml.getXmlFromUrl("http://www.app-server.example/app/show_map.php"), markers);
		// The cast picks the Parcelable overload of putExtra, so the list can be read back with
		// getParcelableExtra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoogleMapsActivity.class).putExtra("markers_list", (android.os.Parcelable) markers);
		map = Robolectric.buildActivity(GoogleMapsActivity.class, intent).setup().get();
		mapView = (MapView) map.findViewById(R.id.mapView);
		spinner = (Spinner) map.findViewById(R.id.spinner1);
	}

	/**
	 * Compares in microdegrees, as GeoPoint keeps them, using a truncating cast; for example -16.5
	 * becomes -16500000.
	 */
	private void assertCentre(double latitude, double longitude, int zoom) {
		assertEquals((int) (latitude * 1E6), mapView.getMapCenter().getLatitudeE6());
		assertEquals((int) (longitude * 1E6), mapView.getMapCenter().getLongitudeE6());
		assertEquals(zoom, mapView.getZoomLevel());
	}

	@Test
	public void spinnerAndSearchMoveTheMap() {
		assertCentre(28.3, -16.5, 10);
		spinner.setSelection(3);
		// Spinner selection listeners are called from a posted message, so the main looper is run
		// before the centre is checked.
		ShadowLooper.idleMainLooper();
		assertEquals("Bodega El Salado", spinner.getSelectedItem());
		assertCentre(28.4812, -16.4063, 18);

		SearchView search = searchView(map);
		// Matching ignores case: "la" lands on Casa La Viña although Bodega El Salado also
		// contains it, and the whole lower-case name finds Guachinche Los Almendros.
		search.setQuery("la", false);
		assertEquals("Casa La Viña", spinner.getSelectedItem());
		search.setQuery("guachinche los almendros", false);
		assertEquals("Guachinche Los Almendros", spinner.getSelectedItem());
		// A lone "(" must pass without an exception; emptying the query then returns to position
		// 0, the entry ahead of the markers, and to the starting view.
		search.setQuery("(", false);
		search.setQuery("", false);
		assertEquals(0, spinner.getSelectedItemPosition());
		assertCentre(28.3, -16.5, 10);
	}

	@Test
	public void withoutMarkersClearingTheSearchStillResetsTheMap() {
		map = Robolectric.buildActivity(GoogleMapsActivity.class).setup().get();
		mapView = (MapView) map.findViewById(R.id.mapView);
		SearchView search = searchView(map);
		search.setQuery("la", false);
		search.setQuery("", false);
		assertCentre(28.3, -16.5, 10);
	}

	@Test
	public void tappingAMarkerThenAcceptOpensItsDetails() {
		ItemizedOverlay<?> markers = (ItemizedOverlay<?>) mapView.getOverlays().get(0);
		GeoPoint viña = markers.getItem(1).getPoint();
		assertTrue(markers.onTap(viña, mapView));
		assertEquals("Casa La Viña", message(latestDialog()));
		clickYes(latestDialog());

		Intent details = shadowOf(map).getNextStartedActivity();
		assertEquals(GuachincheDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("2", details.getStringExtra("guachinche_id"));
		assertEquals(28.4061, details.getDoubleExtra("guachinche_latitude", 0), 0);
	}
}
