package dallatro.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import dallatro.splashscreen.R;

/**
 * The app's common dialogs. Screens create it in a field initialiser, so the constructor only keeps
 * the context; resources are read when a dialog is shown.
 */
public class Dialogs {

	private Context context;

	public Dialogs(Context context) {
		this.context = context;
	}

	//Warning dialog with a single accept button
	public void showAlertDialogOneButton(String message) {
		showOneButtonDialog(message, R.drawable.warning_icon);
	}

	//Information dialog with a single accept button
	public void showInfoDialog(String message) {
		showOneButtonDialog(message, R.drawable.info_icon);
	}

	private void showOneButtonDialog(String message, int icon) {
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.app_name))
				.setMessage(message)
				.setIcon(icon)
				.setPositiveButton(context.getString(R.string.alert_dialog_accept_button), null)
				.create()
				.show();
	}

	//Warning dialog whose first button opens the wireless settings
	public void showConnectionSettingsAlertDialog(String message) {
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.app_name))
				.setMessage(message)
				.setIcon(R.drawable.warning_icon)
				.setPositiveButton(context.getString(R.string.settings_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				})
				.setNegativeButton(context.getString(R.string.cancel_button), null)
				.create()
				.show();
	}
}
