/*
 * Shows one comment handed over in the launching intent's extras: four labelled lines (user name,
 * email, content, date), each with a bold label, plus a rating bar the user cannot change. A
 * Localytics session is opened in onCreate, reopened in onResume, and closed and uploaded in
 * onPause. The action bar holds a "More" submenu whose entries are told apart by their titles.
 * Ranking opens only when Wi-Fi or mobile data is both enabled and connected; otherwise a
 * connection-settings dialog explains why; favorites opens with no check.
 */
package dallatro.comments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class CommentDetailActivity extends SherlockActivity {

	private LocalyticsSession localyticsSession;
	
	private TextView textViewUserName;
	private TextView textViewUserEmail;
	private TextView textViewCommentContent;
	private TextView textViewDate;
	private RatingBar ratingBar;
	
	private Toast toast;
	
	/**
	 * Both helpers are built at field initialisation, before onCreate runs, and receive this
	 * activity as their context.
	 */
	private Dialogs dialogs = new Dialogs(CommentDetailActivity.this);
	private ConnectionsChecks connectionsChecks = new ConnectionsChecks(CommentDetailActivity.this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// One session per activity instance; the activity's title string is tagged as the event
		// each time the screen is created.
		localyticsSession = new LocalyticsSession(this.getApplicationContext(), this.getResources().getString(R.string.LOCALYTICS_APP_KEY)); 		// Localytics library
        localyticsSession.open();				// open the session
        localyticsSession.tagEvent(this.getString(R.string.title_activity_comment_detail));			// tag the event
        localyticsSession.upload();				// upload any available data
        
		setContentView(R.layout.activity_comment_detail);
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		ab.setTitle(this.getString(R.string.comment));
		
		textViewUserName = (TextView) findViewById(R.id.textViewUserName);
		textViewUserEmail = (TextView) findViewById(R.id.textViewUserEmail);
		textViewCommentContent = (TextView) findViewById(R.id.textViewCommentContent);
		textViewDate = (TextView) findViewById(R.id.textViewDate);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		
		// With no extras the views keep their layout defaults, and the rating bar stays touchable
		// because the blocking listener is set only inside this block.
		Bundle extras = getIntent().getExtras();
        
        if(extras != null) {
        	String user_name = extras.getString("user_name");
        	String user_email = extras.getString("user_email");
        	String comment_content = extras.getString("comment_content");
        	String date = extras.getString("date");
        	// The rating arrives as a string and must hold a number that Float.valueOf accepts;
        	// for example "3.5" becomes 3.5f.
        	float rating_stars = Float.valueOf(extras.getString("rating_stars"));
        	
        	// User Name
        	String text1 = this.getString(R.string.user_name_comment) + ": " + user_name;
        	SpannableStringBuilder sb1 = new SpannableStringBuilder(text1);
        	// Bold (0 - getString(R.string.user_name_comment).length() + 1)
        	StyleSpan bold1 = new StyleSpan(android.graphics.Typeface.BOLD);
	        // The bold span ends at the label length plus one, so it covers the label and its
	        // colon. For a label "Name" (4 chars) and user "Ann", the text is "Name: Ann": bold
	        // covers 0 to 5 ("Name:"), and normal covers 5 to 9 (" Ann").
	        sb1.setSpan(bold1, 0, getString(R.string.user_name_comment).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        // Normal (getString(R.string.user_name_comment).length() + 1 - text1.length())
	        StyleSpan norm1 = new StyleSpan(android.graphics.Typeface.NORMAL);
	        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a span outside that span.
	        // Each span is bounded by the lengths of this builder's own text.
	        sb1.setSpan(norm1, getString(R.string.user_name_comment).length() + 1, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	
        	textViewUserName.setText(sb1);
        	
        	// User Email
        	String text2 = this.getString(R.string.user_email_comment) + ": " + user_email;
        	SpannableStringBuilder sb2 = new SpannableStringBuilder(text2);
        	// Bold (0 - getString(R.string.user_email_comment).length() + 1)
        	StyleSpan bold2 = new StyleSpan(android.graphics.Typeface.BOLD);
	        sb2.setSpan(bold2, 0, getString(R.string.user_email_comment).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        // Normal (getString(R.string.user_email_comment).length() + 1 - text2.length())
	        StyleSpan norm2 = new StyleSpan(android.graphics.Typeface.NORMAL);
	        sb2.setSpan(norm2, getString(R.string.user_email_comment).length() + 1, text2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	
        	textViewUserEmail.setText(sb2);
        	
        	// Comment Content
        	String text3 = this.getString(R.string.comment_content) + ": " + comment_content;
        	SpannableStringBuilder sb3 = new SpannableStringBuilder(text3);
        	// Bold (0 - getString(R.string.comment_content).length() + 1)
        	StyleSpan bold3 = new StyleSpan(android.graphics.Typeface.BOLD);
	        sb3.setSpan(bold3, 0, getString(R.string.comment_content).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        // Normal (getString(R.string.comment_content).length() + 1 - text3.length())
	        StyleSpan norm3 = new StyleSpan(android.graphics.Typeface.NORMAL);
	        sb3.setSpan(norm3, getString(R.string.comment_content).length() + 1, text3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	
	        textViewCommentContent.setText(sb3);
        	
        	// Date
        	String text4 = this.getString(R.string.date_comment) + ": " + date;
        	SpannableStringBuilder sb4 = new SpannableStringBuilder(text4);
        	// Bold (0 - getString(R.string.date_comment).length() + 1)
        	StyleSpan bold4 = new StyleSpan(android.graphics.Typeface.BOLD);
	        sb4.setSpan(bold4, 0, getString(R.string.date_comment).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        // Normal (getString(R.string.date_comment).length() + 1 - text4.length())
	        StyleSpan norm4 = new StyleSpan(android.graphics.Typeface.NORMAL);
	        sb4.setSpan(norm4, getString(R.string.date_comment).length() + 1, text4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	
	        textViewDate.setText(sb4);
	        
	        // The rating is set from code before the touch listener goes on; the listener blocks
	        // only user touches, not setRating.
	        ratingBar.setRating(rating_stars);
	        
	        //RatingBar in which the user should not  be able to change  his rating
	        ratingBar.setOnTouchListener(new View.OnTouchListener() {                   
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                //The user can't set the stars
	                return true;
	            }   
	        });
        }
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	// Pairs with the close in onPause, so the session is open again each time the activity
    	// returns to the foreground.
    	localyticsSession.open();				// open the session
    }

    @Override
    public void onPause() {
    	super.onPause();
    	// Closing comes before upload so the data of the session just ended is part of what is
    	// sent.
    	localyticsSession.close();				// close the session
    	localyticsSession.upload();				// upload session
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // "More" SubMenu
        SubMenu other_options_submenu = menu.addSubMenu("More");
        other_options_submenu.add(this.getString(R.string.ranking));
        other_options_submenu.add(this.getString(R.string.my_favorites));
        // icons for the submenu items
        other_options_submenu.getItem(0).setIcon(R.drawable.ranking_icon);
        other_options_submenu.getItem(1).setIcon(R.drawable.favorites_icon32x32);
        // With no index, getItem returns the item that stands for the whole submenu in the action
        // bar; it carries the overflow icon and always shows.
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
        	// The ranking needs a network: first the radios must be enabled, then connected.
        	if (!connectionsChecks.WifiEnabled() && !connectionsChecks.MobileEnabled()) {
				// Skips the dialog while the activity is finishing, so no dialog is attached to a
				// window that is closing.
				if(!isFinishing()) 
					dialogs.showConnectionSettingsAlertDialog(this.getResources().getString(R.string.wifi_and_3g_off));
			} else if (!connectionsChecks.WifiConnected() && !connectionsChecks.MobileConnected()) {
				if(!isFinishing()) 
					dialogs.showConnectionSettingsAlertDialog(this.getResources().getString(R.string.no_connection));
			}
			else {
        		// Explicit intent built with the application context, carrying no extras.
        		Intent ranking_intent = new Intent();
                ranking_intent.setClass(getApplicationContext(), ViewRankingActivity.class);	// click in the option
                startActivity(ranking_intent);
			}
        }
        else if(item.getTitle().equals(this.getString(R.string.my_favorites))) {
        	localyticsSession.tagEvent(this.getString(R.string.pressed_my_favorites_button));
        	
	        Intent favorites_intent = new Intent();
	        favorites_intent.setClass(getApplicationContext(), ViewMyFavoritesActivity.class);	// click in the option
	        startActivity(favorites_intent);
        }
    	
        // Every item reports as handled, including "More" and any unmatched item, so the
        // superclass handler is never called.
        return true;
    }
}
