/*
 * Opens the information screen and checks in one pass that its text carries at least one URL link,
 * that the video button fires a view intent for a YouTube address, that the contact button wraps a
 * mail intent in a chooser with one recipient, and that the favourites menu entry starts that
 * screen.
 */
package dallatro.dashboard;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import dallatro.guachinchedetails.ViewMyFavoritesActivity;
import dallatro.splashscreen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.StandIns;

import static dallatro.Screens.select;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationInformationActivityTest {

	@Before
	public void setUp() {
		StandIns.start();
	}

	@Test
	public void showsLinkedTextAndItsButtonsAndMenuFire() {
		ApplicationInformationActivity info = Robolectric.buildActivity(ApplicationInformationActivity.class).setup().get();

		TextView text = (TextView) info.findViewById(R.id.informationTextView);
		// Links exist only when the text is a Spanned with URLSpan spans; plain text would fail
		// this cast.
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
		assertTrue(links.length > 0);

		info.findViewById(R.id.viewVideoButton).performClick();
		Intent video = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertTrue(video.getDataString().startsWith("http://www.youtube.com/"));

		info.findViewById(R.id.contactUsButton).performClick();
		Intent chooser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real intent in EXTRA_INTENT; message/rfc822 is the MIME type
		// used for mail.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "contact@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		select(info, info.getString(R.string.my_favorites));
		assertEquals(ViewMyFavoritesActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}
}
