package dallatro.ranking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ParseException;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import dallatro.dialogs.Dialogs;
import dallatro.guachinchedetails.GuachincheDetailsActivity;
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
 * Adapter for ranking rows. Tapping a row's view button fetches that guachinche from the server
 * and opens GuachincheDetailsActivity.
 */
public class RankingAdapter extends BaseAdapter {
	private ArrayList<Ranking> ranking;
	private LayoutInflater mInflater;
	private Context context;
	//retrieve guachinche data
	private String guachinche_id = "";
	private String guachinche_name = "";
	private String guachinche_address = "";
	private String guachinche_phones = "";
	private String guachinche_specialty = "";
	private String guachinche_webpage = "";
	private String guachinche_latitude = "";
	private String guachinche_longitude = "";
	//ProgressDialog
	ProgressDialog progressDialog;
	//AsyncTask
	private retrieveGuachincheAsyncTask rgat = null;
	
	/**
	 * Constructor of the adapter
	 * @param context
	 * @param ranking
	 */
		public RankingAdapter(Context context, ArrayList<Ranking> ranking) {
		    this.context = context;
		    mInflater = LayoutInflater.from(context);
		    this.ranking = ranking;
		}

		 @Override
		public int getCount() {
			return ranking.size();
		}

		@Override
		public Ranking getItem(int position) {
			return ranking.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The list position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflates and looks up views only when no recycled row is given. Otherwise the holder
			// stored in the tag is reused.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.activity_view_ranking_items, null);
			    holder = new ViewHolder();
			    holder.textViewGuachincheName = (TextView) convertView.findViewById(R.id.idGuachincheName);
			    holder.textViewUsers = (TextView) convertView.findViewById(R.id.idUsers);
			    holder.ratingBar = (RatingBar) convertView.findViewById(R.id.idRatingBar);
			    //avoid user to change the stars of the rating bar
			    holder.ratingBar.setOnTouchListener(new View.OnTouchListener() {	
			    	@Override
					public boolean onTouch(View v, MotionEvent event) {
			    		// Consuming every touch keeps the bar display-only, so users cannot change
			    		// the stars.
			    		return true;
					}
				});
			    holder.viewGuachinche = (ImageButton) convertView.findViewById(R.id.idViewGuachinche);
			    convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
		    }
			
