package dallatro.ranking;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.localytics.android.LocalyticsSession;

import dallatro.dialogs.Dialogs;
import dallatro.guachinchedetails.ViewMyFavoritesActivity;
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
 * Shows the guachinche ranking in a list, with an action bar filter that switches between ranking
 * by rating and ranking by comments.
 */
public class ViewRankingActivity extends SherlockListActivity {

	private LocalyticsSession localyticsSession;
	private ProgressDialog progressDialog;
	private Toast toast;

	/**
	 * Cache for option 1. An empty list counts as not yet loaded, so a fetch that returned no rows
	 * is tried again on the next switch.
	 */
	private ArrayList<Ranking> array_ranking_option1 = new ArrayList<Ranking>();

	private ArrayList<Ranking> array_ranking_option2 = new ArrayList<Ranking>();

	private Dialogs dialogs = new Dialogs(this);

	/**
	 * Holds the most recent fetch. Each fetch needs a new instance because an AsyncTask can only
	 * be executed once.
	 */
	private retrieveRankingAsyncTask rrat = null;

	/**
	 * 1 selects the rating ranking and 2 the comments ranking. The value is sent to the server and
	 * also picks which cached list gets filled and shown.
	 */
	private int option = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// localytics
		localyticsSession = new LocalyticsSession(
				getApplicationContext(),
				getResources().getString(R.string.LOCALYTICS_APP_KEY));
		localyticsSession.open();
		localyticsSession
				.tagEvent(getString(R.string.title_activity_view_ranking));
		localyticsSession.upload();
		// end localytics

		setContentView(R.layout.activity_view_ranking);

