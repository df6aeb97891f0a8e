/*
 * Sets up a search screen with two action-bar tabs, each of which replaces the activity's content
 * with a new search fragment, by name or by municipality, when it is selected. It also has the
 * More submenu, which opens the ranking only after a connectivity check and opens favourites
 * directly, and the same analytics lifecycle: the session is opened on create and resume and
 * closed and uploaded on pause.
 */
package dallatro.googlemaps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.localytics.android.LocalyticsSession;

import dallatro.connections.ConnectionsChecks;
import dallatro.dialogs.Dialogs;
import dallatro.guachinchedetails.ViewMyFavoritesActivity;
import dallatro.ranking.ViewRankingActivity;
import dallatro.splashscreen.R;

public class SearchGuachinches extends SherlockFragmentActivity {
	
	private LocalyticsSession localyticsSession;
	private ConnectionsChecks connectionsChecks = new ConnectionsChecks(SearchGuachinches.this);
	private Dialogs dialogs = new Dialogs(SearchGuachinches.this);
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    
	    // Opens the session, tags this screen and uploads once at creation.
	    localyticsSession = new LocalyticsSession(this.getApplicationContext(), getResources().getString(R.string.LOCALYTICS_APP_KEY));   //Application context // Localytics app key
		localyticsSession.open();
		localyticsSession.tagEvent(getString(R.string.title_activity_search_guachinches_markers));
		localyticsSession.upload();

	    ActionBar ab = getSupportActionBar();

	    ab.setTitle(getString(R.string.search_guachinche));
	    
	    // The tabs only appear in the action bar in tabs navigation mode.
	    ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    ActionBar.Tab tab1 = ab.newTab();   //Tab 1 - Search by name
	    ActionBar.Tab tab2 = ab.newTab();   //Tab 2 - Search by municipality
	    tab1.setText(getString(R.string.tab_search_by_name));
	    tab2.setText(getString(R.string.tab_search_by_municipality));
	    
	    // Both tabs can use the same kind of listener because it chooses the fragment by tab
	    // position.
	    tab1.setTabListener(new MyTabListener());
	    tab2.setTabListener(new MyTabListener());
	    
	    // Adding the first tab selects it, which runs onTabSelected and loads the by-name
	    // fragment.
	    ab.addTab(tab1);
	    ab.addTab(tab2);
		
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// onOptionsItemSelected matches this title literally.
		SubMenu subMenu = menu.addSubMenu("More");
		subMenu.add(getString(R.string.ranking));
		subMenu.add(getString(R.string.my_favorites));
		subMenu.getItem(0).setIcon(R.drawable.ranking_icon);
		subMenu.getItem(1).setIcon(R.drawable.favorites_icon32x32);
		
		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem.setIcon(R.drawable.ic_ab_moreoverflow);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
	
		if(item.getTitle().equals("More")) {
			localyticsSession.tagEvent(getString(R.string.more_options_click));
		}
		else if(item.getTitle().equals(getString(R.string.ranking))) {
			localyticsSession.tagEvent(getString(R.string.ranking));
			
			// Requires Wi-Fi or mobile data to be switched on and then connected; each failure has
			// its own message.
			if(connectionsChecks.WifiEnabled() || connectionsChecks.MobileEnabled()) {
            	if(connectionsChecks.WifiConnected() || connectionsChecks.MobileConnected()) {
           		
            		Intent intent = new Intent();
            		intent.setClass(getApplicationContext(), ViewRankingActivity.class);
        			startActivity(intent);
            	}
            	else {
        			// No dialog is shown while the activity is finishing.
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

		return true;
	}
	
	private class MyTabListener implements ActionBar.TabListener {

	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	    	// Position 0 is the by-name tab and any other position is by municipality; a new
	    	// fragment is made each time, so the previous tab's state is not kept.
	    	if(tab.getPosition() == 0) {
	    		SearchGuachinchesMarkersByName frag = new SearchGuachinchesMarkersByName();
	    		ft.replace(android.R.id.content, frag);

	    	}
	    	else {
	    		SearchGuachinchesMarkersByMunicipality frag = new SearchGuachinchesMarkersByMunicipality();
	    		// The action bar commits the transaction after this callback returns, so no commit
	    		// is called here.
	    		ft.replace(android.R.id.content, frag);
	    	}
	    		
	    }

	    /**
	     * Nothing to undo here, because the replace on the next selection removes the old
	     * fragment.
	     */
	    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	    }

	    /**
	     * Reselecting keeps the current fragment as it is.
	     */
	    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	    }
	}
	
}
