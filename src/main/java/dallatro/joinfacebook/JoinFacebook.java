/*
 * Keeps the activity it is given and builds a fresh dialog on each show call, reading its texts
 * from string resources. The page address is a constant and is only turned into a view intent when
 * the positive button is pressed.
 */
package dallatro.joinfacebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import dallatro.splashscreen.R;

/**
 * Invites the user to the app's Facebook page; yes opens the page, no just closes the dialog.
 */
public class JoinFacebook {

	private static final String FACEBOOK_PAGE = "https://www.facebook.com/appaccount";

	private Activity activity;

	public JoinFacebook(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.app_name))
				.setMessage(activity.getString(R.string.join_facebook_message))
				.setIcon(R.drawable.info_icon)
				.setPositiveButton(activity.getString(R.string.info_dialog_yes_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The system chooses which installed app handles a view intent for this
						// https URI.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_PAGE)));
					}
				})
				.setNegativeButton(activity.getString(R.string.info_dialog_no_button), null)
				.create()
				.show();
	}
}
