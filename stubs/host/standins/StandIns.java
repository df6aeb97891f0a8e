/*
 * The host's part (Robolectric stands in for Android here): the one place that brings up what the
 * app needs from outside before a screen starts.
 */
package standins;

import dallatro.splashscreen.R;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class StandIns {

	/** Called before each test and by the start example; safe to call again. */
	public static synchronized void start() {
		// Robolectric's MediaPlayer plays only media that its shadow knows: the dashboard's tune,
		// one second long.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://dallatro.splashscreen/" + R.raw.folia_guachapp),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}
}
