/*
 * Stand-in for Google's Maps v1 add-on (a renderer and a Google service): a plain Activity.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
