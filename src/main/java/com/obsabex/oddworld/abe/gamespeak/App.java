/*
 * Initializes the notifications manager with the API key once, when the application process
 * starts.
 */
package com.obsabex.oddworld.abe.gamespeak;

import android.app.Application;

import com.norvinex.appbooster.jar.af_NotificationsManager;

public class App extends Application {
	
	static String YOUR_API_KEY = "YOUR_API_KEY";

	@Override
	public void onCreate() {
		super.onCreate();
		af_NotificationsManager.init(this, YOUR_API_KEY);
	}

}
