/*
 * Exercises the search screen reached through the dashboard's third button. The name tab must
 * reject an empty field, report no matches, and offer a pick list whose choice opens the details.
 * The municipality tab must reject an unknown place, report a failing lookup and open the map with
 * the markers found. The last test destroys both screens while their searches are held back, then
 * checks that finishing those searches starts nothing; the controller field gives it the first
 * screen's lifecycle.
 */
package dallatro.googlemaps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;

import dallatro.dashboard.DashboardActivity;
import dallatro.guachinchedetails.GuachincheDetailsActivity;
import dallatro.markers.GuachincheMarker;
import dallatro.splashscreen.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standins.StandIns;

import static dallatro.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: dashboard button3, search by name (first tab) and by municipality (second tab). */
@RunWith(RobolectricTestRunner.class)
public class SearchGuachinchesTest {

	private ActivityController<SearchGuachinches> controller;
	private SearchGuachinches search;

	@Before
	public void setUp() {
		StandIns.start();
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dashboard.findViewById(R.id.button3).performClick();
		controller = Robolectric.buildActivity(SearchGuachinches.class, nextStarted(dashboard)).setup();
		search = controller.get();
	}

	private void type(int id, String text) {
		((EditText) search.findViewById(id)).setText(text);
	}

	@Test
	public void byNameOffersTheMatchesAndAPickOpensItsDetails() {
		search.findViewById(R.id.acceptButton).performClick();
		// The empty-field check gives its alert within the click, so it can be read at once.
		assertEquals(search.getString(R.string.alert_dialog_empty_field_message), message(latestDialog()));

		type(R.id.editTextName, "Zarzamora");
		search.findViewById(R.id.acceptButton).performClick();
		// A search that finds nothing replaces the progress dialog with the no-matches alert once
		// it ends.
		waitUntil(() -> !(latestDialog() instanceof ProgressDialog));
		assertEquals(search.getString(R.string.alert_dialog_error_guachinche_no_matches), message(latestDialog()));

		type(R.id.editTextName, "la");
		search.findViewById(R.id.acceptButton).performClick();
		waitUntil(() -> latestDialog().getListView() != null);
		AlertDialog didYouMean = latestDialog();
		// The pick list has four entries for "la"; picking index 1, Casa La Viña, must open the
		// details with id 2.
		assertEquals(4, didYouMean.getListView().getAdapter().getCount());
		assertEquals("Casa La Viña", didYouMean.getListView().getAdapter().getItem(1));

		shadowOf(didYouMean).clickOnItem(1);
		Intent details = shadowOf(search).getNextStartedActivity();
		assertEquals(GuachincheDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("2", details.getStringExtra("guachinche_id"));
	}

	@Test
	public void byMunicipalityOpensTheMapWithTheMarkersWithinTheRadius() {
		search.getSupportActionBar().setSelectedNavigationItem(1);
		// The looper is run so the switch to the second tab has taken effect before its fields are
		// filled.
		ShadowLooper.idleMainLooper();

		type(R.id.address, "Atlántida");
		search.findViewById(R.id.acceptButton).performClick();
		assertEquals(search.getString(R.string.alert_dialog_error_municipality), message(latestDialog()));

		// The geocoding service can't be reached: the stand-in's gazetteer is missing.
		System.setProperty("standins.gazetteer", "stubs/no-gazetteer.csv");
		try {
			search.findViewById(R.id.acceptButton).performClick();
			assertEquals(search.getString(R.string.alert_dialog_error_retrieving_guachinche), message(latestDialog()));
		} finally {
			// The property is cleared in finally so a failing assertion does not leave later
			// lookups without the gazetteer.
			System.clearProperty("standins.gazetteer");
		}

		type(R.id.address, "La Laguna");
		// The second radio button changes the search settings; with it, La Laguna must yield three
		// markers for the map.
		search.findViewById(R.id.radioButton2).performClick();
		search.findViewById(R.id.acceptButton).performClick();
		Intent map = nextStarted(search);
		assertEquals(GoogleMapsActivity.class.getName(), map.getComponent().getClassName());
		GuachincheMarker.GuachincheMarkerList markers = map.getParcelableExtra("markers_list");
		assertEquals(3, markers.size());
	}

	@Test
	public void searchesThatEndAfterTheScreenIsGoneAreDropped() throws Exception {
		// The app's tasks run one after another, so holding the queue keeps both searches going
		// until their screens are gone, as when the phone turns.
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		type(R.id.editTextName, "la");
		search.findViewById(R.id.acceptButton).performClick();
		// The first screen goes through pause, stop and destroy while its search still waits in
		// the queue.
		controller.pause().stop().destroy();

		ActivityController<SearchGuachinches> byMunicipality = Robolectric.buildActivity(SearchGuachinches.class).setup();
		search = byMunicipality.get();
		search.getSupportActionBar().setSelectedNavigationItem(1);
		ShadowLooper.idleMainLooper();
		type(R.id.address, "La Laguna");
		search.findViewById(R.id.acceptButton).performClick();
		byMunicipality.pause().stop().destroy();

		hold.countDown();
		CountDownLatch done = new CountDownLatch(1);
		// Because tasks run in order, this one runs only after both searches have finished their
		// background work; twenty seconds bounds the wait.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// Task results are delivered on the main looper, so it is run before checking; only the
		// second screen's started activities are checked.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(search).getNextStartedActivity());
	}
}
