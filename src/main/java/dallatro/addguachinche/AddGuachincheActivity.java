/*
 * Collects nine text fields describing a guachinche and sends them as one plain-text message
 * through GMailSender when the send button is pressed, then reports success or failure in a
 * dialog. onCreate sets up analytics, the window format, a background image, the action bar and
 * the field references, and attaches the click listener that does the sending. The analytics
 * session opened in onCreate is opened again in onResume and closed and uploaded in onPause. The
 * overflow menu built in onCreateOptionsMenu is handled in onOptionsItemSelected by comparing item
 * titles. It leads to the ranking screen, but only with a usable connection, or to the favorites
 * screen.
 */
package dallatro.addguachinche;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.localytics.android.LocalyticsSession;

import dallatro.connections.ConnectionsChecks;
import dallatro.dialogs.Dialogs;
import dallatro.guachinchedetails.ViewMyFavoritesActivity;
import dallatro.ranking.ViewRankingActivity;
import dallatro.sendemail.GMailSender;
import dallatro.splashscreen.R;

public class AddGuachincheActivity extends SherlockActivity {
	
	private EditText editTextGuachincheName, editTextGuachincheAddress, editTextGuachincheTown;
	private EditText editTextGuachinchePhones, editTextGuachincheSpecialty, editTextGuachincheOpeningSeason;
	private EditText editTextGuachincheWebPage, editTextGuachincheObservations, editTextSenderEmail;
	private Button sendButton;
	/**
	 * Holds the message body; it is rebuilt from scratch on every click, so nothing from an
	 * earlier send carries over.
	 */
	private String text;
	private RelativeLayout relativeLayout;
	/**
	 * Both helpers are built at field initialization with this activity as their context, so they
	 * exist before onCreate runs and are reused for every dialog and connectivity check.
	 */
	private Dialogs dialogs = new Dialogs(AddGuachincheActivity.this);
	private ConnectionsChecks connectionsChecks = new ConnectionsChecks(AddGuachincheActivity.this);
	private LocalyticsSession localyticsSession;
	
