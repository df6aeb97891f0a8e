/*
 * Shows a map centred on fixed coordinates, with one marker for each entry in a parcelable list
 * taken from the starting intent's extras, and a spinner listing the same entries after a prompt.
 * The marker list's order is shared by the overlay, the spinner and the search view, so list index
 * i is always spinner position i+1. Choosing a spinner entry flies the map to that marker, typing
 * in the search view picks spinner entries, and tapping a marker opens a dialog whose button finds
 * the marker by name and starts its details activity. The analytics session is opened on create
 * and resume, and closed and uploaded on pause.
 */
package dallatro.googlemaps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class GoogleMapsActivity extends SherlockMapActivity {
	
	private MapView mapView;
	private MapController mapController;
	private Toast toast;
	/**
	 * Starts empty so the size checks below work when the intent carries no extras.
	 */
	private GuachincheMarker.GuachincheMarkerList markers_list = new GuachincheMarker.GuachincheMarkerList();
	private Spinner spinner;
	private LocalyticsSession localyticsSession;
	private ConnectionsChecks connectionsChecks = new ConnectionsChecks(GoogleMapsActivity.this);
	private Dialogs dialogs = new Dialogs(GoogleMapsActivity.this);
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_maps);
        
        //Set up the actionbar
        ActionBar ab = getSupportActionBar();
    	
    	ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE); //Show the home icon and the title
    	ab.setTitle(getString(R.string.map));
        
        // Opens the session, tags this screen and uploads once at creation; onResume opens it
        // again and onPause closes it.
        localyticsSession = new LocalyticsSession(this.getApplicationContext(), getResources().getString(R.string.LOCALYTICS_APP_KEY));   //Application context // Localytics app key
		localyticsSession.open();
		localyticsSession.tagEvent(getString(R.string.title_activity_google_maps));
		localyticsSession.upload();
        
        //Get the intent that started this activity.
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        
        // The map centre and the spinner are always set up; the markers come from the extras, and
        // without them the list stays empty and no overlay is made.
        if(b != null) {
        	// Replaces the empty default with the list passed under "markers_list".
        	markers_list = b.getParcelable("markers_list");
        }
        	
        	spinner = (Spinner) findViewById(R.id.spinner1);
	        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(GoogleMapsActivity.this, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// The prompt takes spinner position 0, so each marker lands one position later than
			// its list index.
			adapter.add(getResources().getString(R.string.spinner_promt)); //First spinner item
	        
	        //Centramos en Tenerife
	        mapView = (MapView) findViewById(R.id.mapView);
	        mapView.setBuiltInZoomControls(true);
	        
			String gmapinicialLatitud = "28.3";
			String gmapinicialLongitud = "-16.5";
			
			double gmapLat = Double.parseDouble(gmapinicialLatitud);
		    double gmapLong = Double.parseDouble(gmapinicialLongitud);
		    
			// GeoPoint takes integer microdegrees, e.g. 28.3 becomes 28300000 and -16.5 becomes
			// -16500000; the cast truncates any finer fraction.
			GeoPoint point = new GeoPoint((int)(gmapLat * 1E6), (int) (gmapLong * 1E6));
			
			mapController = mapView.getController();
		    mapController.setCenter(point);
		    mapController.setZoom(10);

	        // The overlay, spinner adapter and selection listener are set up only when there is at
	        // least one marker.
	        if(markers_list.size() != 0) {
	        	List<Overlay> mapOverlays = mapView.getOverlays();
				Drawable drawable = this.getResources().getDrawable(R.drawable.marker_icon);
				MyOverlay itemizedoverlay = new MyOverlay(drawable, this);
	        	
	        	// Adds the overlay item and the spinner entry in the same pass, which keeps both
	        	// in list order.
	        	for(int i = 0; i < markers_list.size(); i++) {
	        		
	        		double latitude = Double.parseDouble(markers_list.get(i).getLatitude());
	        		double longitude = Double.parseDouble(markers_list.get(i).getLongitude());
	        		
	        		GeoPoint marker_point = new GeoPoint((int)(latitude * 1E6), (int) (longitude * 1E6));
				
	        		// The title is the app name and the snippet is the marker's name; onTap later
	        		// uses the snippet to find the marker again.
	        		OverlayItem overlayitem = new OverlayItem(marker_point, getResources().getString(R.string.app_name), markers_list.get(i).getName());
	        	    adapter.add(markers_list.get(i).getName());
	        		
	        		itemizedoverlay.addOverlay(overlayitem);
	        	}
	        	
	        	// ItemizedOverlay reads size() and createItem() during populate, so every item
	        	// must be added before this call and before the overlay is drawn.
	        	itemizedoverlay.populateMap();
	        	mapOverlays.add(itemizedoverlay);
	        	
	        	spinner.setAdapter(adapter);
	        	
	        	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        		   public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	        		      
	        				// Entries are matched by name, so the prompt moves nothing; with
	        				// duplicate names the loop does not stop, and the last match decides
	        				// where the map ends.
	        				String selectedItem = parentView.getItemAtPosition(position).toString();
	        				
	   	        		    for(int i = 0; i < markers_list.size(); i++) {
	   	        		    	if(selectedItem.equals(markers_list.get(i).getName())) {
	   	        		    		localyticsSession.tagEvent(markers_list.get(i).getName());
	   	        		    		
	   	        		    		double latitude = Double.parseDouble(markers_list.get(i).getLatitude());
	   	        		    		double longitude = Double.parseDouble(markers_list.get(i).getLongitude());
	   	        		    		
	   	        		    		GeoPoint marker_point = new GeoPoint((int)(latitude * 1E6), (int) (longitude * 1E6));
						    		mapController.animateTo(marker_point);
						    		// Zoom 18 is a close street view, while the initial view uses
						    		// 10.
						    		mapController.setZoom(18);
						    	}
	   	        		    }
	        		   }
	        		 
	        		   public void onNothingSelected(AdapterView<?> parentView) {
	        		      // do nothing
	        		   }
	        		 
        		});
	        }
    }
	
	@Override
	public void onResume() {
    	super.onResume();

		localyticsSession.open();
	}
	 
	@Override
	public void onPause() {
	   	super.onPause();
	   
	   	localyticsSession.close();
	   	localyticsSession.upload();
	}
	
	/**
	 * Keeps its items in its own list and hands them to ItemizedOverlay through createItem and
	 * size once populateMap is called.
	 */
	public class MyOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
		private Context context;
		
		public MyOverlay(Drawable defaultMarker) {
			// boundCenterBottom places the icon so that its bottom centre sits on the marker's
			// point.
			super(boundCenterBottom(defaultMarker));
		}
		
		/**
		 * The context is needed by onTap to build the dialog; the one-argument constructor leaves
		 * it null.
		 */
		public MyOverlay(Drawable defaultMarker, Context context) {
			this(defaultMarker);
			this.context = context;
		}
		
		@Override
		protected OverlayItem createItem(int i) {
			return overlayItems.get(i);
		}

		@Override
		public int size() {
			return overlayItems.size();
		}
		
		@Override
		protected boolean onTap(int index) {
			// The index is the item's position in overlayItems, which matches its position in
			// markers_list.
			final OverlayItem item = overlayItems.get(index);
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			
			dialog.setTitle(item.getTitle());
			dialog.setMessage(item.getSnippet());
			
			final String guachinche_name = item.getSnippet();
			
			dialog.setPositiveButton(getResources().getString(R.string.alert_dialog_accept_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Open the details of the tapped guachinche
					
					localyticsSession.tagEvent(guachinche_name);
					
					// Finds the first marker whose name equals the snippet; the details are then
					// taken from that marker, not from the overlay item.
					GuachincheMarker guachinche = getGuachincheMarker(guachinche_name);
					
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), GuachincheDetailsActivity.class);
					intent.putExtra("guachinche_id", guachinche.getIdGuachinche());
					intent.putExtra("guachinche_name", guachinche.getName());
					intent.putExtra("guachinche_address", guachinche.getAddress());
					intent.putExtra("guachinche_phones", guachinche.getPhones());
					intent.putExtra("guachinche_specialty", guachinche.getSpecialty());
					intent.putExtra("guachinche_webpage", guachinche.getWebPage());
					// Coordinates are stored as strings and sent as doubles.
					intent.putExtra("guachinche_latitude", Double.parseDouble(guachinche.getLatitude()));
					intent.putExtra("guachinche_longitude", Double.parseDouble(guachinche.getLongitude()));
					startActivity(intent);
				}
			});

			dialog.show();
			
			// Returning true marks the tap as handled.
			return true;
		}
		
		public void addOverlay(OverlayItem overlay) {
			overlayItems.add(overlay);
		}
		
		public void populateMap() {
		    populate();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			
		// The action bar's themed context makes the search view match the action bar's styling.
		SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
	       
		searchView.setQueryHint(this.getString(R.string.query_hint_text_guachinche));

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
		    public boolean onQueryTextSubmit(String query) {
		    	// User pressed the search button
		    	return false;
		    }
	
		    public boolean onQueryTextChange(String newText) {
		    	// User changed the text
		    	
		    	int textLength = newText.length();
		    	
		    	if(textLength != 0) {
		    	
		    		for(int i = 0; i < markers_list.size(); i++) {
			    		// Matches the query as whole words anywhere in the name, ignoring case,
			    		// with Pattern.quote making regex characters literal; "casa" matches "Casa
			    		// Pepe" but "cas" does not, and the first match in list order wins.
			    		if(markers_list.get(i).getName().toLowerCase().matches(".*\\b" + Pattern.quote(newText.toLowerCase()) + "\\b.*")) {
			    			// The exact text "guachinche", with or without one trailing space,
			    			// never selects through the word match.
			    			if(!newText.toLowerCase().equals("guachinche") && !newText.toLowerCase().equals("guachinche ")) {
			    				// Plus one skips the prompt entry at spinner position 0.
			    				spinner.setSelection(i+1);
			    				return false;
			    			}
			    			
			    		}
			    		
			    		// An exact name match, ignoring case, selects that entry without leaving
			    		// the loop, so a later exact match can replace it.
			    		if(newText.equalsIgnoreCase(markers_list.get(i).getName())) {
			    			spinner.setSelection(i+1);
			    		}
			    	}
			    	
			    	return false;
		    	}
		    	else {
		    		// Clearing the text resets the spinner to the prompt and the map to its
		    		// initial centre and zoom.
		    		spinner.setSelection(0);
		    		
		    		String gmapinicialLatitud = "28.3";
					String gmapinicialLongitud = "-16.5";
					
					double gmapLat = Double.parseDouble(gmapinicialLatitud);
				    double gmapLong = Double.parseDouble(gmapinicialLongitud);
				    
					GeoPoint point = new GeoPoint((int)(gmapLat * 1E6), (int) (gmapLong * 1E6));
					
					mapController = mapView.getController();
				    mapController.setCenter(point);
				    mapController.setZoom(10);
		    		
		    		return false;
		    	}

		    }
		    
		});

		menu.add("Search")
		.setIcon(R.drawable.ic_ab_search)
		.setActionView(searchView)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		// onOptionsItemSelected finds this item by the literal title "More", so both strings must
		// stay the same.
		SubMenu subMenu = menu.addSubMenu("More");
		subMenu.add(getString(R.string.ranking));
		subMenu.add(getString(R.string.my_favorites));
		subMenu.getItem(0).setIcon(R.drawable.ranking_icon);
		subMenu.getItem(1).setIcon(R.drawable.favorites_icon32x32);
		
		// This is the action-bar item that opens the submenu, not one of its entries.
		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem.setIcon(R.drawable.ic_ab_moreoverflow);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		
		// Items are told apart by title rather than by id, so titles must stay unique.
		if(item.getTitle().equals("More")) {
			localyticsSession.tagEvent(getString(R.string.more_options_click));
		}
		else if(item.getTitle().equals(getString(R.string.ranking))) {
			localyticsSession.tagEvent(getString(R.string.ranking));
			
			// A radio must be switched on and also connected before the ranking opens; the two
			// failures show different messages.
			if(connectionsChecks.WifiEnabled() || connectionsChecks.MobileEnabled()) {
            	if(connectionsChecks.WifiConnected() || connectionsChecks.MobileConnected()) {
           		
            		Intent intent = new Intent();
            		intent.setClass(getApplicationContext(), ViewRankingActivity.class);
        			startActivity(intent);
            	}
            	else {
        			// Skips the dialog while the activity is finishing, when its window may
        			// already be gone.
        			if(!isFinishing()) {
        				dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.no_connection));
        			}
        		}
            }
            else {
     			if(!isFinishing()) {
     				dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.wifi_and_3g_off));
     			}
     		}
		}
		else if(item.getTitle().equals(getString(R.string.my_favorites))) {
			localyticsSession.tagEvent(getString(R.string.pressed_my_favorites_button));
			
			Intent favorites_intent = new Intent();
    		favorites_intent.setClass(getApplicationContext(), ViewMyFavoritesActivity.class);
			startActivity(favorites_intent);
		}

		// Returns true for every item, handled or not.
		return true;
	}
	
	/**
	 * Shows eight toasts per marker, one per field, reusing the toast field each time.
	 */
	public void showMarkersList() {
		for(int i = 0; i < markers_list.size(); i++) {
        	toast = Toast.makeText(getApplicationContext(), "Id: " + markers_list.get(i).getIdGuachinche(), Toast.LENGTH_SHORT);
        	toast.show();
        	
        	toast = Toast.makeText(getApplicationContext(), "Name: " + markers_list.get(i).getName(), Toast.LENGTH_SHORT);
        	toast.show();
        	
        	toast = Toast.makeText(getApplicationContext(), "Longitude: " + markers_list.get(i).getLongitude(), Toast.LENGTH_SHORT);
        	toast.show();
        	
        	toast = Toast.makeText(getApplicationContext(), "Latitude: " + markers_list.get(i).getLatitude(), Toast.LENGTH_SHORT);
        	toast.show();
        	
        	toast = Toast.makeText(getApplicationContext(), "Address: " + markers_list.get(i).getAddress(), Toast.LENGTH_SHORT);
        	toast.show();
        	
        	toast = Toast.makeText(getApplicationContext(), "Phones: " + markers_list.get(i).getPhones(), Toast.LENGTH_SHORT);
        	toast.show();
        	
        	toast = Toast.makeText(getApplicationContext(), "Specialty: " + markers_list.get(i).getSpecialty(), Toast.LENGTH_SHORT);
        	toast.show();
        	
        	toast = Toast.makeText(getApplicationContext(), "Web page: " + markers_list.get(i).getWebPage(), Toast.LENGTH_SHORT);
        	toast.show();
        }
	}
	
	/**
	 * Searches in list order and returns the first marker with an exactly equal name, or null if
	 * none matches or the list is empty.
	 */
	public GuachincheMarker getGuachincheMarker(String guachinche_name) {
		GuachincheMarker marker = null;
		
		for(int i = 0; i < markers_list.size(); i++) {
			if(markers_list.get(i).getName().equals(guachinche_name)) {
				marker = markers_list.get(i);
				break;
			}
		}
		
		return marker;
	}
}
