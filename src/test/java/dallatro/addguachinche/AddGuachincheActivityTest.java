package dallatro.addguachinche;

import android.widget.EditText;

import dallatro.dashboard.DashboardActivity;
import dallatro.splashscreen.R;

import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.StandIns;

import static dallatro.Screens.*;
import static org.junit.Assert.*;

/** Job 8: dashboard button4, the form's text mailed to the app's inbox. */
@RunWith(RobolectricTestRunner.class)
public class AddGuachincheActivityTest {

	@Before
	public void setUp() {
		StandIns.start();
	}

	@Test
	public void mailsTheFormToTheAppsInbox() throws Exception {
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dashboard.findViewById(R.id.button4).performClick();
		AddGuachincheActivity form = Robolectric.buildActivity(AddGuachincheActivity.class, nextStarted(dashboard)).setup().get();
		((EditText) form.findViewById(R.id.editTextGuachincheName)).setText("Guachinche La Higuera");
		((EditText) form.findViewById(R.id.editTextGuachincheTown)).setText("Tegueste");
		int before = StandIns.greenMail().getReceivedMessages().length;

		form.findViewById(R.id.buttonSend).performClick();

		// Read right after the click with no wait, so the send must finish before performClick
		// returns.
		assertEquals(form.getString(R.string.info_dialog_ok_send_message), message(latestDialog()));
		MimeMessage[] received = StandIns.greenMail().getReceivedMessages();
		assertEquals(before + 1, received.length);
		// CRLF breaks are normalised; the untouched address field must still show as an empty
		// Dirección line between name and town.
		String text = ((String) received[before].getContent()).replace("\r\n", "\n");
		assertTrue(text, text.startsWith("Nombre: Guachinche La Higuera\nDirección: \nMunicipio: Tegueste\n"));
		assertEquals("app.inbox@mail.example", received[before].getAllRecipients()[0].toString());
	}
}