		// set title from ranking
		ActionBar ab = getSupportActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE);

		// Set ab_title
		ab.setTitle(getString(R.string.ranking_title));
		// end of set title

		// set ProgressDialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.app_name));
		progressDialog.setMessage(getResources().getString(
				R.string.progress_dialog_message));
		// The back key cancels the dialog, and the listener then stops the fetch that is still
		// running.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				if (rrat != null && rrat.getStatus() != AsyncTask.Status.FINISHED) {
					// Passing true interrupts the background thread. A cancelled task runs
					// onCancelled instead of onPostExecute, so the current list stays as it is.
					rrat.cancel(true);
				}
			}
		});
		// end of set ProgressDialog

		// Initialize rrat
		rrat = new retrieveRankingAsyncTask();

		// start async task
		rrat.execute();

	}

	@Override
	public void onResume() {
		super.onResume();
		localyticsSession.open();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closing and uploading here pairs with the open in onResume and onCreate.
		localyticsSession.close();
		localyticsSession.upload();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu subMenuFilter = menu.addSubMenu("Filter");
		subMenuFilter.add(getString(R.string.filter_rating_ranking));
		subMenuFilter.add(getString(R.string.filter_comments_ranking));

		subMenuFilter.getItem(0).setIcon(R.drawable.filter_star_icon);
		subMenuFilter.getItem(1).setIcon(R.drawable.filter_user_icon);

		MenuItem subMenuFilterItem = subMenuFilter.getItem();

		subMenuFilterItem.setIcon(R.drawable.ic_ab_filter);
		subMenuFilterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu subMenuMore = menu.addSubMenu("More");
		subMenuMore.add(getString(R.string.my_favorites));
		subMenuMore.getItem(0).setIcon(R.drawable.favorites_icon32x32);

		MenuItem subMenuItem = subMenuMore.getItem();

		subMenuItem.setIcon(R.drawable.ic_ab_moreoverflow);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The items are added without ids, so the title text is the only way to tell them apart.
		if (item.getTitle().equals(getString(R.string.filter_rating_ranking))) {
			localyticsSession.tagEvent(getString(R.string.filter_rating_ranking));
			// Picking the filter that is already active does nothing.
			if (option != 1) {
				option = 1;
				// Set progressDialog message and title
				if ( array_ranking_option1.size() != 0) {
					// If ArrayList has information about ranking don't start
					// async task
					RankingAdapter adapter = new RankingAdapter(this,
						array_ranking_option1);
					setListAdapter(adapter);
				} else {
					// onPreExecute shows whatever dialog this field holds, so it must be replaced
					// before the task starts.
					progressDialog = new ProgressDialog(this);
					progressDialog.setTitle(getResources().getString(R.string.app_name));
					progressDialog.setMessage(getResources().getString(
							R.string.progress_dialog_message));
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							if (rrat != null && rrat.getStatus() != AsyncTask.Status.FINISHED) {
								rrat.cancel(true);
							}
						}
					});

					rrat = new retrieveRankingAsyncTask();

					// start async task
					rrat.execute();
				}
			}
		} else if ( item.getTitle().equals(getString(R.string.filter_comments_ranking))) {
			localyticsSession.tagEvent(getString(R.string.filter_comments_ranking));
			if (option != 2) {
				option = 2;
				
				// Set progressDialog message and title
				if ( array_ranking_option2.size() != 0) {
					// If ArrayList has information about ranking don't start
					// async task
					RankingAdapter adapter = new RankingAdapter(this,
							array_ranking_option2);
					setListAdapter(adapter);
				} else {
				
					progressDialog = new ProgressDialog(this);
					progressDialog.setTitle(getResources().getString(R.string.app_name));
					progressDialog.setMessage(getResources().getString(
							R.string.progress_dialog_message));
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
						public void onCancel(DialogInterface dialog) {
							if (rrat != null && rrat.getStatus() != AsyncTask.Status.FINISHED) {
								rrat.cancel(true);
							}
						}
					});
	
					rrat = new retrieveRankingAsyncTask();
	
					// start async task
					rrat.execute();
				}
			}
		}
		if (item.getTitle().equals(getString(R.string.my_favorites))) {
			
			// localytics
			localyticsSession.tagEvent(getString(R.string.pressed_my_favorites_button));
			// end localytics
			
			Intent favorites_intent = new Intent();
			favorites_intent.setClass(getApplicationContext(),
					ViewMyFavoritesActivity.class);
			startActivity(favorites_intent);
		}
		return true;
	}

	/**
	 * Runs on the background thread and fetches the ranking of the given option. It returns null on
	 * success, including an empty array, and a localized error message when the connection or the
	 * JSON fails.
	 */
	public String retrieveRankingFromServer(int option) {
		String url = "http://www.ranking-service.example/Guachinches_Tenerife/ranking_guachinches.php?option="
				+ option;
		String result = null;
		InputStream is = null;
		String error = null;

		// Intentamos crear la conexion y obtener el JSONArray con el
		// ranking
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost(url);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(is,
					"UTF-8"), 8);
			StringBuilder sbuilder = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				// The newlines only add whitespace between tokens, which JSONArray ignores.
				sbuilder.append(line + "\n");
			}
			is.close();
			result = sbuilder.toString();

		} catch (Exception e) {
			Log.e("ERROR", "Error en la conexión http" + e.toString());
			error = getString(R.string.alert_dialog_error_retrieving_ranking);

			e.printStackTrace();
		} finally {
			// Closes the connection, and with it the stream when reading failed.
			httpclient.getConnectionManager().shutdown();
		}

		// Datos correctamente obtenidos y todavia sin parsear
		// 1. Parseamos los datos para obtener el objeto JSONArray que contiene
		// el ranking
		// 2. Rellenamos los valores y añadimos cada entrada al array del
		// ranking de la opcion actual
		if (result != null) {
			try {
				JSONArray jArray = new JSONArray(result);
				if (jArray.length() != 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);

						String id_guachinche = json_data
								.getString("id_guachinche");
						String name_guachinche = json_data
								.getString("name_guachinche");
						// The count is stored as display text with the localized label in front,
						// for example "Comments: 12".
						String users = getString(R.string.comments) + ": "
								+ json_data.getString("users");
						String rating = json_data
								.getString("rating");

						Ranking ranking = new Ranking(id_guachinche,
								name_guachinche, users, rating);

						// The target list is the one of the option this fetch was started for, even
						// if the user cancelled it and switched filter while it ran.
						if (option == 1) {
							array_ranking_option1.add(ranking);
						} else {
							array_ranking_option2.add(ranking);
						}

					}
				} // fin if (jArray.length() != 0)
			} catch (JSONException e) {
				error = getString(R.string.alert_dialog_error_retrieving_ranking);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} // fin if(result != null)
		return error;
	}

	public class retrieveRankingAsyncTask extends
			AsyncTask<Void, Float, String> {

		/** The option when the fetch was asked for. */
		private int option = ViewRankingActivity.this.option;

		@Override
		protected void onPreExecute() {
			progressDialog.setProgress(0);
			progressDialog.setMax(100);
			progressDialog.show();

		}

		@Override
		protected String doInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			} else {
				return retrieveRankingFromServer(option);
			}
		}

		@Override
		protected void onProgressUpdate(Float... values) {
			// Values are fractions from 0 to 1 scaled to the dialog's 0–100 range, for example
			// 0.42 becomes 42.
			int p = Math.round(100 * values[0]);
			progressDialog.setProgress(p);
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result means success, so the list of this fetch's option is shown.
			if (result == null) {
				RankingAdapter adapter;
				if (option == 1) {
					adapter = new RankingAdapter(ViewRankingActivity.this,
							array_ranking_option1);
				} else {
					adapter = new RankingAdapter(ViewRankingActivity.this,
							array_ranking_option2);
				}
				setListAdapter(adapter);
			} else {
				// This avoids showing a dialog on an activity that is closing.
				if (!isFinishing()) {
					dialogs.showAlertDialogOneButton(result);
				}
			}
			// The dialog is dismissed after both success and error.
			progressDialog.dismiss();
		}
	}
}
