/*
 * Stand-in for the Localytics analytics service: a session that keeps nothing and uploads nothing.
 */
package com.localytics.android;

import android.content.Context;

public class LocalyticsSession {

	public LocalyticsSession(Context context, String appKey) {
	}

	public void open() {
	}

	public void close() {
	}

	public void tagEvent(String event) {
	}

	public void upload() {
	}
}
