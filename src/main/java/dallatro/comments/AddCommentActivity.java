/*
 * Lets a user write a comment and star rating for the guachinche whose id arrives in the intent
 * extras, and posts it to a web server. onCreate reads the id, records rating changes into
 * ratingStars and wires the send button. The button checks name, comment and rating, then copies
 * the inputs into fields and starts addCommentAsyncTask. The task shows a progress dialog, runs
 * PostDataServer on a worker thread, then tags the returned message in analytics and shows it in a
 * dialog. The analytics session and overflow menu work the same way as in AddGuachincheActivity.
 */
package dallatro.comments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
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
import dallatro.splashscreen.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class AddCommentActivity extends SherlockActivity {
	
	private EditText editTextUserName, editTextUserEmail, editTextCommentContent;
	private Button sendButton;
	private RelativeLayout relativeLayout;
	/**
	 * Set once in onCreate and overwritten with the send time on each valid click, before the task
	 * reads it.
	 */
	private String formattedDate;
	private Dialogs dialogs = new Dialogs(AddCommentActivity.this);
	private ProgressDialog progressDialog;
	/**
	 * Written on the main thread just before the task starts and read by PostDataServer on the
	 * worker thread; guachinche_id stays null if the intent carried no extras.
	 */
	private String guachinche_id, user_name, user_email, comment_content;
	/**
	 * A value of 0 means no rating has been chosen, and the send button refuses to post while it
	 * is still 0.
	 */
	private float ratingStars = 0;
	private RatingBar ratingBar;
	private ConnectionsChecks connectionsChecks = new ConnectionsChecks(AddCommentActivity.this);
	private LocalyticsSession localyticsSession;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Localytics analytics session
		localyticsSession = new LocalyticsSession(getApplicationContext(), getResources().getString(R.string.LOCALYTICS_APP_KEY));  
		localyticsSession.open();
		// Tag event
		localyticsSession.tagEvent(getString(R.string.title_activity_add_comment));
		// Upload to script
		localyticsSession.upload();
	    
	    // 32-bit window format with dithering
	    getWindow().setFormat(PixelFormat.RGBA_8888);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		setContentView(R.layout.activity_add_comment);
		
		// Image dashboard background
		// Loading image in low level so we can improve the performance
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = true;
		options.inScaled = false;
		options.inDither=false;
		options.inPurgeable = true;
		Bitmap preparedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dashboard_background, options);
		Drawable background = new BitmapDrawable(preparedBitmap);
		// Sets the image background
		relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		relativeLayout.setBackgroundDrawable(background);
		
		// Action Bar display options and title
		ActionBar ab = getSupportActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		ab.setTitle(getString(R.string.add_comment));
		
		// Guachinche id passed in the intent extras
		Bundle extras = getIntent().getExtras();    
	    if(extras!=null){
	        guachinche_id = extras.getString("guachinche_id");
	    }
	    
	    ratingBar = (RatingBar) findViewById(R.id.ratingBar);
	    ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Every change overwrites the stored value, whether or not it came from the user,
				// since fromUser is not checked.
				ratingStars = rating;
			}
		});
		
	    // Getting current date
	 	Calendar calendar = Calendar.getInstance();
	 	// Date format: yyyy-MM-dd HH:mm:ss
	 	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		formattedDate = simpleDateFormat.format(calendar.getTime());
		
		editTextUserName = (EditText) findViewById(R.id.editTextUserName);
		editTextUserEmail = (EditText) findViewById(R.id.editTextUserEmail);
		editTextCommentContent = (EditText) findViewById(R.id.editTextCommentContent);
		
		sendButton = (Button) findViewById(R.id.buttonSend);
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Checks run in the order name, comment text, rating; the first one that fails
				// shows the shared empty-field alert and nothing is sent. The email field is not
				// checked, so an empty email is posted as an empty string.
				if(editTextUserName.length() != 0) {
					if(editTextCommentContent.length() != 0) {
						if(ratingStars != 0) {
							// The inputs are copied into fields here so the background task reads
							// the values of this click without touching the views.
							user_name = editTextUserName.getText().toString();
							user_email = editTextUserEmail.getText().toString();
							comment_content = editTextCommentContent.getText().toString();
							// The comment is dated when it is sent, not when the screen opened.
							formattedDate = simpleDateFormat.format(Calendar.getInstance().getTime());
							// A new progress dialog is built for each send; setCancelable(false)
							// keeps back from dismissing it while the post runs, leaving
							// onPostExecute to close it.
							progressDialog = new ProgressDialog(AddCommentActivity.this); 
							progressDialog.setTitle(getResources().getString(R.string.app_name));
							progressDialog.setMessage(getResources().getString(R.string.progress_dialog_message));
							progressDialog.setCancelable(false);
							// A fresh task is created per click because an AsyncTask instance can
							// be executed only once.
							addCommentAsyncTask acat = new addCommentAsyncTask();
							acat.execute();
						} else {
							if(!isFinishing()) {
							    // Display alert dialog
							    dialogs.showAlertDialogOneButton(getString(R.string.alert_dialog_empty_field_message));
							}
						}
					} else {
						if(!isFinishing()) {
						    // Display alert dialog
						    dialogs.showAlertDialogOneButton(getString(R.string.alert_dialog_empty_field_message));
						}
					}
				} else {
					if(!isFinishing()) {
					    // Display alert dialog
					    dialogs.showAlertDialogOneButton(getString(R.string.alert_dialog_empty_field_message));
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
		subMenu.add(getString(R.string.ranking));
		subMenu.add(getString(R.string.my_favorites));
		// Index 0 is ranking and index 1 is favorites, following the add order above; the "More"
		// title must match the literal compared in onOptionsItemSelected.
		subMenu.getItem(0).setIcon(R.drawable.ranking_icon);
		subMenu.getItem(1).setIcon(R.drawable.favorites_icon32x32);
		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem.setIcon(R.drawable.ic_ab_moreoverflow);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getTitle().equals("More")) {
			// Tag event
			localyticsSession.tagEvent(getString(R.string.more_options_click));
		} else if(item.getTitle().equals(getString(R.string.ranking))) {
			// Tag event
			localyticsSession.tagEvent(getString(R.string.ranking));
			// Ranking opens only with an enabled and connected Wi-Fi or mobile network; otherwise
			// a settings dialog tells which of the two checks failed.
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
			startActivity(favorites_intent);
		}
			
		return true;
	}
	
