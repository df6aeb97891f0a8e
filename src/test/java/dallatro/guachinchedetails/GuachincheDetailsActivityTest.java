/*
 * Covers the details screen opened with fixed extras. details() builds the intent every test uses,
 * so the coordinates 28.4755 and -16.4352 reappear in the shared link and the directions URL.
 * Tests post comments before opening the screen, replace the server to send a bad answer, feed a
 * GPS fix, and read the local DataFramework tables. Each test destroys its controller at the end.
 */
package dallatro.guachinchedetails;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.dataframework.DataFramework;
import com.sun.net.httpserver.HttpServer;

import dallatro.comments.Comment;
import dallatro.comments.ViewCommentsActivity;
import dallatro.splashscreen.R;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standins.StandIns;

import static dallatro.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the details of a guachinche, as the map, the name search and the ranking open them. */
@RunWith(RobolectricTestRunner.class)
public class GuachincheDetailsActivityTest {

	@Before
	public void setUp() {
		StandIns.start();
	}

	/**
	 * Only id and name vary between callers; address, phones, specialty, web page and coordinates
	 * are always the same, and the activity comes back already set up.
	 */
	public static ActivityController<GuachincheDetailsActivity> details(String id, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuachincheDetailsActivity.class)
				.putExtra("guachinche_id", id)
				.putExtra("guachinche_name", name)
				.putExtra("guachinche_address", "Calle Real 1")
				.putExtra("guachinche_phones", "922 000 006")
				.putExtra("guachinche_specialty", "Carne de cabra")
				.putExtra("guachinche_webpage", "http://www.example")
				.putExtra("guachinche_latitude", 28.4755)
				.putExtra("guachinche_longitude", -16.4352);
		return Robolectric.buildActivity(GuachincheDetailsActivity.class, intent).setup();
	}

	@Test
	public void showsTheGuachincheWithTheUsersRatingAndAddsItToFavoritesOnce() {
		postComment("6", "Ana", "Muy rico", 4);
		postComment("6", "Luis", "Lento", 2);
		ActivityController<GuachincheDetailsActivity> controller = details("6", "Bodeguita Las Cañas");
		GuachincheDetailsActivity screen = controller.get();

		assertEquals("Bodeguita Las Cañas", ((TextView) screen.findViewById(R.id.textViewGuachincheName)).getText().toString());
		assertEquals(screen.getString(R.string.guachinche_phones) + ": 922 000 006",
				((TextView) screen.findViewById(R.id.textViewGuachinchePhones)).getText().toString());
		RatingBar rating = (RatingBar) screen.findViewById(R.id.ratingBar);
		// The two posted ratings, 4 and 2, are expected to show as 3.0; they arrive after the
		// screen is up, hence the wait.
		waitUntil(() -> rating.getRating() == 3.0f);

		screen.findViewById(R.id.buttonFavorite).performClick();
		assertEquals(screen.getString(R.string.guachinche_added), message(latestDialog()));
		// A second click for the same guachinche must not add it again; it answers with the
		// already-in-favorites message.
		screen.findViewById(R.id.buttonFavorite).performClick();
		assertEquals(screen.getString(R.string.guachinche_in_favorites_list), message(latestDialog()));
		controller.destroy();
	}

	@Test
	public void aRatingThatIsNotANumberIsAnError() throws Exception {
		// A latch of zero is already open, so awaiting it returns at once.
		CountDownLatch letGo = new CountDownLatch(0);
		// The replaced server answers with an empty body, which is not a number, and the screen
		// must show the HTTP connection error.
		HttpServer server = replaceAppServer("", letGo);
		try {
			ActivityController<GuachincheDetailsActivity> controller = details("6", "Bodeguita Las Cañas");
			waitUntil(() -> latestDialog() != null);
			assertEquals(controller.get().getString(R.string.alert_dialog_error_http_connection), message(latestDialog()));
			controller.destroy();
		} finally {
			restoreAppServer(server);
		}
	}

	@Test
	public void sharesAMapLinkAndNeedsALocationForDirections() {
		ActivityController<GuachincheDetailsActivity> controller = details("6", "Bodeguita Las Cañas");
		GuachincheDetailsActivity screen = controller.get();
		select(screen, R.id.menu_share_app);
		// The share menu starts a chooser, and the intent being shared is the chooser's
		// EXTRA_INTENT.
		Intent shared = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Bodeguita Las Cañas\nhttp://maps.google.com/maps?q=28.4755,-16.4352\n"));

		select(screen, R.id.menu_get_directions);
		// With no fix received yet, the directions cannot start and the screen says it cannot find
		// the location.
		assertEquals(screen.getString(R.string.alert_dialog_cannot_find_location_message), message(latestDialog()));
		controller.destroy();
	}

	@Test
	public void aFixAfterAPauseStartsTheDirections() {
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<GuachincheDetailsActivity> controller = details("2", "Casa La Viña");
		// Pausing and resuming first means the fix below must still reach the screen after it
		// resumes.
		controller.pause().resume();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(28.39);
		fix.setLongitude(-16.52);
		shadowOf(locationManager).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		select(controller.get(), R.id.menu_get_directions);
		Intent directions = shadowOf(controller.get()).getNextStartedActivity();
		// saddr is the fix and daddr the guachinche's coordinates set by details().
		assertEquals("https://maps.google.com/maps?saddr=28.39,-16.52&daddr=28.4755,-16.4352", directions.getDataString());
		controller.destroy();
	}

	@Test
	public void theMenuOpensTheGuachinchesComments() {
		postComment("3", "Carmen", "Buenas costillas", 4);
		ActivityController<GuachincheDetailsActivity> controller = details("3", "Bodega El Salado");
		select(controller.get(), R.id.menu_view_comments);
		Intent comments = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("3", comments.getStringExtra("guachinche_id"));
		ViewCommentsActivity list = Robolectric.buildActivity(ViewCommentsActivity.class, comments).setup().get();
		// The comments load after the list screen starts, so the test waits for its adapter.
		waitUntil(() -> list.getListAdapter() != null);
		assertEquals("Carmen", ((Comment) list.getListAdapter().getItem(0)).getUserName());
		controller.destroy();
	}

	@Test
	public void tappingTheVisitedMarkSavesThenDeletesTheVisit() {
		ActivityController<GuachincheDetailsActivity> controller = details("1", "Guachinche El Lagar");
		ImageView mark = (ImageView) controller.get().findViewById(R.id.imageViewNoVisited);
		assertEquals(R.drawable.no_visited_icon, shadowOf(mark.getDrawable()).getCreatedFromResId());

		mark.performClick();
		// The click stores one row in the visited table with the guachinche's name and swaps the
		// icon at once.
		assertEquals(1, DataFramework.getInstance().getEntityList("visited").size());
		assertEquals("Guachinche El Lagar", DataFramework.getInstance().getEntityList("visited").get(0).getString("name"));
		assertEquals(R.drawable.visited_icon, shadowOf(mark.getDrawable()).getCreatedFromResId());
		controller.destroy();

		// A new screen for the same id reads the visit back, so the mark starts as visited;
		// clicking then removes the row and restores the first icon.
		controller = details("1", "Guachinche El Lagar");
		mark = (ImageView) controller.get().findViewById(R.id.imageViewNoVisited);
		assertEquals(R.drawable.visited_icon, shadowOf(mark.getDrawable()).getCreatedFromResId());
		mark.performClick();
		assertEquals(0, DataFramework.getInstance().getEntityList("visited").size());
		assertEquals(R.drawable.no_visited_icon, shadowOf(mark.getDrawable()).getCreatedFromResId());
		controller.destroy();
	}
}
