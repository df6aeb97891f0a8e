package dallatro.comments;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import dallatro.guachinchedetails.GuachincheDetailsActivity;
import dallatro.guachinchedetails.GuachincheDetailsActivityTest;
import dallatro.splashscreen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standins.StandIns;

import static dallatro.Screens.*;
import static org.junit.Assert.*;

/** Job 13: adding a comment from the comments screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class AddCommentActivityTest {

	@Before
	public void setUp() {
		StandIns.start();
	}

	@Test
	public void withoutStarsItAlerts() {
		// Name and content are filled but email and stars are not, and the alert must be the
		// empty-field one.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddCommentActivity.class).putExtra("guachinche_id", "4");
		AddCommentActivity screen = Robolectric.buildActivity(AddCommentActivity.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.editTextUserName)).setText("Nuria");
		((EditText) screen.findViewById(R.id.editTextCommentContent)).setText("Sin estrellas");
		screen.findViewById(R.id.buttonSend).performClick();
		assertEquals(screen.getString(R.string.alert_dialog_empty_field_message), message(latestDialog()));
	}

	@Test
	public void aPostedCommentIsListedAndMovesTheRating() {
		// postComment already waits for the server's confirmation, so the comment exists before
		// the other screens load.
		postComment("4", "Nuria", "El mejor escaldón", 5);

		ViewCommentsActivity comments = ViewCommentsActivityTest.comments("4");
		// Row 0 must be this comment.
		assertEquals("Nuria", ((Comment) comments.getListAdapter().getItem(0)).getUserName());

		ActivityController<GuachincheDetailsActivity> details = GuachincheDetailsActivityTest.details("4", "Guachinche Los Almendros");
		RatingBar rating = (RatingBar) details.get().findViewById(R.id.ratingBar);
		// waitUntil pumps the main looper until the loaded rating reads 5.0 or 20 seconds pass.
		waitUntil(() -> rating.getRating() == 5.0f);
		// The controller is kept so the details screen can be destroyed once the check passes.
		details.destroy();
	}
}
