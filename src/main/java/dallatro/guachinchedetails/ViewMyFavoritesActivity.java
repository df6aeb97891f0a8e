package dallatro.guachinchedetails;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.android.dataframework.DataFramework;
import com.localytics.android.LocalyticsSession;

import dallatro.connections.ConnectionsChecks;
import dallatro.dialogs.Dialogs;
import dallatro.ranking.ViewRankingActivity;
import dallatro.splashscreen.R;

/**
 * Lists the favorite guachinches stored in the local "guachinches" table; the trash menu item
 * deletes all of them after asking first.
 */
public class ViewMyFavoritesActivity extends SherlockListActivity {
	// adapter for favorite restaurants
	private FavoritesAdapter adapter;
	// object ConnectionChecks
	private ConnectionsChecks connectionsChecks = new ConnectionsChecks(this);
	//object Dialogs
	private Dialogs dialogs = new Dialogs(this);
	//Localytics session
	private LocalyticsSession localyticsSession;
			
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		//Localytics, open session
		localyticsSession = new LocalyticsSession(getApplicationContext(), getResources().getString(R.string.LOCALYTICS_APP_KEY));
		// The session is opened, tagged and uploaded here, then reopened in onResume and closed in
		// onPause on every foreground cycle.
		localyticsSession.open();
		localyticsSession.tagEvent(getString(R.string.title_activity_view_my_favorites));
		localyticsSession.upload();
		
		//Show the app icon and the title, without the up arrow
		ActionBar ab = getSupportActionBar(); 
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		ab.setTitle(getString(R.string.favorites));
		
		// Open database to retrieve favorite guachinches
		try {
			// The database must be open before getEntityList below reads it. It is closed again in
			// onDestroy. If opening fails, the exception is only printed.
			DataFramework.getInstance().open(this, "dallatro.splashscreen");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//view the list of favorites
		setContentView(R.layout.activity_view_my_favorites);
		
		// retrieve information from database
		adapter = new FavoritesAdapter(this, DataFramework.getInstance().getEntityList("guachinches"));
		setListAdapter(adapter);
	}
	
	@Override
    public void onResume()
    {
    	super.onResume();
    	// Pairs with close() in onPause.
    	localyticsSession.open();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	// The session is closed before upload, so data up to this pause is included.
    	localyticsSession.close();
		localyticsSession.upload();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate.
		DataFramework.getInstance().close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
	    getSupportMenuInflater().inflate(R.menu.activity_view_my_favorites, menu);
	    
	    //Add menu of three dots
	    SubMenu subMenu = menu.addSubMenu("More");
	    // The "More" title is compared as a literal string in onOptionsItemSelected, so the two
	    // must stay in sync.
	    subMenu.add(getString(R.string.ranking));
	    // Index 0 is the ranking item just added, the only entry in the submenu.
	    subMenu.getItem(0).setIcon(R.drawable.ranking_icon);
	    // Without an index, getItem() returns the submenu's own action bar item, which is given
	    // the overflow icon.
	    MenuItem subMenuItem = subMenu.getItem();
	    subMenuItem.setIcon(R.drawable.ic_ab_moreoverflow);
	    subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true unless the default case hands the item to super.
		boolean handled = true;
		
		// Handle item selection
	    if (item.getTitle().equals("More")) {		    	
	    	// There is no return here. The More item falls through to the switch, where it is not
	    	// menu_trash, so super handles it.
	    	localyticsSession.tagEvent(getString(R.string.more_options_click));
	    } 
	    else if (item.getTitle().equals(getString(R.string.ranking))) {
	    	//Localytics, save when a user clicks on ranking
			localyticsSession.tagEvent(getString(R.string.ranking));
	    	//If no network --> show alertdialog
	    	if (connectionsChecks.WifiEnabled() == false && connectionsChecks.MobileEnabled() == false) {
		        // Dialogs are shown only while the activity is not finishing.
		        if (isFinishing() == false){
		        	//show the dialog
		        	dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.wifi_and_3g_off));
		        }
	        }
	    	//If there is not wifi ot 3g connection --> show a dialog
	        else if (connectionsChecks.WifiConnected() == false && connectionsChecks.MobileConnected() == false) {
		        if (isFinishing() == false){
		        	//show the dialog
		        	dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.no_connection));
		        }
	        }
	        else {//There is connection
	        	//start the activity view ranking
		        Intent intent = new Intent();
				intent.setClass(getApplicationContext(), ViewRankingActivity.class);
				startActivity(intent);
			}
	    	// Returns early so the ranking item never reaches the switch below.
	    	return handled;
	    }
	    
	    switch (item.getItemId()) {
	    	//Button delete favorites clicked --> ask user if he really wants to delete the favorites    	
	    	case R.id.menu_trash:
	    		//warning dialog to ask the user if he really wants to delete the favorites
	    		showWarningDialog(getString(R.string.delete_all_favorites));   		    		
	    		break;
	    	default:
	    		handled = super.onOptionsItemSelected(item);
	    }
	    
		return handled;
	}
	
	
	//Customizable alert dialog
		public void showWarningDialog(String message) {					
					// On accept, this empties the whole "guachinches" table, which removes every
					// favorite, not only the visible ones. It then restarts this activity so the
					// list is rebuilt from the empty table.
					AlertDialog alertDialog = new AlertDialog.Builder(this)
					
					.setTitle(getResources().getString(R.string.app_name))
					.setMessage(message)
					.setIcon(R.drawable.warning_icon)
					.setPositiveButton(getString(R.string.alert_dialog_accept_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {	
							//empty guachinche table
		
							DataFramework.getInstance().emptyTable("guachinches");
	
							// reload this Activity
							finish();
							// finish() plus a fresh start replaces this instance rather than
							// refreshing the adapter in place.
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(), ViewMyFavoritesActivity.class);
							startActivity(intent);
				
						}
					})
						
					.setNeutralButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
						// The dialog closes on its own and nothing is deleted.
						public void onClick(DialogInterface dialog, int which) {
						//just close the dialog
						}
					})							
					.create();
				
				alertDialog.show();	
			}
}
