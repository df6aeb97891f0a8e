package dallatro.comments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.SearchView;
import com.localytics.android.LocalyticsSession;

import dallatro.connections.ConnectionsChecks;
import dallatro.dialogs.Dialogs;
import dallatro.guachinchedetails.ViewMyFavoritesActivity;
import dallatro.ranking.ViewRankingActivity;
import dallatro.splashscreen.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the comments for the "guachinche_id" extra, loaded from the server in a background task.
 * The search box filters them by prefix.
 */
@SuppressWarnings("deprecation")
public class ViewCommentsActivity extends SherlockListActivity{
	
	private LocalyticsSession localyticsSession;
	
	private ProgressDialog progressDialog; 
	
	/**
	 * Filled in onPostExecute from fetched_comments, so the search listener never reads it while the
	 * background thread writes. It is handed to an adapter only in onPostExecute or by the search
	 * listener.
	 */
	private ArrayList<Comment> comments = new ArrayList<Comment>();
	/**
	 * Filled from the background thread by retrieveUserCommentsFromServer.
	 */
	private ArrayList<Comment> fetched_comments = new ArrayList<Comment>();
	private Dialogs dialogs = new Dialogs(ViewCommentsActivity.this);
	private String guachinche_id;
	private Intent intent;
	/**
	 * Holds the current search matches. It is cleared and refilled on every query change.
	 */
	private ArrayList<Comment> comments_matches= new ArrayList<Comment>();
	/**
	 * Kept so the progress dialog's cancel listener can stop the running task.
	 */
	private retrieveCommentsAsyncTask rcat = null;
	private ConnectionsChecks connectionsChecks = new ConnectionsChecks(ViewCommentsActivity.this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localyticsSession = new LocalyticsSession(this.getApplicationContext(), this.getResources().getString(R.string.LOCALYTICS_APP_KEY)); 		// Localytics library
        localyticsSession.open();				// open the session
        localyticsSession.tagEvent(this.getString(R.string.title_activity_view_comments));			// tag the event
        localyticsSession.upload();				// upload any available data
        
		setContentView(R.layout.activity_view_comments);
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
		
		Bundle extras = this.getIntent().getExtras();
		
		// Without extras no task runs, the list stays empty and guachinche_id stays null.
		if(extras != null) {
			guachinche_id = extras.getString("guachinche_id");
			
			// retrieving comments
			progressDialog = new ProgressDialog(ViewCommentsActivity.this);
			progressDialog.setTitle(this.getResources().getString(R.string.app_name));
			progressDialog.setMessage(this.getResources().getString(R.string.progress_dialog_message)); 
			progressDialog.setCancelable(true);
			// A cancelled AsyncTask skips onPostExecute, so no adapter is set after a cancel.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {	
				@Override
				public void onCancel(DialogInterface dialog) {
	                if (rcat != null && rcat.getStatus() != AsyncTask.Status.FINISHED) {
	                	rcat.cancel(true);
	                }
				}
			});

