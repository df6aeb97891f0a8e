/*
 * Runs the main menu screen. On creation it opens analytics, sets the background, shows a
 * JoinFacebook prompt and, in normal ringer mode, starts a tune on a separate thread.
 * onClickButton dispatches on the clicked view's id and, after a two-step connectivity check,
 * opens the map, user-location, search or add screens. button1 first downloads marker XML in
 * XMLAsyncTask behind a progress dialog, parses it into markers_list and passes the list as a
 * parcelable extra. Later taps reuse the filled list. The MediaPlayer mp is shared by the player
 * thread, completion listener, silence item, back key and onDestroy. Any of these may release it
 * and set it null.
 */
package dallatro.dashboard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.localytics.android.LocalyticsSession;

import dallatro.addguachinche.AddGuachincheActivity;
import dallatro.connections.ConnectionsChecks;
import dallatro.dialogs.Dialogs;
import dallatro.googlemaps.GoogleMapsActivity;
import dallatro.googlemaps.SearchGuachinches;
import dallatro.googlemaps.UserLocationGoogleMapsActivity;
import dallatro.guachinchedetails.ViewMyFavoritesActivity;
import dallatro.joinfacebook.JoinFacebook;
import dallatro.markers.GuachincheMarker;
import dallatro.ranking.ViewRankingActivity;
import dallatro.splashscreen.R;
import dallatro.xmloperations.XMLOperations;

import java.io.IOException;

