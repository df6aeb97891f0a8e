/*
 * Shows a map activity that follows the user's location and plots places fetched for it. In
 * onCreate it shows a cancelable progress dialog, checks whether the GPS and network providers are
 * enabled and builds a listener for each enabled one; onResume registers those listeners and
 * onPause removes them. Each location fix starts an XMLAsyncTask that downloads and parses markers
 * near that fix, and its onPostExecute replaces markers_list, the spinner entries and the map
 * overlays. The spinner, the search box and a tap on a marker all find places in markers_list by
 * name, and a tap opens a details screen.
 */
package dallatro.googlemaps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.localytics.android.LocalyticsSession;

import dallatro.connections.ConnectionsChecks;
import dallatro.dialogs.Dialogs;
import dallatro.guachinchedetails.GuachincheDetailsActivity;
import dallatro.guachinchedetails.ViewMyFavoritesActivity;
import dallatro.markers.GuachincheMarker;
import dallatro.ranking.ViewRankingActivity;
import dallatro.splashscreen.R;
import dallatro.xmloperations.XMLOperations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class UserLocationGoogleMapsActivity extends SherlockMapActivity {
	
	/**
	 * Last position known to the activity: set from the best enabled provider in onCreate and then
	 * from every fix. onPostExecute centres the map on it, so each listener sets it before
	 * starting a task.
	 */
	private Location userLocation;
	
	private LocalyticsSession localyticsSession;
	
	private Toast toast;
	
	/**
	 * Created with the activity as their context, so they run while the activity object is being
	 * constructed.
	 */
	private Dialogs dialogs = new Dialogs(this);
	
	private ConnectionsChecks connectionsChecks = new ConnectionsChecks(this);
	
	private LocationManager locationManager;
	
	/**
	 * Read once in onCreate. These flags decide which listeners are created, and they guard every
	 * register and remove call, so a null listener is never passed to the LocationManager.
	 */
	private boolean gps_enabled = false;
	private boolean network_enabled = false;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Holds only the most recently started task, because each fix replaces it. Cancelling the
	 * progress dialog therefore cancels only that task.
	 */
	private XMLAsyncTask xmlAsyncTask;
	
	private MapView mapView;
	
	/**
	 * Created empty in onCreate and rebuilt by every successful download, so it always holds the
	 * markers of the latest fix only.
	 */
	private MyOverlay itemizedoverlay;
	
	private MapController mapController;
	
	private List<Overlay> mapOverlays;
	
	private Spinner spinner;
	/**
	 * Position 0 is always the prompt text, so the marker at list index i sits at spinner position
	 * i+1. The search handler relies on this offset.
	 */
	private ArrayAdapter<CharSequence> adapter;
	
	/**
	 * Shared by the spinner, the search box, the marker tap and getGuachincheMarker. It is
	 * replaced as a whole in onPostExecute and is never edited in place.
	 */
	private GuachincheMarker.GuachincheMarkerList markers_list = new GuachincheMarker.GuachincheMarkerList();
	
    private XMLOperations xmlOperations = new XMLOperations();
    
    public UserLocationGoogleMapsActivity() {
    	// With no task yet, the cancel listener's null check skips the cancel call.
    	xmlAsyncTask = null;
    }
    
  	@Override
  	public void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
  		
		// The dialog is shown before the layout is set and is dismissed only when a download task
		// finishes. Cancelling it stops a task that is still running.
		progressDialog = new ProgressDialog(UserLocationGoogleMapsActivity.this);
		progressDialog.setTitle(getResources().getString(R.string.app_name));
		progressDialog.setMessage(getResources().getString(R.string.progress_dialog_message));
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogo) {
				// A finished task has nothing to cancel, and cancel(true) also interrupts a
				// running download.
				if((xmlAsyncTask != null) && (xmlAsyncTask.getStatus()!=AsyncTask.Status.FINISHED)){
					xmlAsyncTask.cancel(true);
				}
			}
		});
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.show();
		
  		localyticsSession = new LocalyticsSession(getApplicationContext(), getResources().getString(R.string.LOCALYTICS_APP_KEY));
      
  		localyticsSession.open();

  		localyticsSession.tagEvent(getString(R.string.title_activity_user_location_google_maps));

  		localyticsSession.upload();
  		
  		setContentView(R.layout.activity_google_maps);
  		
        
    	ActionBar ab = getSupportActionBar();
  		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
  		ab.setTitle(getString(R.string.map));
  		
  		spinner = (Spinner) findViewById(R.id.spinner1);
  		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
  			@Override
  			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
  				// The prompt entry matches no marker name, so selecting it leaves the map where it
  				// is.
  				String selectedItem = parentView.getItemAtPosition(position).toString();
  				for (int i = 0; i < markers_list.size(); i++) {
  					if(selectedItem.equals((markers_list.get(i).getName()))) {
  		  	    		localyticsSession.tagEvent(markers_list.get(i).getName());
  						
  		                double latitude = Double.parseDouble(markers_list.get(i).getLatitude());
  		                double longitude = Double.parseDouble(markers_list.get(i).getLongitude());
  		                // GeoPoint takes integer microdegrees. For example, latitude 28.4567
  		                // becomes 28456700.
  		                GeoPoint marker_point = new GeoPoint((int)(1E6 * latitude), (int)(1E6 * longitude));
  		                mapController.animateTo(marker_point);
  		                // Zoom 18 is much closer than the 15 used for the user's fix, so the
  		                // selected place fills the view.
  		                mapController.setZoom(18);
  					}
  				}
  		
  			}
  			
  			@Override
  			public void onNothingSelected(AdapterView<?> parentView) {
  			}
  			
  		});
  		
  		// The adapter is only filled here; it is attached to the spinner after the first
  		// successful download.
  		adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
  		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  		adapter.add(getResources().getString(R.string.spinner_promt));
  		
  		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
  		 
  	    // If the check throws, the flag stays false and that provider is treated as disabled.
  	    try {
  	    	gps_enabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  	    }catch(Exception ex) {}
  	    
  	    try {
  	    	network_enabled=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  	    }catch(Exception ex) {}
  	    
  	    
  	    // With no provider there will be no fixes and no download, so the user is sent to the
  	    // location settings.
  	    if(!gps_enabled && !network_enabled){
  	    	toast = Toast.makeText(getApplicationContext(), "Ningún proveedor está habilitado", Toast.LENGTH_SHORT);
  	    	toast.show();
  	    	Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
  	    	startActivity(gpsOptionsIntent);
  	    }
  	    
  	    // The listeners are registered in onResume, so they listen again after each pause.
  	    if(gps_enabled) {
  	    	gpsLocationListener = new GPSLocationListener();
  	    }
  	    
  	    if(network_enabled) {
  	    	networkLocationListener = new NetworkLocationListener();
  	    }
  	  
	    
  		Criteria crit = new Criteria();
  	    crit.setAccuracy(Criteria.ACCURACY_FINE);
  		// Passing true makes getBestProvider consider only enabled providers. It returns null if
  		// none fits, and then userLocation stays null until the first fix arrives.
  		String provider = locationManager.getBestProvider(crit, true);
  	    if (provider != null) {
  	    	userLocation = locationManager.getLastKnownLocation(provider);
  	    }
  	    
  		mapView = (MapView)findViewById(R.id.mapView);
  		

  		mapView.setBuiltInZoomControls(true);
  		

  		double lat = Double.parseDouble("28.3");
  		double lng = Double.parseDouble("-16.5");
  		// 28.3 and -16.5 become 28300000 and -16500000 microdegrees. This is the starting centre,
  		// and the search box returns to it when cleared.
  		GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
  		
  		mapController = mapView.getController();
  		mapController.setCenter(point);
  		mapController.setZoom(10);

  		// This is the map's live overlay list, so adding to it or clearing it changes what the map
  		// draws.
  		mapOverlays = mapView.getOverlays();
  		Drawable drawable = getResources().getDrawable(R.drawable.marker_icon);
  		// Overlay for the fetched markers; it is replaced on every successful download.
  		itemizedoverlay = new MyOverlay(drawable,this);
	}
  	
	@Override
	public void onResume() {
		super.onResume();
		localyticsSession.open();
		
		if(gps_enabled) {
			// A minimum time and distance of 0 deliver every update, and each one starts a new
			// download.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
		}
		
		if(network_enabled) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The session is closed and its data sent while paused, then reopened in onResume.
		localyticsSession.close();
		localyticsSession.upload();
		
		// Removing the listeners stops fixes, and with them downloads, while the activity is not
		// in the foreground.
		if(gps_enabled) {
			locationManager.removeUpdates(gpsLocationListener);
		}
		
		if(network_enabled) {
			locationManager.removeUpdates(networkLocationListener);
		}
	}
	
	@Override
    public void onDestroy() {
		
		super.onDestroy();
		// Removes the listeners again, then drops the references so the destroyed activity is no
		// longer held through them.
		if(gps_enabled) {
			locationManager.removeUpdates(gpsLocationListener);
		}
		
		if(network_enabled) {
			locationManager.removeUpdates(networkLocationListener);
		}
		
		gpsLocationListener = null;
		networkLocationListener = null;
		locationManager = null;
    }
	
	/**
	 * MapActivity requires this override; false means the map shows no route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	// The themed context gives the search view the action bar's styling.
    	SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        
        searchView.setQueryHint(getString(R.string.query_hint_text_guachinche));
        
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit handling to the default, so only typing moves the
				// selection.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				int textLength = newText.length();
				if(textLength!=0) {
					for (int i = 0; i < markers_list.size(); i++) {
						// Pattern.quote makes typed characters such as "." or "(" match literally,
						// and the word boundaries around it make "mar" match a name containing the
						// word "mar" but not "marina". The exact texts "guachinche" and
						// "guachinche " never take this branch; only a full, case-insensitive name
						// match can then select.
						if(markers_list.get(i).getName().toLowerCase().matches(".*\\b" + Pattern.quote(newText.toLowerCase()) +"\\b.*") && !newText.toLowerCase().equals("guachinche") && !newText.toLowerCase().equals("guachinche ")) {
							// The +1 skips the prompt at position 0. Returning right away means
							// the first matching marker in list order wins.
							spinner.setSelection(i+1);
							return false;
						}else if(newText.equalsIgnoreCase(markers_list.get(i).getName())) {
							// This does not return, so a later marker with the same full name
							// would take the selection instead.
							spinner.setSelection(i+1);
						}
					}
				}else{
					// Clearing the text selects the prompt and resets the map to the starting
					// centre and zoom.
					spinner.setSelection(0);
					double lat = Double.parseDouble("28.3");
			  		double lng = Double.parseDouble("-16.5");
			  		GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			  		
			  		mapController = mapView.getController();
			  		mapController.setCenter(point);
			  		mapController.setZoom(10);
				}
				return false;
			}
		});
        
        menu.add("Search")
        .setIcon(R.drawable.ic_ab_search)
        .setActionView(searchView)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        SubMenu subMenu = menu.addSubMenu("More");
        subMenu.add(getString(R.string.ranking));
        subMenu.add(getString(R.string.my_favorites));
        // Index 0 is the ranking item and index 1 is favorites, in the order they were added.
        subMenu.getItem(0).setIcon(R.drawable.ranking_icon);
        subMenu.getItem(1).setIcon(R.drawable.favorites_icon32x32);
        
        // getItem() with no argument returns the submenu's own entry in the action bar, which is
        // shown as the overflow icon.
        MenuItem subMenuItem = subMenu.getItem();
        subMenuItem.setIcon(R.drawable.ic_ab_moreoverflow);
        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        

        return true;
    }
    

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
				
		// Items are told apart by their titles, so these checks must match the texts given in
		// onCreateOptionsMenu.
		if(item.getTitle().equals("More")) {
			localyticsSession.tagEvent(getString(R.string.more_options_click));
		}else if(item.getTitle().equals(getString(R.string.ranking))) {
			localyticsSession.tagEvent(getString(R.string.ranking));
		    		// If neither Wi-Fi nor mobile data is enabled, the outer else shows one
		    		// dialog. If one is enabled but neither is connected, a different dialog is
		    		// shown. Only with a live connection is the ranking opened.
		    		if((connectionsChecks.WifiEnabled()) ||  (connectionsChecks.MobileEnabled())) {
		    			if((!connectionsChecks.WifiConnected()) &&  (!connectionsChecks.MobileConnected())) {
		    				// A finishing activity is not sent to the dialog helper.
		    				if (!this.isFinishing()) {
		    					dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.no_connection));
		    				}
		    			}else{
		    				Intent intent = new Intent();
		    				intent.setClass(getApplicationContext(), ViewRankingActivity.class);
		    				startActivity(intent);
		    			}
		    		}else{
		    			if (!this.isFinishing()) {
		    				dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.wifi_and_3g_off));
		    			}
		    		}
		}else if(item.getTitle().equals(getString(R.string.my_favorites))) {
			localyticsSession.tagEvent(getString(R.string.pressed_my_favorites_button));

			Intent favorites_intent = new Intent();
			favorites_intent.setClass(getApplicationContext(), ViewMyFavoritesActivity.class);
			startActivity(favorites_intent);
		}
		
		// Returns true for every item, including titles that match none of the branches.
		return true;
	}
	
	/**
	 * Linear search by exact, case-sensitive name. The first match is returned, and null is
	 * returned when nothing matches or the list is empty.
	 */
	public GuachincheMarker getGuachincheMarker(String guachinche_name) {
    	for (int i = 0; i < markers_list.size(); i++) {
    		if(markers_list.get(i).getName().equals(guachinche_name)) {
    			return markers_list.get(i);
    		}
    	}
		return null;
	}
	
	public String ConvertPointToLocation(GeoPoint point) {
        String address = "";
        Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault() );

        try {
            // The microdegree values are turned back into degrees, and at most one result is asked
            // for.
            List<Address> addresses = geoCoder.getFromLocation(
                    point.getLatitudeE6()  / 1E6, 
                    point.getLongitudeE6() / 1E6, 1);

            if (addresses.size() > 0) 
            {
                // Joins every line of the first address, each followed by a space. Lines "A" and
                // "B" give "A B ".
                for (int index=0; index <= addresses.get(0).getMaxAddressLineIndex(); index++)
                        address += addresses.get(0).getAddressLine(index) + " ";
            }
        }
        catch (IOException e) {        
            // A geocoder I/O failure leaves the result as an empty string, as does an empty result
            // list.
            e.printStackTrace();
        }   

        return address;

    }
	
	private LocationListener gpsLocationListener;
	private LocationListener networkLocationListener;
	
	public class GPSLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// Each non-null fix stores the position and then starts a download for it. For a fix
			// at 28.46, -16.25 the query ends in "lat=28.46&lng=-16.25&radius=5".
			if (location != null) {
				userLocation = location;
				xmlAsyncTask = new XMLAsyncTask();
					
				xmlAsyncTask.execute(button2_url + "lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&radius=5");
			}
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			// Disabling GPS while listening shows a toast and opens the location settings.
			toast = Toast.makeText(getApplicationContext(), getString(R.string.gps_disabled), Toast.LENGTH_SHORT);
	    	toast.show();

	    	Intent gpsOptionsIntent = new Intent(
	    	  android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    	startActivity(gpsOptionsIntent);
		}

		@Override
		public void onProviderEnabled(String provider) {
			toast = Toast.makeText(getApplicationContext(), getString(R.string.gps_enabled), Toast.LENGTH_SHORT);
	    	toast.show();
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Status codes other than these three show nothing.
			switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					toast = Toast.makeText(getApplicationContext(), getString(R.string.status_changed_out_service), Toast.LENGTH_SHORT);
			    	toast.show();
			    	break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					toast = Toast.makeText(getApplicationContext(), getString(R.string.status_changed_temporarily_unavailable), Toast.LENGTH_SHORT);
			    	toast.show();
					break;
				case LocationProvider.AVAILABLE:
					toast = Toast.makeText(getApplicationContext(), getString(R.string.status_changed_available), Toast.LENGTH_SHORT);
			    	toast.show();
					break;
			}
		}
	}
	
	public class MapOverlay extends Overlay {
		private GeoPoint pointToDraw;
		
		public void setPointToDraw(GeoPoint point) {
			pointToDraw = point;
		}
		
		public GeoPoint getPointToDraw() {
			return pointToDraw;
		}
		
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
			// Calls the base draw without the timestamp, then draws the user icon on top.
			super.draw(canvas, mapView, shadow);
			Point screenPts = new Point();
			// Projects the stored point to screen pixels again on each draw, so the icon follows
			// pans and zooms.
			mapView.getProjection().toPixels(pointToDraw, screenPts);
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user_icon);
			// Shift up so the icon sits above the point
			canvas.drawBitmap(bitmap, screenPts.x, screenPts.y - 48, null);
			return true;
		}
	}
	
	public class NetworkLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// Same as the GPS listener: store the fix, then start a download for it.
			if (location != null) {
				userLocation = location;
				xmlAsyncTask = new XMLAsyncTask();
					
				xmlAsyncTask.execute(button2_url + "lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&radius=5");
			}
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			// This listener reports through dialogs instead of toasts, guarded by isFinishing like
			// the other dialogs here.
			if (!isFinishing()) {
				dialogs.showInfoDialog(getString(R.string.network_disabled));
			}
			Intent networkOptionsIntent = new Intent(
			  android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(networkOptionsIntent);
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (!isFinishing()) {
				dialogs.showInfoDialog(getString(R.string.network_enabled));
			}
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					if (!isFinishing()) {
						dialogs.showInfoDialog(getString(R.string.status_changed_out_service));
			    	}
			    	break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					if (!isFinishing()) {
						dialogs.showInfoDialog(getString(R.string.status_changed_temporarily_unavailable));
			    	}
					break;
				case LocationProvider.AVAILABLE:
					if (!isFinishing()) {
						dialogs.showInfoDialog(getString(R.string.status_changed_available));
			    	}
					break;
			}
		}
	}
	
    
    public class MyOverlay extends ItemizedOverlay<OverlayItem> {
    	private ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
    	private Context context;
    	
    	public MyOverlay (Drawable defaultMarker) {
    		// boundCenterBottom anchors the bottom centre of the icon on each marker's point.
    		super(boundCenterBottom(defaultMarker));
    	}
    	
    	public MyOverlay (Drawable defaultMarker, Context context) {
    		this(defaultMarker);
    		this.context = context;
    	}

    	@Override
    	protected OverlayItem createItem(int i) {
    		// ItemizedOverlay calls createItem and size from populate(), so both read the same
    		// list.
    		return overlayItems.get(i);
    	}

    	@Override
    	public int size() {
    		return overlayItems.size();
    	}
    	
    	@Override 
    	protected boolean onTap(int index) {
    	    // Each item's title is the app name and its snippet is the place name, so the snippet
    	    // is the key for getGuachincheMarker.
    	    OverlayItem item = overlayItems.get(index);
    	    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    	    dialog.setTitle(item.getTitle());
    	    dialog.setMessage(item.getSnippet());
    	    final String guachinche_name = item.getSnippet();
    	    dialog.setPositiveButton(getResources().getString(R.string.alert_dialog_accept_button), new DialogInterface.OnClickListener() {
    	      public void onClick(DialogInterface dialog, int which) {
    	    		localyticsSession.tagEvent(guachinche_name);
    	    		GuachincheMarker guachinche = getGuachincheMarker(guachinche_name);
    	    		Intent intent = new Intent();
    				intent.setClass(getApplicationContext(), GuachincheDetailsActivity.class);
    				// The extras carry every field of the place; latitude and longitude are sent
    				// as doubles after parsing their text.
    				intent.putExtra("guachinche_id", guachinche.getIdGuachinche());
    				intent.putExtra("guachinche_name",guachinche.getName());
    				intent.putExtra("guachinche_address", guachinche.getAddress());
    				intent.putExtra("guachinche_phones", guachinche.getPhones());
    				intent.putExtra("guachinche_specialty", guachinche.getSpecialty());
    				intent.putExtra("guachinche_webpage", guachinche.getWebPage());
    				intent.putExtra("guachinche_latitude", Double.parseDouble(guachinche.getLatitude()));
    				intent.putExtra("guachinche_longitude", Double.parseDouble(guachinche.getLongitude()));
    				startActivity(intent);
    	      }
    	    });
    	    dialog.show();
    	    // True marks the tap as handled.
    	    return true;
    	}
    	
    		
    	
    	public void addOverlay(OverlayItem overlay) {
    		// Added items are not drawn or tappable until populateMap() runs.
    		overlayItems.add(overlay);
    	}
    	
    	public void populateMap() {
    		// Must run after the last addOverlay call and before the overlay is added to the map.
    		populate();
    	}
      }
    
    
  
 
   private String button2_url = "https://www.mapdata.example/app/search_markers.php?";
   public class XMLAsyncTask extends AsyncTask<String, Float, String> {		
		/**
		 * Each task fills its own list, so a running download never changes the list the UI is
		 * reading.
		 */
		private GuachincheMarker.GuachincheMarkerList fix_markers = new GuachincheMarker.GuachincheMarkerList();
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(String... params) {
			String xml = null;
			// A task cancelled before it starts returns null without going to the network.
			if((isCancelled())) {
				xml = null;
			}else{
				xml = xmlOperations.getXmlFromUrl(params[0]);
				// The parser fills this fix's own list; onPostExecute puts it in place of the last
				// fix's markers_list, which the spinner, search and tap handlers all read.
				xmlOperations.XMLParser(xml, fix_markers);
			}
			// The raw XML is returned only so onPostExecute can tell success (not null) from
			// failure.
			return xml;
		}

		@Override
		protected void onProgressUpdate(Float... valores) {
			// Converts a fraction into the dialog's 0 to 100 range. For example, 0.42 becomes 42.
			int p = Math.round(100*valores[0]);
			progressDialog.setProgress(p);
		}
		
		@Override
		protected void onPostExecute(String xml) {
			if(xml!=null){
				// Uses the position stored by the listener that started this task; a newer fix may
				// have replaced it by now.
				GeoPoint point = new GeoPoint((int) (userLocation.getLatitude() * 1E6), (int) (userLocation.getLongitude() * 1E6));


				mapController.animateTo(point);
						  
				mapController.setZoom(15);
				
				// This fix's answer replaces the last one's markers, spinner entries and icons.
				markers_list = fix_markers;
				// Clearing first removes the previous fix's user icon and markers before the new
				// ones are added.
				mapOverlays.clear();
				adapter.clear();
				// The prompt is added back at position 0, which keeps the i+1 offset used by the
				// spinner and the search box.
				adapter.add(getResources().getString(R.string.spinner_promt));
				itemizedoverlay = new MyOverlay(getResources().getDrawable(R.drawable.marker_icon), UserLocationGoogleMapsActivity.this);
				
				// The user's icon is drawn at the user's point, under the markers.
				MapOverlay userOverlay = new MapOverlay();
				userOverlay.setPointToDraw(point);
				mapOverlays.add(userOverlay);
				
				for (int i = 0; i < markers_list.size(); i++) {
					double latitude = Double.parseDouble(markers_list.get(i).getLatitude());
					double longitude = Double.parseDouble(markers_list.get(i).getLongitude());
					GeoPoint marker_point = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
					OverlayItem overlayitem = new OverlayItem(marker_point, getResources().getString(R.string.app_name), markers_list.get(i).getName());
					// Spinner entries and overlay items are added in list order, so index i refers
					// to the same place in both.
					adapter.add(markers_list.get(i).getName());
					itemizedoverlay.addOverlay(overlayitem);
				}
				itemizedoverlay.populateMap();
				mapOverlays.add(itemizedoverlay);
				
		  		// The adapter is attached again after being refilled, so the spinner shows the new
		  		// entries.
		  		spinner.setAdapter(adapter);
			}else{
				if (!isFinishing()) {
					// A null result shows an error dialog and leaves the previous markers in
					// place.
					dialogs.showAlertDialogOneButton(getString(R.string.alert_dialog_error_retrieving_guachinches));
				}
			}
			// Dismissed on both paths; later fixes run without the dialog being shown again.
			progressDialog.dismiss(); 
		}
	}
}
