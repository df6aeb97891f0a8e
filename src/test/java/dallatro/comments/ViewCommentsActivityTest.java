package dallatro.comments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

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

/** Job 12: the comments of a guachinche. */
@RunWith(RobolectricTestRunner.class)
public class ViewCommentsActivityTest {

	@Before
	public void setUp() {
		StandIns.start();
	}

	/**
	 * Used by other tests too; returns only after the screen has set its list adapter, which
	 * happens once the comments have loaded.
	 */
	static ViewCommentsActivity comments(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewCommentsActivity.class).putExtra("guachinche_id", id);
		ViewCommentsActivity screen = Robolectric.buildActivity(ViewCommentsActivity.class, intent).setup().get();
		waitUntil(() -> screen.getListAdapter() != null);
		return screen;
	}

	@Test
	public void listsTheCommentsWithTheirDateAndSearchesThemByUser() {
		// Marta posts first and row 0 is expected to be hers, so rows keep posting order.
		postComment("5", "Marta", "Las papas, de diez", 5);
		postComment("5", "Pedro", "Bien", 3);
		ViewCommentsActivity screen = comments("5");

		ListAdapter rows = screen.getListAdapter();
		assertEquals(2, rows.getCount());
		View first = rows.getView(0, null, screen.getListView());
		assertEquals("Marta", ((TextView) first.findViewById(R.id.idUserName)).getText().toString());
		// Two-digit day and month, four-digit year, then hours, minutes and seconds: 19
		// characters.
		assertTrue(((TextView) first.findViewById(R.id.idDate)).getText().toString().matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));

		// Submit false filters as typing does; lower-case "pe" matching "Pedro" but not "Marta"
		// leaves one row and shows the filter ignores case.
		searchView(screen).setQuery("pe", false);
		assertEquals(1, screen.getListAdapter().getCount());
		assertEquals("Pedro", ((Comment) screen.getListAdapter().getItem(0)).getUserName());

		// A fresh row view is built for filtered row 0, Pedro's, and its more button must start
		// the detail screen carrying his 3 stars as the string "3.0".
		screen.getListAdapter().getView(0, null, screen.getListView()).findViewById(R.id.moreButton).performClick();
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CommentDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("3.0", detail.getStringExtra("rating_stars"));

		select(screen, R.id.menu_add_comment);
		assertEquals("5", shadowOf(screen).getNextStartedActivity().getStringExtra("guachinche_id"));
	}

	@Test
	public void searchesNamesLongerThanTheDateAndDatesLongerThanTheName() {
		// Names of 22 and 25 characters are longer than the 19-character date and "Ana" is
		// shorter, so the filter is exercised on both sides.
		postComment("1", "Maria del Carmen Perez", "Muy buena carne", 4);
		postComment("1", "Francisco Javier Gonzalez", "Volveremos", 3);
		postComment("1", "Ana", "Rico", 5);
		ViewCommentsActivity screen = comments("1");

		searchView(screen).setQuery("Maria del Carmen Perez", false);
		assertEquals(1, screen.getListAdapter().getCount());

		// The first 10 characters are the day part; the three comments are posted moments apart,
		// so the day matches all three.
		String day = ((Comment) screen.getListAdapter().getItem(0)).getDate().substring(0, 10);
		searchView(screen).setQuery(day, false);
		assertEquals(3, screen.getListAdapter().getCount());
	}

	@Test
	public void aGuachincheWithoutCommentsSaysSo() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewCommentsActivity.class).putExtra("guachinche_id", "2");
		ViewCommentsActivity screen = Robolectric.buildActivity(ViewCommentsActivity.class, intent).setup().get();
		// Waits for the progress dialog to give way to the next dialog, which must be the
		// no-comments alert.
		waitUntil(() -> !(latestDialog() instanceof ProgressDialog));
		assertEquals(screen.getString(R.string.alert_dialog_error_no_comments), message(latestDialog()));
	}
}