public class DashboardActivity extends SherlockActivity 
{
	private LinearLayout linearLayout;
	private Toast toast;
	private ProgressDialog progressDialog;
	/**
	 * Filled once by the XML parse and not cleared in this class, so after the first successful
	 * load button1 skips the download.
	 */
	private GuachincheMarker.GuachincheMarkerList markers_list = new GuachincheMarker.GuachincheMarkerList();
	private XMLOperations xmlOperations = new XMLOperations();
	private String button1_url = "http://www.app-server.example/app/show_map.php";
	private ConnectionsChecks connectionsChecks = new ConnectionsChecks(this);
	private Dialogs dialogs = new Dialogs(this);
	/**
	 * Kept so the progress dialog's cancel listener can stop the running download.
	 */
	private XMLAsyncTask xmlAsyncTask = null;
	/**
	 * Set to null whenever the player is released; every user checks for null first.
	 */
	private MediaPlayer mp=null; 
	private AudioManager am=null;
	private LocalyticsSession localyticsSession;

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		localyticsSession = new LocalyticsSession(getApplicationContext(),getResources().getString(R.string.LOCALYTICS_APP_KEY));
		localyticsSession.open();
		localyticsSession.tagEvent(getString(R.string.title_activity_dashboard));
		localyticsSession.upload();
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.activity_dashboard);
		
		Options opt = new Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inDither = true;
		opt.inScaled = false;
		opt.inDither=false; //ensure our bitmap isn't dithered
		opt.inPurgeable = true;
		Bitmap preparedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dashboard_background,opt);
		Drawable background = new BitmapDrawable(preparedBitmap);
		
		linearLayout = (LinearLayout)findViewById(R.id.linearLayout);
		linearLayout.setBackgroundDrawable(background);

		
		getSupportActionBar().setTitle(getString(R.string.menu_title));
		getSupportActionBar().setIcon(R.drawable.ic_ab_app);

		
		new JoinFacebook(this).show();
		
		am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// While this screen is in front, the volume keys adjust the music stream the tune plays
		// on.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		
		// The completion listener releases the player when the tune ends, so after that the
		// silence item finds mp null and does nothing.
		mp=MediaPlayer.create(this, R.raw.folia_guachapp);  
		mp.setOnCompletionListener(new OnCompletionListener()
		{                                     
			@Override                             
			public void onCompletion(MediaPlayer mediaPlayer) 
			{
				mp.release();
				mp=null;  
			}                               
		});     
		
		// In silent or vibrate mode the tune thread is never started, but the player created above
		// is still held until onDestroy.
		if(isRingerModeNormal())
		{
			// Preparing and starting happen off the UI thread.
			Thread mythread=new Thread()
			{
				public void run()
				{
					// Back, the tune's end or onDestroy may release mp and null it meanwhile, so the
					// thread keeps its own reference, and a released player is not started.
					MediaPlayer player=mp;
					if(player==null)
					{
						return;
					}
					try 									
					{
						player.prepare();
					} 
					catch (IllegalStateException e)
					{
						e.printStackTrace();
					} 
					catch (IOException e)
					{
						e.printStackTrace();
					} 
					// start() has its own try, so a failed prepare does not stop the attempt to
					// play.
					try
					{
						player.start();
					}
					catch (IllegalStateException e)
					{
						e.printStackTrace();
					}
				}               
			};
			mythread.start();
		}
		
	}
	
	@Override
    public void onResume()
    {                                     
        super.onResume();                    
        this.localyticsSession.open();

    }
	
	@Override
    public void onPause()
    {                                     
        super.onPause();
        this.localyticsSession.close();
        this.localyticsSession.upload();

    }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The tune is released with the screen, also when it never played (silent or vibrate mode).
		if(mp!=null)
		{
			mp.release();
			mp=null;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{

		// The inflated menu supplies the information and silence items with ids; the "More"
		// submenu is added after them without ids.
		getSupportMenuInflater().inflate(R.menu.activity_dashboard, menu);
		
		SubMenu subMenu = menu.addSubMenu("More");
		subMenu.add(getString(R.string.share_app));
		subMenu.add(getString(R.string.ranking));
		subMenu.add(getString(R.string.my_favorites));

		// Indexes follow the add order: 0 share, 1 ranking, 2 favourites.
		subMenu.getItem(0).setIcon(R.drawable.share_icon32x32);
		subMenu.getItem(1).setIcon(R.drawable.ranking_icon);
		subMenu.getItem(2).setIcon(R.drawable.favorites_icon32x32);

		
		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem.setIcon(R.drawable.ic_ab_moreoverflow);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		
		// When the ringer is not normal the tune never played, so the silence item starts with the
		// sound-off icon.
		if (!isRingerModeNormal())
		{
			menu.findItem(R.id.silence).setIcon(R.drawable.ic_ab_soundoff);
		}
		
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{

		// Items with resource ids are handled and returned here. Any other item falls through to
		// the title comparisons below.
		switch (item.getItemId()) 
		{
		case R.id.information:
			localyticsSession.tagEvent(getString(R.string.information_icon_click));
			startActivity(new Intent(this,ApplicationInformationActivity.class));
			return true;

		case R.id.silence:
			// Toggles playback and shows the new state. Example: while playing, a tap pauses and
			// shows sound-off; a second tap resumes and shows sound-on. With mp null nothing
			// changes, but the tap still counts as handled.
			if (isRingerModeNormal())
			{
				if(mp!=null)
				{

					if (mp.isPlaying())
					{
						mp.pause();
						item.setIcon(R.drawable.ic_ab_soundoff);
					} 
					else 
					{
						mp.start(); 
						item.setIcon(R.drawable.ic_ab_soundon);
					}

				}
				return true;
			}
			else
			{
				// In silent or vibrate mode the item only explains why no sound plays.
				if(!isFinishing())
				{
					dialogs.showAlertDialogOneButton(getString(R.string.alert_dialog_silent_vibrate));
				}
				return true;
			}
			
		}
		
	
		// Submenu entries have no ids and are told apart by title.
		if(item.getTitle().equals("More"))
		{
			localyticsSession.tagEvent(getString(R.string.more_options_click));
		}
		else if(item.getTitle().equals(getString(R.string.share_app)))
		{
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_app_text));
			startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
		}
		else if(item.getTitle().equals(getString(R.string.ranking)))
		{
			localyticsSession.tagEvent(getString(R.string.ranking));
			
			if (!connectionsChecks.WifiEnabled() && !connectionsChecks.MobileEnabled())
			{
				if(!isFinishing())
				{
					dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.wifi_and_3g_off));
				}
			}
			else if (!connectionsChecks.WifiConnected() && !connectionsChecks.MobileConnected())
			{
				if(!isFinishing())
				{
					dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.no_connection));
				}
			}
			else 
			{
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), ViewRankingActivity.class);
				startActivity(intent);
			}
		}
		else if(item.getTitle().equals(getString(R.string.my_favorites)))
		{
			localyticsSession.tagEvent(getString(R.string.pressed_my_favorites_button));
			
			Intent favorites_intent = new Intent();
			favorites_intent.setClass(getApplicationContext(), ViewMyFavoritesActivity.class);
			startActivity(favorites_intent);
		}
		
		return true;
	}


	public void onClickButton(View v)
	{
		int id = v.getId();

		switch(id)
		{
		
		case R.id.button1:
			
			localyticsSession.tagEvent(getString(R.string.button1_click));
			
			// The same two-step check runs before every button: first whether any radio is
			// switched on, then whether any network is connected.
			if (!connectionsChecks.WifiEnabled() && !connectionsChecks.MobileEnabled())
			{
				if(!isFinishing())
				{
					dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.wifi_and_3g_off));
				}
			}
			else if (!connectionsChecks.WifiConnected() && !connectionsChecks.MobileConnected())
			{
				if(!isFinishing())
				{
					dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.no_connection));
				}
			}
			else 
			{
				// A list filled by an earlier download opens the map at once, without a new
				// request.
				if(markers_list.size()!=0)    //if this list is populated, we don't start AsyncTask.
				{
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), GoogleMapsActivity.class);
					Bundle extras = new Bundle();
					// The whole list travels in the intent under the key "markers_list".
					extras.putParcelable("markers_list", markers_list);
					intent.putExtras(extras);
					startActivity(intent);
				}
				else
				{
					// The dialog must exist before execute, because onPreExecute configures and
					// shows it.
					progressDialog = new ProgressDialog(this);
					progressDialog.setTitle(getResources().getString(R.string.app_name));
					progressDialog.setMessage(getResources().getString(R.string.progress_dialog_message));
					// Cancelling the dialog, for example with back, cancels the task with
					// interruption. A cancelled AsyncTask never reaches onPostExecute, so no map
					// opens.
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new OnCancelListener() 
					{
						@Override
						public void onCancel(DialogInterface dialog) 
						{
							if (xmlAsyncTask!=null && xmlAsyncTask.getStatus()!=Status.FINISHED)
							{
								xmlAsyncTask.cancel(true);
							}
						}
					});

					// A new task each time, since an AsyncTask instance can be executed only once.
					xmlAsyncTask = new XMLAsyncTask();
					xmlAsyncTask.execute(button1_url);
				}
			}

			break;
			
		case R.id.button2:
			
			localyticsSession.tagEvent(getString(R.string.button2_click));
			
			if (!connectionsChecks.WifiEnabled() && !connectionsChecks.MobileEnabled())
			{
				if(!isFinishing())
				{
					dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.wifi_and_3g_off));
				}
			}
			else if (!connectionsChecks.WifiConnected() && !connectionsChecks.MobileConnected())
			{
				if(!isFinishing())
				{
					dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.no_connection));
				}
			}
			else 
			{
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), UserLocationGoogleMapsActivity.class);
				startActivity(intent);
			}

			break;
			
		case R.id.button3:
			
			localyticsSession.tagEvent(getString(R.string.button3_click));
			
			if (!connectionsChecks.WifiEnabled() && !connectionsChecks.MobileEnabled())
			{
				if(!isFinishing())
				{
					dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.wifi_and_3g_off));
				}
			}
			else if (!connectionsChecks.WifiConnected() && !connectionsChecks.MobileConnected())
			{
				if(!isFinishing())
				{
					dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.no_connection));
				}
			}
			else 
			{
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), SearchGuachinches.class);
				startActivity(intent);
			}

			break;
			
		case R.id.button4:
			
			localyticsSession.tagEvent(getString(R.string.button4_click));
			
			if (!connectionsChecks.WifiEnabled() && !connectionsChecks.MobileEnabled())
			{
				if(!isFinishing())
				{
					dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.wifi_and_3g_off));
				}
			}
			else if (!connectionsChecks.WifiConnected() && !connectionsChecks.MobileConnected())
			{
				if(!isFinishing())
				{
					dialogs.showConnectionSettingsAlertDialog(getResources().getString(R.string.no_connection));
				}
			}
			else 
			{
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), AddGuachincheActivity.class);
				startActivity(intent);
			}

			break;
					
		}

	}


	public class XMLAsyncTask extends AsyncTask<String, Float, String> 
	{

		@Override
		protected void onPreExecute() 
		{

			// The range runs from 0 to 100, matching the percentage computed in onProgressUpdate.
			// The dialog is shown on the UI thread before the background work starts.
			progressDialog.setProgress(0);
			progressDialog.setMax(100);
			progressDialog.show();

		}

		@Override
		protected String doInBackground(String... params) 
		{
			// Cancellation is checked only before the download starts; a null result is handled as
			// an error in onPostExecute.
			return isCancelled() ? null : xmlOperations.getXmlFromUrl(params[0]);

		}

		@Override
		protected void onProgressUpdate(Float... values) 
		{
			// A fraction becomes a percentage: 0.42 gives 42, and 0.999 rounds to 100.
			int p = Math.round(100 * values[0]);
			progressDialog.setProgress(p);

		}

		@Override
		protected void onPostExecute(String XML) 
		{		
			// A null result means cancelled before starting or nothing returned. Either way the
			// user gets an error dialog, and markers_list stays empty, so the next tap downloads
			// again.
			if(XML!=null)
			{
				xmlOperations.XMLParser(XML, markers_list);   //populates our markers list with all the markers from the XML.

				// The list is parsed before the intent is built, so the parcelled extra carries
				// the new markers.
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), GoogleMapsActivity.class);
				Bundle extras = new Bundle();
				extras.putParcelable("markers_list", markers_list);
				intent.putExtras(extras);
				startActivity(intent);
			}
			else
			{
				progressDialog.dismiss();

				if(!isFinishing())
				{
					dialogs.showAlertDialogOneButton(getString(R.string.alert_dialog_error_retrieving_guachinches));
				}
			}

			
			// After success the dialog is still up and is closed here. In the error branch it is
			// already dismissed, so this test prevents a second dismiss.
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			
		}
	}

	public boolean isRingerModeNormal()
	{
		boolean isRingerNormalMode = false;
		
		AudioManager am=(AudioManager) getSystemService(Context.AUDIO_SERVICE) ;

		// Only RINGER_MODE_NORMAL gives true; silent, vibrate and any other value give false.
		switch (am.getRingerMode()) 
		{
			case AudioManager.RINGER_MODE_SILENT:
				break;
	    	
			case AudioManager.RINGER_MODE_VIBRATE:
				break;
	    
			case AudioManager.RINGER_MODE_NORMAL:
				isRingerNormalMode = true;
				break;
		}

		return isRingerNormalMode;
	}


	/**
	 * Queues eight short toasts per marker, in list order, each showing one field. With 3 markers
	 * that is 24 toasts shown one after another. The toast field only ever holds the latest one.
	 */
	public void showMarkersList()
	{
		for (int i=0; i<markers_list.size(); i++)
		{
			toast=Toast.makeText (getApplicationContext(),"Id: " + markers_list.get(i).getIdGuachinche(), Toast.LENGTH_SHORT);
			toast.show();
			
			toast=Toast.makeText (getApplicationContext(),"Name: " + markers_list.get(i).getName(), Toast.LENGTH_SHORT);
			toast.show();
			
			toast=Toast.makeText (getApplicationContext(),"Longitude: " + markers_list.get(i).getLongitude(), Toast.LENGTH_SHORT);
			toast.show();

			toast=Toast.makeText (getApplicationContext(),"Latitude: " + markers_list.get(i).getLatitude(), Toast.LENGTH_SHORT);
			toast.show();

			toast=Toast.makeText (getApplicationContext(),"Address: " + markers_list.get(i).getAddress(), Toast.LENGTH_SHORT);
			toast.show();
			
			toast=Toast.makeText (getApplicationContext(),"Phones: " + markers_list.get(i).getPhones(), Toast.LENGTH_SHORT);
			toast.show();

			toast=Toast.makeText (getApplicationContext(),"Specialty: " + markers_list.get(i).getSpecialty(), Toast.LENGTH_SHORT);
			toast.show();
			
			toast=Toast.makeText (getApplicationContext(),"Web page: " + markers_list.get(i).getWebPage(), Toast.LENGTH_SHORT);
			toast.show();
		}
	}


	@Override
	public void onBackPressed()
	{
		// super.onBackPressed is not called, so the screen stays open until the dialog's Yes
		// button finishes it.
		localyticsSession.tagEvent(getString(R.string.info_dialog_exit_message));
		showInfoDialog(getResources().getString(R.string.info_dialog_exit_message));
		
		// The tune is stopped and released as soon as back is pressed, before the answer, so
		// choosing No leaves the screen silent. In other ringer modes the idle player is left for
		// onDestroy.
		if (isRingerModeNormal())
		{
			if(mp!=null)
			{
				if(mp.isPlaying())
				{
					mp.stop();
				}
				mp.release();
				mp=null;	//if we close the application, and in this moment the music is playing, it has to stop!!! that's what this lines do.
			}
		}
	}


	public void showInfoDialog(String message)
	{
		// Yes finishes the activity; No has an empty handler, so the dialog just closes.
		AlertDialog infoDialog = new AlertDialog.Builder(this).
				setTitle(getResources().getString(R.string.app_name)).
				setMessage(message).
				setIcon(R.drawable.info_icon).
				setPositiveButton(getResources().getString(R.string.info_dialog_yes_button), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialogInterface, int i)
					{
						finish();
					}
				}).
				setNegativeButton(getResources().getString(R.string.info_dialog_no_button), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialogInterface, int i) 
					{

					}
				}).
				create();
		infoDialog.show();
	}








}
