/*
 * Shows the details of one guachinche passed in through the launching Intent's extras and lets the
 * user act on them. onCreate fills the labelled text views, starts a background request for the
 * users' rating, and reads the favorites and visited tables through DataFramework. The favorite
 * button and the visited icon write rows to those tables. Two location listeners keep
 * user_location current between onResume and onPause for the directions link. The options menu
 * opens the ranking, favorites and comments screens, shares the place, or requests directions, and
 * each action is tagged in the analytics session.
 */
package dallatro.guachinchedetails;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.android.dataframework.DataFramework;
import com.android.dataframework.Entity;
import com.localytics.android.LocalyticsSession;

import dallatro.comments.ViewCommentsActivity;
import dallatro.connections.ConnectionsChecks;
import dallatro.dialogs.Dialogs;
import dallatro.ranking.ViewRankingActivity;
import dallatro.splashscreen.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Fields set in onCreate are read later by the menu handlers, the click listeners and the inner
 * classes, which are non-static and so share this state.
 */
public class GuachincheDetailsActivity extends SherlockActivity {
	
	/**
	 * Read from the "guachinche_id" extra and used in the rating request URL and the comments
	 * Intent; it stays null when the Intent has no extras.
	 */
	private String guachinche_id;
	/**
	 * Both coordinates stay 0.0 when extras are absent; they feed the share link and the
	 * directions destination.
	 */
	private double guachinche_latitude;
	private double guachinche_longitude;

	/**
	 * Raw reply body, written on the AsyncTask's background thread and parsed again on the UI
	 * thread in onPostExecute.
	 */
	private String users_rating;
	
	private RatingBar ratingBar;
	private ImageView imageViewNoVisited;
	private TextView textViewGuachincheName;
	private TextView textViewGuachincheAddress;
	private TextView textViewGuachinchePhones;
	private TextView textViewGuachincheSpecialty;
	private TextView textViewGuachincheWebPage;
	private RelativeLayout relativeLayout;

	private Button buttonFavorite;
	
	/**
	 * The two flags are read once in onCreate. They decide which listeners are created, registered
	 * in onResume and removed in onPause and onDestroy, so a listener is only used when its flag
	 * is true.
	 */
	private LocationManager locationManager;
	private Toast toast;
	private boolean gps_enabled=false;
	private boolean network_enabled=false;
	private LocationListener gpsLocationListener;
	private LocationListener networkLocationListener;

	/**
	 * Seeded from the last known fix and then replaced by either listener; it stays null until
	 * some fix exists, and directions need it non-null.
	 */
	private Location user_location=null;
	
	/**
	 * Built as field initializers with the activity itself as context, before onCreate runs.
	 */
	private Dialogs dialogs=new Dialogs(GuachincheDetailsActivity.this);
	private ConnectionsChecks connectionsChecks=new ConnectionsChecks(GuachincheDetailsActivity.this);
	
	/**
	 * Row id of this guachinche in the "visited" table, set by isInVisitedList or right after a
	 * save, and used to delete that row.
	 */
	private Long visited_index;

	private LocalyticsSession localyticsSession;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    localyticsSession = new LocalyticsSession(this.getApplicationContext(),getResources().getString(R.string.LOCALYTICS_APP_KEY));  // Localytics Session initialization
        localyticsSession.open();                // open the session
        localyticsSession.tagEvent(getString(R.string.title_activity_guachinche_details));
        localyticsSession.upload();              // upload any collected events

		// Asks for a 32-bit window with dithering so the ARGB_8888 background below is drawn at
		// its full color depth.
		getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
        setContentView(R.layout.activity_guachinche_details);
        
        BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig=Bitmap.Config.ARGB_8888;
		options.inDither=true;
		// inScaled false keeps the bitmap at its stored pixel size instead of scaling it to the
		// screen density; inPurgeable lets the system reclaim its pixel memory.
		options.inScaled=false;
		options.inDither = false;
		options.inPurgeable=true;
		Bitmap guachinche_details_background=BitmapFactory.decodeResource(getResources(),R.drawable.guachinche_details_background,options);
		Drawable guachinche_details_background_drawable = new BitmapDrawable(guachinche_details_background);
		
