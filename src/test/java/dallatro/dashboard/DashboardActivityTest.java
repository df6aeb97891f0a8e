/*
 * Tests the dashboard on start, back, menu and lifecycle. A MediaPlayer create listener stores
 * each player the screen creates in the tune field, so tests can read whether it is playing.
 * Ringer mode decides the expected behaviour: normal mode must play and let the menu silence it,
 * silent mode must never play and only warn, and destroying the screen must release the player.
 */
package dallatro.dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MenuItem;
import android.widget.Button;

import dallatro.guachinchedetails.ViewMyFavoritesActivity;
import dallatro.splashscreen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import standins.StandIns;

import static dallatro.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

	/**
	 * Null until the screen creates a player; each new player overwrites it.
	 */
	private MediaPlayer tune;

	@Before
	public void setUp() {
		StandIns.start();
		// Registered before any screen starts, so the first player is caught.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> tune = player);
	}

	private DashboardActivity start() {
		return Robolectric.buildActivity(DashboardActivity.class).setup().get();
	}

	@Test
	public void startShowsTheDashboardInvitesToFacebookAndPlaysTheTune() {
		DashboardActivity dashboard = start();

		assertEquals(dashboard.getString(R.string.menu_title), dashboard.getSupportActionBar().getTitle());
		assertEquals(dashboard.getString(R.string.add_guachinche), ((Button) dashboard.findViewById(R.id.button4)).getText().toString());
		// Playback is awaited by pumping the looper; after that the invitation is the latest
		// dialog shown.
		waitUntil(() -> tune != null && tune.isPlaying());

		AlertDialog invitation = latestDialog();
		assertEquals(dashboard.getString(R.string.join_facebook_message), message(invitation));
		clickYes(invitation);
		// Yes on the invitation must start a view intent for the page JoinFacebook opens.
		Intent page = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().startsWith("https://www.facebook.com/"));
	}

	@Test
	public void backAsksBeforeExitingAndNoStays() {
		DashboardActivity dashboard = start();

		dashboard.onBackPressed();
		AlertDialog question = latestDialog();
		assertEquals(dashboard.getString(R.string.info_dialog_exit_message), message(question));
		// No keeps the activity alive; the second round's yes must then finish it.
		click(question, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dashboard.isFinishing());

		dashboard.onBackPressed();
		clickYes(latestDialog());
		assertTrue(dashboard.isFinishing());
	}

	@Test
	public void menuOpensInformationSilencesTheTuneAndOpensFavorites() {
		DashboardActivity dashboard = start();
		waitUntil(() -> tune != null && tune.isPlaying());

		select(dashboard, R.id.information);
		assertEquals(ApplicationInformationActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

		MenuItem silence = select(dashboard, R.id.silence);
		assertFalse(tune.isPlaying());
		// Silencing stops the tune and swaps the icon, checked by the drawable resource the icon
		// was created from.
		assertEquals(R.drawable.ic_ab_soundoff, shadowOf(silence.getIcon()).getCreatedFromResId());

		select(dashboard, dashboard.getString(R.string.my_favorites));
		assertEquals(ViewMyFavoritesActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void silenceOutsideNormalRingerModeOnlyWarnsAndClosingReleasesTheTune() {
		AudioManager audio = (AudioManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Set before the screen starts, so the screen sees silent mode when it is created.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
		DashboardActivity dashboard = controller.get();

		// In silent mode a player exists but is not playing, and the icon already shows sound-off.
		assertFalse(tune.isPlaying());
		assertEquals(R.drawable.ic_ab_soundoff, shadowOf(item(optionsMenu(dashboard), R.id.silence).getIcon()).getCreatedFromResId());
		select(dashboard, R.id.silence);
		// Here silence only shows the silent-or-vibrate warning.
		assertEquals(dashboard.getString(R.string.alert_dialog_silent_vibrate), message(latestDialog()));

		// Pause, stop and destroy run in the order Android uses; END is the state MediaPlayer
		// enters once released.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(tune).getState());
	}
}
