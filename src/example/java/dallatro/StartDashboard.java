package dallatro;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import dallatro.dashboard.DashboardActivity;
import dallatro.splashscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standins.StandIns;

/**
 * The start: does the launcher's part on Robolectric, the app's host here. It brings up the
 * stand-ins, starts DashboardActivity as Android would and prints what the screen shows.
 * Run with: mvn -q test -Dtest=StartDashboard
 */
@RunWith(RobolectricTestRunner.class)
public class StartDashboard {

	@Test
	public void start() {
		StandIns.start();
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

		System.out.println("Título: " + dashboard.getSupportActionBar().getTitle());
		ViewGroup buttons = (ViewGroup) dashboard.findViewById(R.id.linearLayout);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View child = buttons.getChildAt(i);
			if (child instanceof Button) {
				System.out.println("Botón: " + ((Button) child).getText());
			}
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("Diálogo: " + org.robolectric.Shadows.shadowOf(dialog).getMessage());
	}
}