		relativeLayout=(RelativeLayout)findViewById(R.id.relativeLayout);
		relativeLayout.setBackgroundDrawable(guachinche_details_background_drawable);        

		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
		
		// A failure to open is only printed, and onCreate carries on to the table lookups below.
		try {
			//Abrimos la base de datos
        	 DataFramework.getInstance().open(this, "dallatro.splashscreen");       				
        } catch (Exception e) {
				e.printStackTrace();
		}
		        
		textViewGuachincheName=(TextView)findViewById(R.id.textViewGuachincheName);	        
		textViewGuachincheAddress=(TextView)findViewById(R.id.textViewGuachincheAddress);	        
		textViewGuachinchePhones=(TextView)findViewById(R.id.textViewGuachinchePhones);	        
		textViewGuachincheSpecialty=(TextView)findViewById(R.id.textViewGuachincheSpecialty);	        
		textViewGuachincheWebPage=(TextView)findViewById(R.id.textViewGuachincheWebPage);
		
		ratingBar=(RatingBar)findViewById(R.id.ratingBar);
		// Returning true consumes every touch, so the bar is display-only and only onPostExecute
		// sets its rating.
		ratingBar.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
			
		});	      
		
		buttonFavorite=(Button)findViewById(R.id.buttonFavorite);
		buttonFavorite.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

		        localyticsSession.tagEvent(getString(R.string.pressed_add_to_favorites_button)+ " " +textViewGuachincheName.getText());				
				
		        // Duplicates are detected by exact name only. The address saved next is the whole
		        // view text, label prefix included, for example "Address: Calle X".
		        if (!isInFavoritesList(textViewGuachincheName.getText().toString())) {
			        
		        	Entity ent = new Entity("guachinches");
		        	ent.setValue("name", textViewGuachincheName.getText().toString());
		        	ent.setValue("address",textViewGuachincheAddress.getText().toString());			        			        	
					ent.save();
		        	dialogs.showInfoDialog(getString(R.string.guachinche_added));
		        } else {
		        	// The isFinishing guard, used before every dialog here, skips showing a dialog
		        	// on an activity that is closing.
		        	if (!isFinishing()) dialogs.showAlertDialogOneButton(getString(R.string.guachinche_in_favorites_list));
		        }
		        
			}			
		});
		
		// A tap toggles the visited mark: it saves or deletes the guachinche's row in "visited".
		imageViewNoVisited=(ImageView)findViewById(R.id.imageViewNoVisited);
		imageViewNoVisited.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The tag is the state marker: "visited" means a row exists and visited_index
				// holds its id; null means no row.
				if ("visited".equals(imageViewNoVisited.getTag())) {
					new Entity("visited", visited_index).delete();
					imageViewNoVisited.setImageDrawable(getResources().getDrawable(R.drawable.no_visited_icon));
					imageViewNoVisited.setTag(null);
				} else {
					Entity ent = new Entity("visited");
					ent.setValue("name", textViewGuachincheName.getText().toString());
					ent.save();
					// The id of the new row is kept so the next tap can delete it without another
					// lookup.
					visited_index=ent.getId();
					imageViewNoVisited.setImageDrawable(getResources().getDrawable(R.drawable.visited_icon));
					imageViewNoVisited.setTag("visited");
				}
			}
		});
		
		locationManager=(LocationManager) getSystemService(LOCATION_SERVICE);
		
		// isProviderEnabled can throw, for example without location permission; an exception
		// leaves the flag false.
		try{ 
			gps_enabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch(Exception ex){}
        
		try{
        	network_enabled=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch(Exception ex){}
		
		// With both providers off, no listener is created and the flags are not read again.
		// Turning a provider on in settings has no effect until onCreate runs again.
		if(!gps_enabled && !network_enabled){
         	toast=Toast.makeText(getApplicationContext(), "Ningún proveedor está habilitado", Toast.LENGTH_SHORT);
         	toast.show();
         	//Abrimos la configuración de acceso a la localización
         	Intent intent= new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
         	startActivity(intent);     	              	
        }
		
		// The listeners are registered in onResume, so they listen again after each pause.
		if(gps_enabled){
        	gpsLocationListener = new GPSLocationListener();
        }
        
        if(network_enabled){
        	networkLocationListener =new NetworkLocationListener();
        }
        
        // getBestProvider with true picks only among enabled providers; the last known fix lets
        // directions work before any update arrives.
        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_FINE);
        String best_provider = locationManager.getBestProvider(crit, true);        
        if (best_provider != null) user_location=locationManager.getLastKnownLocation(best_provider);               
		
        Bundle extras = getIntent().getExtras();
		// Without extras, every detail field keeps its default and no rating request is sent.
		if (extras!=null){

			guachinche_id=extras.getString("guachinche_id");

			// The request runs in the background; onPostExecute runs on the UI thread only after
			// onCreate has returned, so the views are already set.
			retrieveUsersRatingAsyncTask rurs=new retrieveUsersRatingAsyncTask();
			rurs.execute();
			
			String guachinche_name=extras.getString("guachinche_name");
			String guachinche_address=extras.getString("guachinche_address");
			String guachinche_phones=extras.getString("guachinche_phones");
			String guachinche_specialty=extras.getString("guachinche_specialty");
			String guachinche_webpage=extras.getString("guachinche_webpage");
			guachinche_latitude=extras.getDouble("guachinche_latitude");
			guachinche_longitude=extras.getDouble("guachinche_longitude");
			
			textViewGuachincheName.setText(guachinche_name);
			
			// A missing extra is concatenated as "null". With the label "Address", the text
			// "Address: Calle X" is bold over 0..8 ("Address:", colon included) and normal from 8
			// to the end.
			String text=getString(R.string.guachinche_address)+": "+guachinche_address;
			SpannableStringBuilder address_text=new SpannableStringBuilder(text);
			address_text.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.guachinche_address).length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			address_text.setSpan(new StyleSpan(Typeface.NORMAL), getString(R.string.guachinche_address).length()+1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textViewGuachincheAddress.setText(address_text);
			
			text=getString(R.string.guachinche_phones)+": "+guachinche_phones;
			SpannableStringBuilder phones_text=new SpannableStringBuilder(text);
			phones_text.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.guachinche_phones).length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			phones_text.setSpan(new StyleSpan(Typeface.NORMAL), getString(R.string.guachinche_phones).length()+1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textViewGuachinchePhones.setText(phones_text);
			
			text=getString(R.string.guachinche_specialty)+": "+guachinche_specialty;
			SpannableStringBuilder specialty_text=new SpannableStringBuilder(text);
			specialty_text.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.guachinche_specialty).length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			specialty_text.setSpan(new StyleSpan(Typeface.NORMAL), getString(R.string.guachinche_specialty).length()+1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textViewGuachincheSpecialty.setText(specialty_text);
			
			text=getString(R.string.guachinche_webpage)+": "+guachinche_webpage;
			SpannableStringBuilder webpage_text=new SpannableStringBuilder(text);
			webpage_text.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.guachinche_webpage).length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			webpage_text.setSpan(new StyleSpan(Typeface.NORMAL), getString(R.string.guachinche_webpage).length()+1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textViewGuachincheWebPage.setText(webpage_text);
			
			// Besides setting the icon, isInVisitedList stores visited_index here, which is what
			// lets the first tap delete the existing row.
			if (isInVisitedList(textViewGuachincheName.getText().toString())) {
				imageViewNoVisited.setImageDrawable(getResources().getDrawable(R.drawable.visited_icon));
				imageViewNoVisited.setTag("visited");				
			}
			
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
        localyticsSession.open();				// open the session
        // A minimum time and distance of 0 ask for every update the provider reports; registering
        // here pairs with the removal in onPause.
        if(gps_enabled) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
		if(network_enabled) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		localyticsSession.close();				// close the session
        localyticsSession.upload(); 			// upload any collected events
        if(gps_enabled) locationManager.removeUpdates(gpsLocationListener);
		if(network_enabled) locationManager.removeUpdates(networkLocationListener);
	}
	
	@Override
    public void onDestroy() {
		
		super.onDestroy();
		
		// Closes the database opened in onCreate, then drops the listeners and the manager
		// reference.
		DataFramework.getInstance().close();
		
    	if(gps_enabled) locationManager.removeUpdates(gpsLocationListener);
		if(network_enabled) locationManager.removeUpdates(networkLocationListener);
		gpsLocationListener = null;
		networkLocationListener = null;
		locationManager = null;			
    }    
	
	//Método que averigua si el guachinche dado está en la lista de favoritos
    public boolean isInFavoritesList(String guachinche_name) {
		
		//Obtenemos la lista de la base de datos
		List<Entity> favorites_list=DataFramework.getInstance().getEntityList("guachinches");
    	
    	Iterator<Entity> iter=favorites_list.iterator();
    	Entity ent=null;
    	
    	while (iter.hasNext()) {    		
    		ent=iter.next();
    		if (ent.getString("name").equals(guachinche_name)) { 
    			return true;
    		}
    	}
    	return false;
    }
    
  //Método que averigua si el guachinche dado está en la lista de visitados
    public boolean isInVisitedList(String guachinche_name) {
		
		//Obtenemos la lista de la base de datos
		List<Entity> visited_list=DataFramework.getInstance().getEntityList("visited");
    	
    	Iterator<Entity> iter=visited_list.iterator();
    	Entity ent=null;
    	
    	while (iter.hasNext()) {    		
    		ent=iter.next();
    		if (ent.getString("name").equals(guachinche_name)) {
    			visited_index=ent.getId();
    			return true;
    		}
    	}
    	return false;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The submenu items are added without ids, so onOptionsItemSelected matches them by title;
		// titles here and there must stay the same.
		getSupportMenuInflater().inflate(R.menu.activity_guachinche_details, menu);
		
		//Creamos los items del menú manualmente
		SubMenu subMenu= menu.addSubMenu("More");	
		subMenu.add(getString(R.string.ranking));			
		subMenu.add(getString(R.string.my_favorites));	
		
		// Indices 0 and 1 follow the order of the two add calls above.
		subMenu.getItem(0).setIcon(R.drawable.ranking_icon);
		subMenu.getItem(1).setIcon(R.drawable.favorites_icon32x32);
		
		// This is the action bar item that opens the submenu; SHOW_AS_ACTION_ALWAYS keeps it out
		// of the overflow.
		MenuItem subMenuItem= subMenu.getItem();        
	    subMenuItem.setIcon(R.drawable.ic_ab_moreoverflow);
	    subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);    
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
		// Title matches come first. The "More" branch only tags an event and then falls to the
		// switch, whose default passes the item to the superclass.
		if (item.getTitle().equals("More")) {
        	localyticsSession.tagEvent(getString(R.string.more_options_click));
       	} 
        else if (item.getTitle().equals(getString(R.string.ranking))) {  		
    		
        	localyticsSession.tagEvent(getString(R.string.ranking));
        	
    		//Comprobamos si el Wifi o los datos móviles están habilitados
    	   	if (connectionsChecks.WifiEnabled() || connectionsChecks.MobileEnabled()) { 
    	   		//Comprobamos si el Wifi o el 3G o bien el EDGE o bien el GPRS estén conectados
    	   		if (connectionsChecks.WifiConnected() || connectionsChecks.MobileConnected()) {
		   			Intent intent = new Intent();
			        intent.setClass(getApplicationContext(), ViewRankingActivity.class);									        
			        startActivity(intent);
	    			return true;
    	   		}
    	   		else {
		   			if (!isFinishing()) dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.no_connection));
			        return true;
    	   		}
    	   	} 
    	   	else {
    	   		if (!isFinishing()) dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.wifi_and_3g_off));
		        return true;	   		
    	   	}
        }
        else if (item.getTitle().equals(getString(R.string.my_favorites))) {

        	localyticsSession.tagEvent(getString(R.string.pressed_my_favorites_button));

        	Intent favorites_intent = new Intent();	
        	favorites_intent.setClass(getApplicationContext(), ViewMyFavoritesActivity.class);							        
        	startActivity(favorites_intent);
			return true;
        }
        
        switch (item.getItemId()) {
		case R.id.menu_share_app:
			localyticsSession.tagEvent(getString(R.string.pressed_share_app_button));	        			
			// Java prints the doubles in full, so latitude 28.4 and longitude -16.3 give
			// q=28.4,-16.3 in the link.
			String share_guachinche=textViewGuachincheName.getText().toString()+"\n"+
									"http://maps.google.com/maps?q="+guachinche_latitude+","+guachinche_longitude+"\n"+
									"via: @appaccount - www.app-site.example";																
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT,share_guachinche);
			startActivity(Intent.createChooser(sharingIntent,getResources().getString(R.string.share_using)));					
			break;	
		case R.id.menu_view_comments:
			localyticsSession.tagEvent(getString(R.string.pressed_view_comments_button));
			Intent comments_intent = new Intent();
			comments_intent.setClass(getApplicationContext(), ViewCommentsActivity.class);
			comments_intent.putExtra("guachinche_id", guachinche_id);
			startActivity(comments_intent);
			break;
		case R.id.menu_get_directions:
			localyticsSession.tagEvent(getString(R.string.pressed_get_directions_button));							
							
			if (user_location!=null) {
				// saddr is the user's fix and daddr is the guachinche; ACTION_VIEW lets any app
				// that handles the URL open it.
				String get_directions_url="https://maps.google.com/maps?saddr="+user_location.getLatitude()+","+user_location.getLongitude()+"&daddr="+guachinche_latitude+","+guachinche_longitude;
				Intent intent_google_directions= new Intent(Intent.ACTION_VIEW, Uri.parse(get_directions_url));							
				startActivity (intent_google_directions);
			} else {
				if (!isFinishing()) dialogs.showAlertDialogOneButton(getResources().getString(R.string.alert_dialog_cannot_find_location_message));
			}
  				
			break;					
		default:
			// Items not handled above go to the superclass; each handled case returns true.
			return super.onOptionsItemSelected(item);
		}
        return true;
    } 
	
	//Recupera la valoración de los usuarios del servidor
	public String retrieveUsersRatingServer() {
		
		String url="http://www.ratings-host.example/api/retrieve_users_rating.php?id_guachinche="+guachinche_id;
		String error=null;
		
		HttpClient httpclient = new DefaultHttpClient();
		try{
			
	        HttpPost httppost = new HttpPost(url);
	        HttpResponse response = httpclient.execute(httppost);
	        HttpEntity entity = response.getEntity();
	        InputStream is = entity.getContent();	  
	        
	        //Convertir respuesta a string
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	        }
	        is.close();
	        // users_rating is set before the parse check, so after a failure it can hold an
	        // unparsable body; only the null return tells a caller it is usable.
	        users_rating=sb.toString();
	        // A reply that is not a number (an empty body, say) fails here, off the UI thread, as a
	        // failed request does.
	        Float.valueOf(users_rating);
	        return error;
		}catch(Exception e){
			 Log.e("ERROR", "Error en la conexión http"+e.toString());
			 error=getString(R.string.alert_dialog_error_http_connection);
			 e.printStackTrace();
		}finally{
			// Closes the connection, and with it the stream when reading failed.
			httpclient.getConnectionManager().shutdown();
		}
		
		return error;
    }
	
	//Clase interna
		public class retrieveUsersRatingAsyncTask extends AsyncTask<Void, Float, String> {
			
			@Override 
			protected void onPreExecute() {				
			}
			
			@Override
			protected String doInBackground(Void... arg0) {
				return retrieveUsersRatingServer();
			}
			
			@Override
		    protected void onPostExecute(String result) {
				// A null result means the request succeeded and users_rating holds a number.
				if (result==null) { 
					// This parse matches the one that already succeeded in the background; "3.5\n"
					// shows three and a half stars.
					float rating_stars=Float.valueOf(users_rating);
					ratingBar.setRating(rating_stars);
				} else {
					if (!isFinishing()) dialogs.showAlertDialogOneButton(result);
				}
			}			
		}
		/**
		 * Keeps the latest GPS fix and reports provider changes with toasts. Toasts use the
		 * application context, so unlike the dialogs they are not guarded by isFinishing.
		 */
		public class GPSLocationListener implements LocationListener {
 
			@Override
			public void onLocationChanged(Location location) {
				// A null location leaves the previous fix in place.
				if(location!=null){
					user_location=location;
				}
			}
	
			@Override
			public void onProviderDisabled(String provider) {
		        //Método que se invocará cuandoel proveedor GPS esté desactivado.
				toast=Toast.makeText(getApplicationContext(), getString(R.string.gps_disabled), Toast.LENGTH_SHORT);
		        toast.show();
		        //Abrimos la configuración de gps para que el usuario la active
		        Intent intent= new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		        startActivity(intent);
			}

			@Override
			public void onProviderEnabled(String provider) {
				//Método que se invocará cuando el proveedor GPS esté habilitado
				toast=Toast.makeText(getApplicationContext(), getString(R.string.gps_enabled), Toast.LENGTH_SHORT);
		        toast.show();
			}
	
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				//Método donde se informará sobre cambios en el proveedor de servicios
				switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					toast=Toast.makeText(getApplicationContext(),getString(R.string.status_changed_out_service), Toast.LENGTH_SHORT);
					toast.show();        
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					toast=Toast.makeText(getApplicationContext(), getString(R.string.status_changed_temporarily_unavailable), Toast.LENGTH_SHORT);
					toast.show();        
					break;
				case LocationProvider.AVAILABLE:
					toast=Toast.makeText(getApplicationContext(), getString(R.string.status_changed_available), Toast.LENGTH_SHORT);
					toast.show();        
					break;
				}
			}
 
		}
		/**
		 * Mirrors GPSLocationListener for the network provider, but reports through dialogs
		 * guarded by isFinishing rather than toasts.
		 */
		public class NetworkLocationListener implements LocationListener {
 
			@Override
			public void onLocationChanged(Location location) {
				if(location!=null){
					user_location=location;
				}
			}
	
			@Override
			public void onProviderDisabled(String provider) {
		        //Método que se invocará cuando el proveedor de red esté desactivado.
				if (!isFinishing()) dialogs.showInfoDialog(getString(R.string.network_disabled));
		        //Abrimos la configuración de localización para que el usuario la active
		        Intent intent= new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		        // Each time the network provider is turned off, the location settings screen is
		        // opened.
		        startActivity(intent);
			}
	
			@Override
			public void onProviderEnabled(String provider) {
				//Método que se invocará cuando el proveedor de red esté habilitado
				if (!isFinishing()) dialogs.showInfoDialog(getString(R.string.network_enabled));
			}
	
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				//Método donde se informará sobre cambios en el proveedor de servicios
				switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					if (!isFinishing()) dialogs.showInfoDialog(getString(R.string.status_changed_out_service));
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					if (!isFinishing()) dialogs.showInfoDialog(getString(R.string.status_changed_temporarily_unavailable));
					break;
				case LocationProvider.AVAILABLE:
					if (!isFinishing()) dialogs.showInfoDialog(getString(R.string.status_changed_available));
					break;
				}
			}
 
		}	
}
