package dallatro.guachinchedetails;

import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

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

/** Job 9: the details of a guachinche, as the map, the name search and the ranking open them. */
@RunWith(RobolectricTestRunner.class)
public class GuachincheDetailsActivityTest {

	@Before
	public void setUp() {
		StandIns.start();
	}

	static ActivityController<GuachincheDetailsActivity> details(String id, String name) {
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
		waitUntil(() -> rating.getRating() == 3.0f);

		screen.findViewById(R.id.buttonFavorite).performClick();
		assertEquals(screen.getString(R.string.guachinche_added), message(latestDialog()));
		screen.findViewById(R.id.buttonFavorite).performClick();
		assertEquals(screen.getString(R.string.guachinche_in_favorites_list), message(latestDialog()));
		controller.destroy();
	}
}