/**
 * Takes no parameters, reports Float progress and returns the String message to show. It is an
 * inner class so its callbacks can use the activity's progressDialog, dialogs and
 * localyticsSession.
 */
public class addCommentAsyncTask extends AsyncTask<Void, Float, String> {
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the dialog is visible before the
			// network call begins.
			progressDialog.setProgress(0);
			progressDialog.setMax(100);
			progressDialog.show();
		}
 
		@Override
		protected String doInBackground(Void... params) {
			// Runs on a worker thread. PostDataServer returns a message string in every case, so
			// onPostExecute always receives a non-null result.
			return PostDataServer();
		}
		
		/**
		 * A fraction is turned into a percentage of the 0 to 100 range set in onPreExecute: for
		 * example, 0.375 becomes round(37.5) = 38.
		 */
		@Override
		protected void onProgressUpdate(Float... values) {
		    // Calculating progression
		    int p = Math.round(100*values[0]);
		    // Updating progress bar
		    progressDialog.setProgress(p);
		}

		/**
		 * The same localized message serves as the analytics event name and the dialog text, so
		 * success and failure are tagged as different events.
		 */
		@Override
		protected void onPostExecute(String result) {
			// Tag event
			localyticsSession.tagEvent(result);
			if(!isFinishing()) {
			    // Display info dialog
			    dialogs.showInfoDialog(result);
			}
			// The dismiss sits outside the isFinishing check, so the progress dialog is removed
			// even when no result dialog is shown.
			progressDialog.dismiss();
		}	
	}
	
	/**
	 * Sends one form-encoded POST and maps the outcome to a user message. HTTP 200 gives the
	 * add-comment message; any other status or any exception gives the send-error message.
	 */
	public String PostDataServer() {
		String result = null;
		String url = "http://www.app-server.example/Guachinches_Tenerife/insert_user_comment.php";
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("id_guachinche", guachinche_id));
		nameValuePairs.add(new BasicNameValuePair("user_name", user_name));
		nameValuePairs.add(new BasicNameValuePair("user_email", user_email));
		nameValuePairs.add(new BasicNameValuePair("date", formattedDate));
		nameValuePairs.add(new BasicNameValuePair("comment", comment_content));
		// The rating is sent as a float string: 3.5 stars becomes "3.5" and 4 stars becomes "4.0".
		nameValuePairs.add(new BasicNameValuePair("rating_stars", String.valueOf(ratingStars)));

		HttpClient httpClient = new DefaultHttpClient();
		try{
			HttpPost httpPost = new HttpPost(url);
			// UTF-8 encoding keeps accented characters in names and comments intact in the form
			// body.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8)); 
			HttpResponse response = httpClient.execute(httpPost);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = getString(R.string.info_dialog_add_comment_message);
			} else {
				result = getString(R.string.alert_dialog_error_send_message);
			}
		} catch (Exception e) {
			result = getString(R.string.alert_dialog_error_send_message);
			Log.e("ERROR", "Error en la conexi\u00f3n http " + e.toString());
		} finally {
			// Releases the connection and its unread reply.
			httpClient.getConnectionManager().shutdown();
		}
		// Every path above assigns result, so the initial null is never returned.
		return result;
	}
}