			//Set the values
			final Ranking ranking = getItem(position);  
			holder.textViewGuachincheName.setText(ranking.getNameGuachinche());
			holder.textViewUsers.setText(ranking.getUsers());
			//set guachinche rating
	    	float rating_stars = Float.valueOf(ranking.getRating());
			// The rating string was parsed with Float.valueOf just above. A non-numeric value
			// throws NumberFormatException.
			holder.ratingBar.setRating(rating_stars);
			
			
			//by clicking on view guachinche icon --> view information about the guachinche --> retrieve guachinche info from the server
			holder.viewGuachinche.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A new dialog is created per click and kept in a shared field, because the
					// task's onPreExecute and onPostExecute use it.
					progressDialog = new ProgressDialog(context);
					progressDialog.setTitle(context.getResources().getString(R.string.app_name));
			 		progressDialog.setMessage(context.getResources().getString(R.string.progress_dialog_message));
			 		// Cancelable, so Back dismisses the dialog and the cancel listener stops the
			 		// task.
			 		progressDialog.setCancelable(true);
			 		
			 		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							//cancel asynctask
							if (rgat!= null && rgat.getStatus() != AsyncTask.Status.FINISHED) rgat.cancel(true);			
						}
					});
			        
			        //AsyncTask to retrieve guachinche data and then open the guachinche details activity
			        rgat = new retrieveGuachincheAsyncTask();
			        // rgat always refers to the most recent task, which is the one the cancel
			        // listener stops.
			        rgat.execute(ranking.getIdGuachinche());			
				}
			});
			
			//Depending on the color of the layout, change the colors of the TextViews, to always assure a good comprehension
			if (position % 2 == 0) {
				 // Colors are set on every call because recycled rows keep the previous row's
				 // colors. Even rows are black on white; odd rows are white on dark red.
				 holder.textViewGuachincheName.setTextColor(Color.BLACK);
				 holder.textViewUsers.setTextColor(Color.BLACK);
				 convertView.setBackgroundColor(Color.WHITE);
			}			
			else {
				 holder.textViewGuachincheName.setTextColor(Color.WHITE);
				 holder.textViewUsers.setTextColor(Color.WHITE);
				 convertView.setBackgroundColor(Color.parseColor("#840D0D"));
			}
			
			return convertView;
		}
		
		
		//ViewHolder - to prevent findViewById to be so slow --> boost up scroll performance
		class ViewHolder {
			TextView textViewGuachincheName;
			TextView textViewUsers;
			RatingBar ratingBar;
			ImageButton viewComments;
			ImageButton viewGuachinche;
		}	
		
		//AsyncTask --> retrieve all guachinche data and then show it
		public class retrieveGuachincheAsyncTask extends AsyncTask<String,Float,String> { 
			 
			@Override
	    	protected void onPreExecute() {
	    		// The range is 0 to 100, matching the scaling in onProgressUpdate.
	    		progressDialog.setProgress(0);
	    		progressDialog.setMax(100);
	    		progressDialog.show();
	    	}

			
			@Override
			protected String doInBackground(String... params) {
				//if the task is cancelled --> prevent doInBackground() to continue retrieving the data
				if (isCancelled()) return null;
	    
				// params[0] is the guachinche id passed to execute().
				return retrieveGuachincheFromServer(params[0]);
			}
			
			/**
			 * Progress arrives as a fraction, so 0.25f is shown as round(100 × 0.25) = 25.
			 */
			protected void onProgressUpdate(Float... progress) {
		         //make the ProgressDialog to reach the progress of the web service task
		         int p = Math.round(100*progress[0]);
		         progressDialog.setProgress(p);
			}

			/**
			 * A null result means no error was recorded; otherwise it holds an error message. A
			 * cancelled task gets onCancelled instead of this method, and the dialog is already
			 * gone by then.
			 */
			@Override
			protected void onPostExecute(String result) {	
				//pass the information of the Guachinche retrieved from the server
				//to the guachinche details activity
				if (result == null){//no problem, show the information
					//go to activity guachinche details 
					Intent intent = new Intent();
					intent.setClass(context, GuachincheDetailsActivity.class);
					//send data to next activity
					intent.putExtra("guachinche_id", guachinche_id);
					intent.putExtra("guachinche_name", guachinche_name);
					intent.putExtra("guachinche_address", guachinche_address);
					intent.putExtra("guachinche_phones", guachinche_phones);
					intent.putExtra("guachinche_specialty", guachinche_specialty);
					intent.putExtra("guachinche_webpage", guachinche_webpage);
					// Double.parseDouble throws if latitude or longitude is not numeric.
					intent.putExtra("guachinche_latitude", Double.parseDouble(guachinche_latitude));
					intent.putExtra("guachinche_longitude", Double.parseDouble(guachinche_longitude));
					context.startActivity(intent);
				}else{
					new Dialogs(context).showAlertDialogOneButton(result);
				}
							
				// dismiss the progress dialog
				progressDialog.dismiss();				
			}//end onPostExecute()
		}
		
		
		/* Retrieve the information of the Guachinche from the server */ 
	    public String retrieveGuachincheFromServer(String id_guachinche){
	    	//open a connection to the server and retrieve the information of the guachinche
	    	String url_select = "http://www.islandfood.example/Guachinches_Tenerife/getGuachinche.php?id_guachinche=" + id_guachinche;
	    	// Returns null on success or a localized error message on failure. It also fills the
	    	// guachinche_* fields as a side effect.
	    	InputStream is = null;
	    	String result = null;
	    	String error_postExecute = null;
	    	
	    	/* http post and convert response to string */
	    	HttpClient httpclient = new DefaultHttpClient();  
	    	try{
	    		HttpPost httppost = new HttpPost(url_select);
	    		HttpResponse response = httpclient.execute(httppost);
	    		HttpEntity entity = response.getEntity();
	    		is = entity.getContent();
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
	    		StringBuilder sb = new StringBuilder();
	    		String line = null;
	    		while ((line = reader.readLine()) != null){
	    			// Adding newlines back has no effect on JSON parsing.
	    			sb.append(line + "\n");
	    		}
	    		is.close();
	    		result = sb.toString();
	    	}
	    	catch(Exception e){
	    		Log.e("ERROR", "Error en la conexi\u00f3n http"+e.toString());
	    		error_postExecute = context.getString(R.string.alert_dialog_error_retrieving_ranking);
	    		e.printStackTrace();
	    	}
	    	finally{
	    		// Closes the connection, and with it the stream when reading failed.
	    		httpclient.getConnectionManager().shutdown();
	    	}
	    	
	    	/* parse json data */
	    	if (result != null) {
	        // Parsing happens only when the read succeeded. After a connection failure, the error
	        // message is already set.
	        try{
	              JSONArray jArray = new JSONArray(result);
	      
	              // An empty array means the server no longer has this guachinche: it is an error,
	              // so no earlier tap's fields are opened.
	              if (jArray.length() != 0){
	            	  // If the server returns several objects, the last one's values win.
	            	  for(int i=0;i<jArray.length();i++){
	                      JSONObject json_data = jArray.getJSONObject(i);
	                      // get current guachinche information
	                      guachinche_id = json_data.getString("id");
	                      guachinche_name = json_data.getString("name");
	                      guachinche_address = json_data.getString("address");
	                      guachinche_phones = json_data.getString("phones");
	                      guachinche_specialty = json_data.getString("specialty");
	                      guachinche_webpage = json_data.getString("web_page");
	                      guachinche_latitude = json_data.getString("latitude");
	                      guachinche_longitude = json_data.getString("longitude");
	                }
	      
	            }
	            else{
	            	error_postExecute = context.getString(R.string.alert_dialog_error_retrieving_guachinche_info);
	            }
	      
	        }
	        catch(JSONException jsone){//There is no data from the server
	        	jsone.printStackTrace();
	        	// A non-array body or a missing key ends up here and becomes the returned error
	        	// message.
	        	error_postExecute = context.getString(R.string.alert_dialog_error_retrieving_guachinche_info);
	        }
	        catch(ParseException pe){//Error parsing the data
	        	// This path sets no error message, so the result stays null.
	        	pe.printStackTrace();
	        }
	    	}
	        
	        return error_postExecute;
	    }//end retrieveGuachincheFromServer()
}
