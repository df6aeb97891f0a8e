/*
 * Answers connectivity questions by asking Android system services on every call, keeping only the
 * Context it was built with. Two checks say whether a radio is switched on (Wi-Fi enabled, mobile
 * data state connected), and two say whether the connectivity manager sees a connected Wi-Fi or
 * mobile network. The activities below ask the "enabled" pair first and the "connected" pair
 * second.
 */
package dallatro.connections;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class ConnectionsChecks 
{
	/**
	 * Only stored here; system services are looked up inside each check, so an activity may pass
	 * itself from a field initializer before onCreate runs.
	 */
	private Context context;
	
	public ConnectionsChecks(Context context)
	{
		this.context = context;
	}
	
	public boolean WifiEnabled()
	{
		WifiManager wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		if(wifimanager.isWifiEnabled())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean MobileEnabled()
	{
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Only DATA_CONNECTED counts, so mobile data that is switched on but still connecting or
		// disconnected yields false.
		if(telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED)
		{
			return true;
		}
		else
		{
			return false;
		}
	} 

	public boolean WifiConnected()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if(wifi.isConnected())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean MobileConnected()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		// devices without a mobile radio report no mobile network
		if(mobile != null && mobile.isConnected())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

}
