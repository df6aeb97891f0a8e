/*
 * Tests the comment detail screen. Built from an intent with the five comment extras, each text
 * view must show its label resource, a colon, a space and the value, and the rating bar must show
 * the stars and ignore a tap. A second test opens the screen with no extras and checks that two
 * menu entries, found by title, start the ranking and favourites screens.
 */
package dallatro.comments;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RatingBar;
import android.widget.TextView;

import dallatro.guachinchedetails.ViewMyFavoritesActivity;
import dallatro.ranking.ViewRankingActivity;
import dallatro.splashscreen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.StandIns;

import static dallatro.Screens.select;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentDetailActivityTest {

	@Before
	public void setUp() {
		StandIns.start();
	}

	@Test
	public void showsTheLabelledCommentWithReadOnlyStars() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentDetailActivity.class)
				.putExtra("user_name", "Ana")
				.putExtra("user_email", "ana@mail.example")
				.putExtra("comment_content", "Buen vino")
				.putExtra("date", "05-03-2026 13:00:00")
				.putExtra("rating_stars", "4.0");
		// setup runs create, start and resume, so the views are filled before they are read.
		CommentDetailActivity detail = Robolectric.buildActivity(CommentDetailActivity.class, intent).setup().get();

		assertEquals(detail.getString(R.string.user_name_comment) + ": Ana", text(detail, R.id.textViewUserName));
		assertEquals(detail.getString(R.string.user_email_comment) + ": ana@mail.example", text(detail, R.id.textViewUserEmail));
		assertEquals(detail.getString(R.string.comment_content) + ": Buen vino", text(detail, R.id.textViewCommentContent));
		assertEquals(detail.getString(R.string.date_comment) + ": 05-03-2026 13:00:00", text(detail, R.id.textViewDate));

		RatingBar stars = (RatingBar) detail.findViewById(R.id.ratingBar);
		// The stars arrive as the string "4.0" and must show as the float 4.
		assertEquals(4.0f, stars.getRating(), 0);
		// A down and up at (1,1), at the bar's left edge, would drop an editable bar to a low
		// rating; a rating still at 4 shows the bar is indicator-only.
		long now = SystemClock.uptimeMillis();
		stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(4.0f, stars.getRating(), 0);
	}

	@Test
	public void theMoreMenuOpensTheRankingAndTheFavorites() {
		// No extras at all: the menu must work even with no comment to show.
		CommentDetailActivity detail = Robolectric.buildActivity(CommentDetailActivity.class).setup().get();
		select(detail, detail.getString(R.string.ranking));
		assertEquals(ViewRankingActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		select(detail, detail.getString(R.string.my_favorites));
		assertEquals(ViewMyFavoritesActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Text of the TextView with that id, as a String for equality checks.
	 */
	private static String text(CommentDetailActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}
}
