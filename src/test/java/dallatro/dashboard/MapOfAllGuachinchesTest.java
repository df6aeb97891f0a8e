/*
 * Drives the dashboard's first button under Robolectric. The click should start the map screen
 * with the downloaded markers, and a second click with the app server stopped should still hand
 * over the same eight markers. Disabled Wi-Fi should lead to a dialog offering the wireless
 * settings, and a failed download should end in the error alert. Each test builds its own
 * dashboard, and any test that stops the app server starts it again in a finally block.
 */
package dallatro.dashboard;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Spinner;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import dallatro.googlemaps.GoogleMapsActivity;
import dallatro.markers.GuachincheMarker;
import dallatro.splashscreen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.StandIns;

import static dallatro.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: dashboard button1 downloads the markers and opens the map with them. */
@RunWith(RobolectricTestRunner.class)
public class MapOfAllGuachinchesTest {

	@Before
	public void setUp() {
		StandIns.start();
	}

	@Test
	public void opensTheMapWithEveryMarkerThenUsesTheCachedList() throws Exception {
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dashboard.findViewById(R.id.button1).performClick();
		Intent map = nextStarted(dashboard);
		assertEquals(GoogleMapsActivity.class.getName(), map.getComponent().getClassName());

		// The map is built from the very intent the dashboard started, so the markers it shows are
		// the ones the dashboard passed on.
		GoogleMapsActivity mapScreen = Robolectric.buildActivity(GoogleMapsActivity.class, map).setup().get();
		ItemizedOverlay<?> markers = (ItemizedOverlay<?>) ((MapView) mapScreen.findViewById(R.id.mapView)).getOverlays().get(0);
		assertEquals(8, markers.size());
		// The spinner holds one entry more than there are markers: eight markers give a count of
		// nine.
		assertEquals(1 + 8, ((Spinner) mapScreen.findViewById(R.id.spinner1)).getCount());

		// With the server stopped a new download cannot succeed, so eight markers here can only
		// come from the list kept after the first click.
		StandIns.stopAppServer();
		try {
			dashboard.findViewById(R.id.button1).performClick();
			GuachincheMarker.GuachincheMarkerList cached = nextStarted(dashboard).getParcelableExtra("markers_list");
			assertEquals(8, cached.size());
		} finally {
			StandIns.startAppServer();
		}
	}

	@Test
	public void withTheRadiosOffItOffersTheWirelessSettings() {
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		((WifiManager) dashboard.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		dashboard.findViewById(R.id.button1).performClick();
		assertEquals(dashboard.getString(R.string.wifi_and_3g_off), message(latestDialog()));
		clickYes(latestDialog());
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(dashboard).getNextStartedActivity().getAction());
	}

	@Test
	public void aFailedDownloadShowsTheErrorAlert() throws Exception {
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		StandIns.stopAppServer();
		try {
			dashboard.findViewById(R.id.button1).performClick();
			String error = dashboard.getString(R.string.alert_dialog_error_retrieving_guachinches);
			// The alert appears after the download attempt fails, not within performClick, so the
			// test waits for its message rather than reading it at once.
			waitUntil(() -> message(latestDialog()).equals(error));
		} finally {
			StandIns.startAppServer();
		}
	}
}
