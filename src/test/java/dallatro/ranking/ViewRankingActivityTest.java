/*
 * Checks the ranking screen against comments posted to the app server. It covers the rating order,
 * the comment-count order, the list kept when the server is gone and opening a row's details. It
 * also covers the errors when a row's guachinche cannot be fetched, and a fetch cancelled before
 * the filter changes. names turns an adapter into the guachinche names it shows so orders can be
 * compared. Tests that stop or replace the server put it back in a finally block.
 */
package dallatro.ranking;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import dallatro.guachinchedetails.GuachincheDetailsActivity;
import dallatro.splashscreen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standins.StandIns;

import static dallatro.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the ranking, by rating and by number of comments. */
@RunWith(RobolectricTestRunner.class)
public class ViewRankingActivityTest {

	@Before
	public void setUp() {
		StandIns.start();
	}

	private static List<String> names(ListAdapter rows) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			names.add(((Ranking) rows.getItem(i)).getNameGuachinche());
		}
		return names;
	}

	@Test
	public void listsBothRankingsInTheirOrderAndARowOpensItsDetails() throws Exception {
		postComment("7", "Ana", "Excelente", 5);
		postComment("8", "Luis", "Flojo", 1);
		postComment("8", "Eva", "Regular", 1);
		ViewRankingActivity ranking = Robolectric.buildActivity(ViewRankingActivity.class).setup().get();
		waitUntil(() -> ranking.getListAdapter() != null);
		ListAdapter byRating = ranking.getListAdapter();
		assertEquals(8, byRating.getCount());
		for (int i = 1; i < byRating.getCount(); i++) {
			// Each rating must be no lower than the one after it.
			assertTrue(Float.valueOf(((Ranking) byRating.getItem(i - 1)).getRating()) >= Float.valueOf(((Ranking) byRating.getItem(i)).getRating()));
		}
		// By rating Guachinche El Drago leads Casa Abona; by comments, where Casa Abona shows 2,
		// the order flips.
		assertTrue(names(byRating).indexOf("Guachinche El Drago") < names(byRating).indexOf("Casa Abona"));

		select(ranking, ranking.getString(R.string.filter_comments_ranking));
		// Switching filters sets a new adapter, so the test waits until it differs from the rating
		// one.
		waitUntil(() -> ranking.getListAdapter() != byRating);
		List<String> byComments = names(ranking.getListAdapter());
		assertTrue(byComments.indexOf("Casa Abona") < byComments.indexOf("Guachinche El Drago"));
		assertEquals(ranking.getString(R.string.comments) + ": 2", ((Ranking) ranking.getListAdapter().getItem(byComments.indexOf("Casa Abona"))).getUsers());

		StandIns.stopAppServer();
		try {
			select(ranking, ranking.getString(R.string.filter_rating_ranking));
			// With the server stopped, switching back must still show the same names in the same
			// order, so the rating list is kept from the first fetch.
			assertEquals(names(byRating), names(ranking.getListAdapter()));
		} finally {
			StandIns.startAppServer();
		}

		int drago = names(byRating).indexOf("Guachinche El Drago");
		// The row's view is built with getView and its idViewGuachinche child is clicked, which
		// must open the details with that guachinche's name and coordinates.
		ranking.getListAdapter().getView(drago, null, ranking.getListView()).findViewById(R.id.idViewGuachinche).performClick();
		Intent details = nextStarted(ranking);
		assertEquals(GuachincheDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("Guachinche El Drago", details.getStringExtra("guachinche_name"));
		assertEquals(28.3658, details.getDoubleExtra("guachinche_latitude", 0), 0);
	}

	@Test
	public void aRowWhoseGuachincheCannotBeFetchedSaysSo() throws Exception {
		ViewRankingActivity ranking = Robolectric.buildActivity(ViewRankingActivity.class).setup().get();
		waitUntil(() -> ranking.getListAdapter() != null);
		StandIns.stopAppServer();
		try {
			ranking.getListAdapter().getView(0, null, ranking.getListView()).findViewById(R.id.idViewGuachinche).performClick();
			// The row fetch runs behind a progress dialog; once that is gone, the error alert is
			// the latest dialog.
			waitUntil(() -> !(latestDialog() instanceof ProgressDialog));
			assertEquals(ranking.getString(R.string.alert_dialog_error_retrieving_ranking), message(latestDialog()));
		} finally {
			StandIns.startAppServer();
		}

		// The server no longer has the row's guachinche: it answers with no rows.
		HttpServer server = replaceAppServer("[]", new CountDownLatch(0));
		try {
			ranking.getListAdapter().getView(0, null, ranking.getListView()).findViewById(R.id.idViewGuachinche).performClick();
			waitUntil(() -> !(latestDialog() instanceof ProgressDialog));
			assertEquals(ranking.getString(R.string.alert_dialog_error_retrieving_guachinche_info), message(latestDialog()));
			assertNull(shadowOf(ranking).getNextStartedActivity());
		} finally {
			restoreAppServer(server);
		}
	}

	@Test
	public void aFetchCancelledBeforeTheFilterSwitchFillsOnlyItsOwnRanking() throws Exception {
		CountDownLatch letGo = new CountDownLatch(1);
		// The replaced server holds its one-row answer until letGo is counted down, keeping the
		// first fetch in flight.
		HttpServer server = replaceAppServer("[{\"id_guachinche\":\"1\",\"name_guachinche\":\"Guachinche El Lagar\",\"users\":\"1\",\"rating\":\"4\"}]", letGo);
		try {
			ViewRankingActivity ranking = Robolectric.buildActivity(ViewRankingActivity.class).setup().get();
			// Waits until the first request has reached the server before cancelling its progress
			// dialog.
			waitUntil(() -> asked.get() == 1);
			latestDialog().cancel();
			ShadowLooper.idleMainLooper();
			select(ranking, ranking.getString(R.string.filter_comments_ranking));
			// The answer is released only after the filter switch, and the list finally shown must
			// hold exactly that one row.
			letGo.countDown();
			waitUntil(() -> ranking.getListAdapter() != null);
			assertEquals(1, ranking.getListAdapter().getCount());
		} finally {
			restoreAppServer(server);
		}
	}
}
