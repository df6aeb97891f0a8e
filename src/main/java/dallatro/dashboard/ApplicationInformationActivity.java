/*
 * Shows the app's information screen. On creation it opens an analytics session and tags the
 * visit, paints a full-colour background bitmap, renders HTML text with tappable links, and wires
 * two buttons that hand off to a video viewer and an email chooser. The session is reopened on
 * resume and closed then uploaded on pause. A "More" overflow menu offers ranking and favourites.
 * Ranking first runs the two-step connectivity check and shows a settings dialog instead of
 * opening the ranking screen when no radio is on or no network is connected.
 */
package dallatro.dashboard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class ApplicationInformationActivity extends SherlockActivity 
{
	private RelativeLayout relativeLayout;
	/**
	 * Built with this before onCreate; ConnectionsChecks defers its service lookups until a menu
	 * item is chosen.
	 */
	private ConnectionsChecks connectionsChecks = new ConnectionsChecks(this);
	private Dialogs dialogs = new Dialogs(this);
	private LocalyticsSession localyticsSession;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The session is opened, tagged with this screen's title and uploaded right away at
		// creation.
		localyticsSession = new LocalyticsSession(getApplicationContext(),getResources().getString(R.string.LOCALYTICS_APP_KEY));
		localyticsSession.open();
		localyticsSession.tagEvent(getString(R.string.title_activity_application_information));
		localyticsSession.upload();
		
		// A 32-bit window surface, so the ARGB_8888 bitmap decoded below is shown without dropping
		// colour bits.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.activity_application_information);
	
		Options opt = new Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inDither = true;
		// With no density scaling the bitmap keeps the resource's own pixel size; inPurgeable lets
		// the system reclaim its pixel memory.
		opt.inScaled = false;
		// This overrides the inDither = true two lines up; the last assignment wins, so decoding
		// does not dither.
		opt.inDither=false; //ensure our bitmap isn't dithered
		opt.inPurgeable = true;
		Bitmap preparedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.info_background,opt);
		Drawable background = new BitmapDrawable(preparedBitmap);
		
		relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout);
		relativeLayout.setBackgroundDrawable(background);
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		ab.setTitle(getString(R.string.app_info));
	
		
		TextView textView=(TextView)findViewById(R.id.informationTextView);
		// Without LinkMovementMethod the links produced by Html.fromHtml would be drawn but would
		// not react to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(Html.fromHtml(getString(R.string.information_text)));
		

		Button viewVideoButton=(Button)findViewById(R.id.viewVideoButton);
		
		viewVideoButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.youtube.com/watch?v=oXWqGB8oooM&feature=youtu.be")));
				
			}
		});

		
		Button contactUsButton=(Button)findViewById(R.id.contactUsButton);
		
		contactUsButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent email = new Intent(android.content.Intent.ACTION_SEND);

				/* Fill it with the recipient, the subject topic and the mail message */
				email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
				email.putExtra(android.content.Intent.EXTRA_SUBJECT, "subject");
				email.putExtra(android.content.Intent.EXTRA_TEXT, "message");

				// The message/rfc822 type narrows the chooser to apps that handle email.
				email.setType("message/rfc822");
				startActivity(Intent.createChooser(email, "Choose an Email client :"));
				
			}
		});
	}
	
	@Override
    public void onResume()
    {                                     
        super.onResume();                    
        // The first resume follows onCreate's own open, so open runs twice at start-up.
        this.localyticsSession.open();

    }
	
	@Override
    public void onPause()
    {                                     
        super.onPause();
        // The session closes whenever the screen leaves the foreground, and what it recorded is
        // uploaded after closing.
        this.localyticsSession.close();
        this.localyticsSession.upload();

    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		
		// The items get no ids, so onOptionsItemSelected recognises them by title; "More" must
		// match the literal tested there. getItem(0) and getItem(1) follow the add order: ranking,
		// then favourites.
		SubMenu subMenu = menu.addSubMenu("More");
		subMenu.add(getString(R.string.ranking));
		subMenu.add(getString(R.string.my_favorites));

		subMenu.getItem(0).setIcon(R.drawable.ranking_icon);
		subMenu.getItem(1).setIcon(R.drawable.favorites_icon32x32);

		
		// SubMenu.getItem() returns the item that opens the submenu, which is kept in the action
		// bar with the overflow icon.
		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem.setIcon(R.drawable.ic_ab_moreoverflow);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getTitle().equals("More"))
		{
			localyticsSession.tagEvent(getString(R.string.more_options_click));
		}
		else if(item.getTitle().equals(getString(R.string.ranking)))
		{
			localyticsSession.tagEvent(getString(R.string.ranking));
			
			// Order matters: radios off gives one message, radios on but nothing connected gives
			// another, otherwise the ranking opens. Example: Wi-Fi on but not associated, mobile
			// data off, so the first test fails on Wi-Fi being enabled and the second finds
			// nothing connected, giving the no_connection dialog.
			if (!connectionsChecks.WifiEnabled() && !connectionsChecks.MobileEnabled())
			{
				// A dialog is not shown once the activity is finishing.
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
		
		// Every item, known or not, is reported as handled.
		return true;
	}




}
