/*
 * Checks the favorites list against rows written straight into the local database. setUp opens
 * DataFramework, saves two entries to the guachinches table and closes it again before any screen
 * is built. The test reads both rows and empties the list through the trash menu and its
 * confirmation. It then builds the screen again from the intent it started and expects no rows.
 */
package dallatro.guachinchedetails;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.dataframework.DataFramework;
import com.android.dataframework.Entity;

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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewMyFavoritesActivityTest {

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		// Saving goes through the open database, which is closed again before any screen is built.
		DataFramework.getInstance().open(RuntimeEnvironment.getApplication(), "dallatro.splashscreen");
		for (String name : new String[] { "Casa La Viña", "Guachinche El Lagar" }) {
			Entity favorite = new Entity("guachinches");
			favorite.setValue("name", name);
			favorite.setValue("address", "Dirección: Camino de " + name);
			favorite.save();
		}
		DataFramework.getInstance().close();
	}

	@Test
	public void listsTheSavedFavoritesAndTrashEmptiesThemAfterAsking() {
		ActivityController<ViewMyFavoritesActivity> controller = Robolectric.buildActivity(ViewMyFavoritesActivity.class).setup();
		ViewMyFavoritesActivity favorites = controller.get();
		ListAdapter rows = favorites.getListView().getAdapter();
		assertEquals(2, rows.getCount());
		// Rows keep insertion order, so row 1 is Guachinche El Lagar; getView builds that row's
		// view so its text can be read.
		android.view.View row = rows.getView(1, null, favorites.getListView());
		assertEquals("Guachinche El Lagar", ((TextView) row.findViewById(R.id.idFavoriteName)).getText().toString());
		assertEquals("Dirección: Camino de Guachinche El Lagar", ((TextView) row.findViewById(R.id.idFavoriteAddress)).getText().toString());

		select(favorites, R.id.menu_trash);
		assertEquals(favorites.getString(R.string.delete_all_favorites), message(latestDialog()));
		clickYes(latestDialog());
		// Accepting finishes the screen and starts it again; building the new screen from that
		// intent shows the now empty list.
		assertTrue(favorites.isFinishing());
		Intent reload = shadowOf(favorites).getNextStartedActivity();
		ActivityController<ViewMyFavoritesActivity> reloaded = Robolectric.buildActivity(ViewMyFavoritesActivity.class, reload).setup();
		assertEquals(0, reloaded.get().getListView().getAdapter().getCount());
		controller.destroy();
		reloaded.destroy();
	}
}