			// The dialog must be built first, because onPreExecute shows it.
			rcat = new retrieveCommentsAsyncTask();
			rcat.execute();
			
		}
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	localyticsSession.open();				// open the session
    }

    @Override
    public void onPause() {
    	super.onPause();
    	localyticsSession.close();				// close the session
    	localyticsSession.upload();				// upload session
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.activity_view_comments, menu);
    	
    	// Search comment
    	final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(this.getString(R.string.query_hint_text));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {		
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit handling to the SearchView.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
			
				String user_search = newText;
				int size = user_search.length();
				
				// default behaviour
				if(size == 0) {
					CommentAdapter cAdapter = new CommentAdapter(ViewCommentsActivity.this, comments);
					setListAdapter(cAdapter);
					
					return false;
				}
				
				comments_matches.clear();
				for (int i = 0; i < comments.size(); i++) {
				
					// A comment matches when the query is a case-insensitive prefix of the user
					// name or of the formatted date (DD-MM-YYYY...), so typing a day number finds
					// that day. Each prefix is compared only where its own text is that long.
					if((size <= comments.get(i).getUserName().length() && user_search.equalsIgnoreCase(comments.get(i).getUserName().substring(0, size))) ||
							(size <= comments.get(i).getDate().length() && user_search.equalsIgnoreCase(comments.get(i).getDate().substring(0, size)))) {
						 
						comments_matches.add(comments.get(i));
					}	  
				}
			
				CommentAdapter cAdapter = new CommentAdapter(ViewCommentsActivity.this, comments_matches);
				setListAdapter(cAdapter);
				
				return false;
			}
		});
	
		// COLLAPSE_ACTION_VIEW shows only the icon until tapped, then expands into the SearchView.
		menu.add("Search")
				.setIcon(R.drawable.ic_ab_search)
				.setActionView(searchView)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				
    	
    	// "More" SubMenu
        SubMenu other_options_submenu = menu.addSubMenu("More");
        other_options_submenu.add(this.getString(R.string.ranking));
        other_options_submenu.add(this.getString(R.string.my_favorites));
        // icons for the submenu items
        other_options_submenu.getItem(0).setIcon(R.drawable.ranking_icon);
        other_options_submenu.getItem(1).setIcon(R.drawable.favorites_icon32x32);
        MenuItem subMenuItem = other_options_submenu.getItem(); 
        // icon for the main submenu item
        subMenuItem.setIcon(R.drawable.ic_ab_moreoverflow);
        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// "More" SubMenu
        if(item.getTitle().equals("More")) {
        	localyticsSession.tagEvent(this.getString(R.string.more_options_click));
        }
        else if(item.getTitle().equals(this.getString(R.string.ranking))) {
        	localyticsSession.tagEvent(this.getString(R.string.ranking));		// tag the event
        	// The ranking needs a network. First the radios are checked for being enabled, then
        	// for being connected, and each case gets its own message. Favorites opens with no
        	// check.
        	if (!connectionsChecks.WifiEnabled() && !connectionsChecks.MobileEnabled()) {
				// Showing a dialog on a finishing activity can fail, so it is skipped then.
				if(!isFinishing()) 
					dialogs.showConnectionSettingsAlertDialog(this.getResources().getString(R.string.wifi_and_3g_off));
			} else if (!connectionsChecks.WifiConnected() && !connectionsChecks.MobileConnected()) {
				if(!isFinishing()) 
					dialogs.showConnectionSettingsAlertDialog(this.getResources().getString(R.string.no_connection));
			}
			else {
        		Intent ranking_intent = new Intent();
                ranking_intent.setClass(getApplicationContext(), ViewRankingActivity.class);	// click in the option
                startActivity(ranking_intent);
			}
            
            return true;
        }
        else if(item.getTitle().equals(this.getString(R.string.my_favorites))) {
        	localyticsSession.tagEvent(this.getString(R.string.pressed_my_favorites_button));
        	
	        Intent favorites_intent = new Intent();
	        favorites_intent.setClass(getApplicationContext(), ViewMyFavoritesActivity.class);	// click in the option
	        startActivity(favorites_intent);
            
            return true;
        }
    	
    	switch (item.getItemId()) {
				
			case (R.id.menu_add_comment):
				localyticsSession.tagEvent(this.getString(R.string.pressed_add_comment_button));
                intent = new Intent();
                intent.setClass(getApplicationContext(), AddCommentActivity.class);	// click in the option
                intent.putExtra("guachinche_id", guachinche_id);
                startActivity(intent);
				return true;
				
			case (R.id.menu_update_comments):
				localyticsSession.tagEvent(this.getString(R.string.pressed_update_comments_button));
				
				// Refreshing finishes this instance and starts a new one with the same id, which
				// downloads the comments again.
				finish();
				intent = new Intent();
                intent.setClass(getApplicationContext(), ViewCommentsActivity.class);	// click in the option
                intent.putExtra("guachinche_id", guachinche_id);
                startActivity(intent);
				
				return true;
		}
		
        return super.onOptionsItemSelected(item);
    }

	/**
	 * The result is null on success or an error message to show in an alert.
	 */
	public class retrieveCommentsAsyncTask extends AsyncTask<Void, Float, String> {
		
		// Runs in UI before background thread is called
        @Override
        protected void onPreExecute()
        {
            progressDialog.setProgress(0);
            // Initialise the counter
            progressDialog.setMax(100);
        	progressDialog.show();
        }
       
        @Override
        protected String doInBackground( Void... params)
        {	
        	// A task cancelled before it starts skips the network request.
        	if(isCancelled()) {
        		return null;
        	}
        	return retrieveUserCommentsFromServer();
        }
        
        /**
         * Values are fractions from 0 to 1. For example, 0.425 rounds to 43 of the max 100.
         */
        @Override
        protected void onProgressUpdate(Float... values)
        {
            // Update task with percentage completed
            int p = Math.round(100 * values[0]);
            progressDialog.setProgress(p);
        }
       
        @Override
        protected void onPostExecute(String result)
        {		
        	comments.addAll(fetched_comments);
        	// A null result means success, including a server that returned no comments (an empty
        	// list).
        	if(result == null) {
        		CommentAdapter cAdapter = new CommentAdapter(ViewCommentsActivity.this, comments);
				setListAdapter(cAdapter);
        	}
        	else {
        		if(!isFinishing()) 
        			dialogs.showAlertDialogOneButton(result);
        	}
        	
            // Remove progressDialog once the comments have loaded
        	progressDialog.dismiss();
        }
	}

	/**
	 * Appends parsed comments to fetched_comments. It returns null on success, the retrieval message
	 * if the request fails, and the no-comments message if the body is not a JSON array or an entry
	 * lacks a field. Entries parsed before a bad one stay in the list.
	 */
	public String retrieveUserCommentsFromServer() {
    	String result = null;
    	String error = null;
		InputStream is = null;
		StringBuilder sb = null;
		BufferedReader reader = null;
	
		// The id is URL-encoded into the query string. The POST sends no body.
		String url_select = "http://www.appserver.example/Guachinches_Tenerife/retrieve_comments.php?id_guachinche=" + Uri.encode(guachinche_id);
	
		// 1. create HttpClient.
		HttpClient httpClient = new DefaultHttpClient();
		try {
			// 2. make POST request to the given URL
			HttpPost httpPost = new HttpPost(url_select);

			// 3. execute POST request to the given URL
			HttpResponse httpResponse = httpClient.execute(httpPost);
	
			// 4. receive response as inputStream
			HttpEntity entity = httpResponse.getEntity();
			is = entity.getContent();

			// 5. convert inputStream to string
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
			sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Line breaks are normalised to "\n", which the JSON parser ignores.
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
		} catch (Exception e) {
			// Any failure here leaves result null, so parsing is skipped and the retrieval message
			// is returned.
			Log.e("ERROR", "Error en la conexión http" + e.toString());
			error = this.getString(R.string.alert_dialog_error_retrieving_comments);
			e.printStackTrace();
		} finally {
			// Closes the connection, and with it the stream when reading failed.
			httpClient.getConnectionManager().shutdown();
		}
		try {
			if(result != null) {
			
				JSONArray jArray = new JSONArray(result);
				if(!(jArray.length()==0)) {
			
					for (int i = 0; i < jArray.length(); i++) {
		        	
						JSONObject json_data = jArray.getJSONObject(i);
						//extract elements from Json
						String user_name = json_data.getString("user_name");
						String user_email = json_data.getString("user_email");
						String date_uncomplete = json_data.getString("date");
						// The server date "YYYY-MM-DD rest" becomes "DD-MM-YYYY rest". Characters
						// from index 10 on (time, if any) are kept unchanged.
						String date = date_uncomplete.substring(8,10) + '-' + date_uncomplete.substring(5,7) + '-' + date_uncomplete.substring(0,4) + date_uncomplete.substring(10);
						String comment = json_data.getString("comment");
						String rating_stars = json_data.getString("rating_stars");
				
						Comment c = new Comment(user_name, user_email, date, comment, rating_stars);
						fetched_comments.add(c);
					}
				}
			}
		}
		catch (JSONException e) {
			error = this.getString(R.string.alert_dialog_error_no_comments);
		}
		catch (ParseException e1) {
			e1.printStackTrace();
		}
		return error;
	}
	
}