	/**
	 * The suppression covers the BitmapDrawable(Bitmap) constructor and setBackgroundDrawable used
	 * below for the background.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Localytics analytics session
		localyticsSession = new LocalyticsSession(getApplicationContext(), getResources().getString(R.string.LOCALYTICS_APP_KEY));  
		// The session must be opened before tagEvent and upload are called on it; onResume calls
		// open again and onPause closes and uploads it.
		localyticsSession.open();
		// Tag event
		localyticsSession.tagEvent(getString(R.string.title_activity_add_guachinche));
		// Upload to script
		localyticsSession.upload();
	    
	    // 32-bit window format with dithering
	    getWindow().setFormat(PixelFormat.RGBA_8888);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		setContentView(R.layout.activity_add_guachinche);
		
		// Image dashboard background
		// Loading image in low level so we can improve the performance
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = true;
		// inScaled false decodes the image at its stored pixel size instead of scaling it to the
		// screen density, and inPurgeable lets the system reclaim the decoded pixel memory when
		// memory runs low.
		options.inScaled = false;
		options.inDither=false;
		options.inPurgeable = true;
		Bitmap preparedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dashboard_background, options);
		Drawable background = new BitmapDrawable(preparedBitmap);
		// Sets the image background
		relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		// This lookup must come after setContentView, because findViewById returns null before the
		// layout is inflated.
		relativeLayout.setBackgroundDrawable(background);
		
		// Action Bar display options and title
		ActionBar ab = getSupportActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		ab.setTitle(getString(R.string.add_guachinche));
		
		// Defining EditText
		editTextGuachincheName = (EditText) findViewById(R.id.editTextGuachincheName);
		editTextGuachincheAddress = (EditText) findViewById(R.id.editTextGuachincheAddress);
		editTextGuachincheTown = (EditText) findViewById(R.id.editTextGuachincheTown);
		editTextGuachinchePhones = (EditText) findViewById(R.id.editTextGuachinchePhones);
		editTextGuachincheSpecialty = (EditText) findViewById(R.id.editTextGuachincheSpecialty);
		editTextGuachincheOpeningSeason = (EditText) findViewById(R.id.editTextGuachincheOpeningSeason);
		editTextGuachincheWebPage = (EditText) findViewById(R.id.editTextGuachincheWebPage);
		editTextGuachincheObservations = (EditText) findViewById(R.id.editTextGuachincheObservations);
		// The fields are looked up once here, but the click listener reads their text at click
		// time, so what is sent is whatever they hold then.
		editTextSenderEmail = (EditText) findViewById(R.id.editTextSenderEmail);
		
		sendButton = (Button) findViewById(R.id.buttonSend);
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				try {
					// Each field becomes one labelled line ending in a newline, in a fixed order.
					// An empty field still yields its label: an empty name gives "Nombre: "
					// followed by the newline. The recipient therefore always sees all nine
					// labels.
					text = "Nombre: " + editTextGuachincheName.getText().toString()
							+ "\n" + "Dirección: " + editTextGuachincheAddress.getText().toString()
							+ "\n" + "Municipio: " + editTextGuachincheTown.getText().toString()
							+ "\n" + "Teléfonos: " + editTextGuachinchePhones.getText().toString()
							+ "\n" + "Especialidad: " + editTextGuachincheSpecialty.getText().toString()
							+ "\n" + "Temporada: " + editTextGuachincheOpeningSeason.getText().toString()
							+ "\n" + "Página web: " + editTextGuachincheWebPage.getText().toString()
							+ "\n" + "Observaciones: " + editTextGuachincheObservations.getText().toString()
							+ "\n" + "Email remitente: " + editTextSenderEmail.getText().toString()
							+ "\n";
					// Creating and using the sender happens inside this try, so any exception
					// skips the success tag and dialog and goes to the catch instead.
					GMailSender sender = new GMailSender("app.inbox@mail.example", getString(R.string.MAIL_ACCOUNT_PASSWORD));
					sender.sendMail("Datos guachinche", text, "user@gmail.com", "app.inbox@mail.example");
					// Tag event
					localyticsSession.tagEvent(getString(R.string.info_dialog_ok_send_message));
					// The isFinishing check avoids opening a dialog on an activity that is already
					// being torn down.
					if(!isFinishing()) {
					    // Display message dialog
				        dialogs.showInfoDialog(getString(R.string.info_dialog_ok_send_message)); 
					}
				} catch (Exception e) {
					Log.e("SendMail", e.getMessage(), e);
					if(!isFinishing()) {
					    // Display alert dialog
				        dialogs.showAlertDialogOneButton(getString(R.string.alert_dialog_error_send_message));
					}
				}
			} 
		});
	}
	
	@Override
	public void onResume() {
	    super.onResume();    
	    // Localytics Analytics
		localyticsSession.open();
	}

	@Override
	public void onPause() {
	    super.onPause();
	    
	    // Localytics Analytics
		localyticsSession.close();  
		localyticsSession.upload();
	}
	
	//************************************************************************ 
	// In SherlockActivity, the implementation of onCreateOptionsMenu(Menu) 
	// is different than in traditional implementations where you define items 
	// in the XML menu direcotry. Here you instead use the built-in add() methods
	// to add items to the menu.
	// ***********************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Create the sub menu of ranking
		SubMenu subMenu = menu.addSubMenu("More");
		// The submenu title "More" is compared literally in onOptionsItemSelected, so the two
		// strings must stay identical.
		subMenu.add(getString(R.string.ranking));
		subMenu.add(getString(R.string.my_favorites));
		subMenu.getItem(0).setIcon(R.drawable.ranking_icon);
		subMenu.getItem(1).setIcon(R.drawable.favorites_icon32x32);
		// subMenu.getItem() returns the action-bar item that opens the submenu; it gets the
		// overflow icon and is always shown.
		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem.setIcon(R.drawable.ic_ab_moreoverflow);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Items are told apart by their title text, not by ids. The ranking and favorites titles
		// come from the same string resources used when they were added, so they match in any
		// locale.
		if(item.getTitle().equals("More")) {
			// Tag event
			localyticsSession.tagEvent(getString(R.string.more_options_click));
		} else if(item.getTitle().equals(getString(R.string.ranking))) {
			// Tag event
			localyticsSession.tagEvent(getString(R.string.ranking));
			// If neither Wi-Fi nor mobile data is enabled, the settings dialog shows the both-off
			// message. If one is enabled but neither is connected, it shows the no-connection
			// message. Only with a live connection is the ranking screen started.
			if(connectionsChecks.WifiEnabled() || connectionsChecks.MobileEnabled()) {
				if(!(connectionsChecks.WifiConnected() || connectionsChecks.MobileConnected())) {
					if(!isFinishing()) {
					    dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.no_connection));
					}
				} else {
					// Intent to launch Ranking Activity
					Intent intent=new Intent();
					intent.setClass(getApplicationContext(), ViewRankingActivity.class);
					startActivity(intent);
				}
			} else {
				if(!isFinishing()) {
				    dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.wifi_and_3g_off));
				}
			}
		} else if(item.getTitle().equals(getString(R.string.my_favorites))) {
			// Tag event
			localyticsSession.tagEvent(getString(R.string.pressed_my_favorites_button));
			// Intent to launch My Favorites Activity
			Intent favorites_intent=new Intent();
			favorites_intent.setClass(getApplicationContext(), ViewMyFavoritesActivity.class);
			// Favorites opens without any connectivity check.
			startActivity(favorites_intent);
		}		
			
		// true is returned for every item, including unmatched ones, so each selection is reported
		// as handled.
		return true;
	}
}
