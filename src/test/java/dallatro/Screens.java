package dallatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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
}
