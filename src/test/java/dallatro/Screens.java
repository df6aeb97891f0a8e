package dallatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;

import com.actionbarsherlock.widget.SearchView;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import dallatro.comments.AddCommentActivity;
import dallatro.splashscreen.R;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do as the user and the window would: menus, dialogs, waiting for the app's tasks. */
public class Screens {

	/** The options menu, built and prepared as the window does it. */
	public static Menu optionsMenu(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** The item with that id, or with that title, in the menu or its submenus. */
	public static MenuItem item(Menu menu, Object idOrTitle) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (idOrTitle.equals(item.getItemId()) || idOrTitle.equals(String.valueOf(item.getTitle()))) {
				return item;
			}
			MenuItem inSubMenu = item.hasSubMenu() ? item(item.getSubMenu(), idOrTitle) : null;
			if (inSubMenu != null) {
				return inSubMenu;
			}
		}
		return null;
	}

	public static MenuItem select(Activity activity, Object idOrTitle) {
		MenuItem item = item(optionsMenu(activity), idOrTitle);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		return item;
	}

	/** The search box of the action bar (ActionBarSherlock wraps it for the native bar). */
	public static SearchView searchView(Activity activity) {
		return (SearchView) ((ViewGroup) item(optionsMenu(activity), "Search").getActionView()).getChildAt(0);
	}

	public static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	public static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static void clickYes(AlertDialog dialog) {
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Runs the main looper until the app's background work has led to the condition. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity that the screen starts, once its background work has started it. */
	public static Intent nextStarted(Activity activity) {
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Requests that the server of replaceAppServer has received. */
	public static final AtomicInteger asked = new AtomicInteger();

	/**
	 * Takes the stand-in app server off the air and answers every http request with that body, once
	 * the latch is let go; restoreAppServer brings the stand-in back.
	 */
	public static HttpServer replaceAppServer(String body, CountDownLatch letGo) throws Exception {
		StandIns.stopAppServer();
		asked.set(0);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			try {
				letGo.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void restoreAppServer(HttpServer server) throws Exception {
		server.stop(0);
		StandIns.startAppServer();
	}

	/** Posts a comment as a user does it on the add-comment screen, and waits for the server's answer. */
	public static AddCommentActivity postComment(String guachincheId, String user, String comment, float stars) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddCommentActivity.class).putExtra("guachinche_id", guachincheId);
		AddCommentActivity screen = Robolectric.buildActivity(AddCommentActivity.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.editTextUserName)).setText(user);
		((EditText) screen.findViewById(R.id.editTextUserEmail)).setText(user.toLowerCase() + "@mail.example");
		((EditText) screen.findViewById(R.id.editTextCommentContent)).setText(comment);
		((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(stars);
		AlertDialog before = latestDialog();
		screen.findViewById(R.id.buttonSend).performClick();
		waitUntil(() -> latestDialog() != before && !(latestDialog() instanceof ProgressDialog));
		assertEquals(screen.getString(R.string.info_dialog_add_comment_message), message(latestDialog()));
		return screen;
	}
}
