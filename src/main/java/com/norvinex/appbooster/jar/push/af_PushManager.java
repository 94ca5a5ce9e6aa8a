/*
 * Handles GCM push for the SDK. Registration ids are sent through af_Network.sendPushToken,
 * incoming messages become a system notification, and tapping that notification opens the
 * notification wall. registerDevice starts GCM registration, and when GCM already has an id the
 * server lacks, it retries on an AsyncTask that onDestroy can cancel. onMessage posts a
 * notification whose intent carries the notification id in an extra. The target activity must call
 * onResume, which reads that extra, opens the matching notification or the whole wall, and then
 * removes the extra. All state is static.
 */
package com.norvinex.appbooster.jar.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.norvinex.appbooster.jar.af_NotificationsManager;
import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.appbooster.jar.tools.af_db;
import com.google.android.gcm.GCMRegistrar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class af_PushManager
{
	private static final String	 TAG = "af_PushManager";
	
	/**
	 * Intent extra key that carries the notification id from the system notification to onResume.
	 */
	private static final String	 EXTRA_PUSH_AFID = "com.norvinex.appbooster.jar.push.af_PushManager:pushAfid";

	/**
	 * A single fixed id, so each new push notification replaces the one shown before it.
	 */
	private static final int     PUSH_NOTIFICATION_ID = 0xAF000000;

	/** Norvinex's common sender ID for push notifications */
	public static final String	NORVINEX_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Holds only the retry task started by registerDevice, so onDestroy can cancel it; the task
	 * clears the field when it finishes.
	 */
	private static AsyncTask<Void, Void, Void> sRegisterTask;

	public static void onRegistered(String sdkToken, Context context, String registrationId)
	{
		if (af_NotificationsManager.isLoggingEnabled()) {
			Log.i(af_PushManager.TAG, "Device registered: regId = " + registrationId);
		}
		
		sendPushTokenAsync(sdkToken, context, registrationId);
	}

	public static void onUnregistered(String sdkToken, Context context, String registrationId)
	{
		if (af_NotificationsManager.isLoggingEnabled()) {
			Log.i(af_PushManager.TAG, "Device unregistered");
		}

		// The literal "unset" is sent in place of a registration id.
		sendPushTokenAsync(sdkToken, context, "unset");
	}

	/**
	 * Returns true only after posting a notification for a nonzero ab_notid. It returns false when
	 * extras are missing, the id is zero or unparsable, or decoding fails.
	 */
	public static boolean onMessage(Context context,
									Intent intent,
									Class<?> activityToOpen,
									Integer intentFlags,
									int notifIcon)
	{
		if (af_NotificationsManager.isLoggingEnabled()) {
			Log.i(TAG, "Received message");
		}

		Bundle extras = intent.getExtras();
		
		boolean isNorvinexNotification = false;
		if (extras != null) {
			Log.d(af_PushManager.TAG, "Extras is not null");

			try {
				String title = getUrlDecodedExtra(extras, "ab_title");
				String desc = getUrlDecodedExtra(extras, "ab_desc");
				String notifIdString = getUrlDecodedExtra(extras, "ab_notid");
				
				Log.d(TAG, "Title: " + title);
				Log.d(TAG, "Desc: " + desc);
				Log.d(TAG, "NotifId: " + notifIdString);
				
				// A missing, empty or non-numeric ab_notid leaves notifId at 0; for example, "12"
				// gives 12 while "12a" gives 0.
				int notifId = 0;
				if (!TextUtils.isEmpty(notifIdString)) {
					try {
						notifId = Integer.parseInt(notifIdString);
					} catch (NumberFormatException e) { }
				}
				
				Log.d(TAG, "AFID: " + notifId);
				
				// The notification cache is refreshed with downloadLatestNotifications before the
				// notification is posted.
				if (notifId != 0) {
					if (af_NotificationsManager.isLoggingEnabled()) {
						Log.i(TAG, "Downloading latest notifications...");
					}
					
					// Refresh the notifications cache before displaying
					af_NotificationsManager.getInstance().downloadLatestNotifications(context, false);
					
					if (af_NotificationsManager.isLoggingEnabled()) {
						Log.i(TAG, "Download finished");
					}
					
					displayNotification(title, desc, notifId, context, activityToOpen, intentFlags, notifIcon);
					
					isNorvinexNotification = true;
				}
			} catch (IllegalArgumentException e) {
				Log.e(af_PushManager.TAG, "Error while decoding string", e);
			}
		}
		
		return isNorvinexNotification;
	}

	/**
	 * Handle push notification click
	 * @param a Activity that should have received the push notification
	 */
	public static void onResume(Activity a)
	{
		Bundle extras = null;
		
		if (a != null) {
			Intent i = a.getIntent();
			if (i != null) {
				extras = i.getExtras();
			}
		}
		
		if (extras != null) {
			// getInt returns 0 when the extra is absent, so an ordinary launch of the activity
			// opens nothing.
			int afid = extras.getInt(EXTRA_PUSH_AFID);

			boolean log = af_NotificationsManager.isLoggingEnabled();
			if (log) {
				Log.i(TAG, "Ready to open notification wall");
				Log.d(TAG, "afid: " + afid);
			}

			// Open the pushed notification
			if (afid != 0) {
				af_NotificationsManager notifMngr = af_NotificationsManager.getInstance();

            	af_Notification notif = null;

            	af_db db = af_db.getDBSync(a.getApplicationContext());

            	//search the notification among the current application's notifications
            	try {
            		// Lookup failures are logged and handled like a missing entry.
            		notif = db.getNotificationById(a, afid);
                } catch (Exception e) {
                	Log.e(TAG, "Error at onResume:db.getNotificationById " + e.getMessage());
                }

            	// With no stored match the whole wall opens; otherwise only that notification is
            	// shown.
            	if (notif == null) {
            		notifMngr.show(a, false);
            	} else {
            		notifMngr.show(notif);
            	}
			}

			// The extra is removed, so resuming the same activity again does not reopen the wall.
			a.getIntent().removeExtra(EXTRA_PUSH_AFID);
		}
	}
	
	public static boolean registerAppBoosterDevice(String sdkToken, Context context, String registrationId)
	{
		if (af_NotificationsManager.isLoggingEnabled()) {
			Log.i(af_PushManager.TAG, "Register device: " + registrationId);
		}
		
		String res = af_Network.sendPushToken(sdkToken, context, registrationId);
		// Only the exact reply "ACK" counts as success; null or any other reply is a failure.
		return res != null && res.equals("ACK");
	}
	
	public static void onDestroy(Context context)
    {
    	// Interrupts a pending retry. Threads started by sendPushTokenAsync are not tracked here.
    	if (sRegisterTask != null) {
    		sRegisterTask.cancel(true);
    		sRegisterTask = null;
    	}
    	
    	try
    	{
    		GCMRegistrar.onDestroy(context);
    	} catch (RuntimeException e) {
			Log.e(af_PushManager.TAG, "Error while destroying GCMRegistrar: " + e.getMessage());
		} catch (NoClassDefFoundError e) {
			// This exception is triggered when the GCM library is not used
			// We just ignore it.
    	}
    }
    
 	public static void registerDevice(final String sdkToken, final Context context, final af_PushDeviceRegistration handler, final Long lifespan)
	{
		// To be called as soon as possible
		try {
			// An unsupported device gets a new UnsupportedOperationException with a longer
			// message, so callers must be ready to catch it.
			GCMRegistrar.checkDevice(context);
		} catch (UnsupportedOperationException e) {
			String causeStr = "You are probably running on a pre-2.2 Android device that doesn't support GCM or a device or emulator with Google APIs not installed."
					+ "If using a new emulator, dont use the default one, try creating a new one ensuring Google APIs option selected."
					+ e.getMessage();
			Log.e(TAG, causeStr + e.getMessage());
			throw new UnsupportedOperationException(causeStr);
		}

		GCMRegistrar.checkManifest(context);

		final String regId = GCMRegistrar.getRegistrationId(context);

		// Without a stored id, registration starts and the id arrives later through
		// af_GCMBaseIntentService.onRegistered, which sends it to the server.
		if (regId.equals("")) {
			// Automatically registers application on startup.
			GCMRegistrar.register(context, new String[] { NORVINEX_SENDER_ID });
		} else {
			// Device is already registered on GCM, needs to check if it is
			// registered on our server as well.
			if (!GCMRegistrar.isRegisteredOnServer(context)) {
				// Try to register again, but not on the UI thread.
				// It's also necessary to cancel the thread onDestroy(),
				// hence the use of AsyncTask instead of a raw thread.
				sRegisterTask = new AsyncTask<Void, Void, Void>()
				{
					// Runs off the UI thread. A null handler counts as success, and the server
					// call runs even when the handler reports failure.
					@Override
					protected Void doInBackground(Void... params) {
						// If a handler is present, delegate registration to it, if not
						// assume it's ok
						boolean handlerSuccess = (handler == null) 
								? true
								: handler.onRegisterDevice(context, regId);

						// Register the device on the server
						boolean norvinexSuccess = af_PushManager.registerAppBoosterDevice(sdkToken, context, regId);

						// Both results must be true; for example, handler true with a server reply
						// of null takes the else branch.
						if (norvinexSuccess && handlerSuccess) {
							// In this case everything went all right, mark the device
							// as currently registered.
							GCMRegistrar.setRegisteredOnServer(context, true);
							
							// Defaults to one day
							long lifespanValue = (lifespan == null)
								? DateUtils.DAY_IN_MILLIS
								: lifespan.longValue();
								
							// With lifespan null this is DateUtils.DAY_IN_MILLIS, 86,400,000 ms,
							// after which the on-server flag expires.
							GCMRegistrar.setRegisterOnServerLifespan(context, lifespanValue);
						} else {
							// Registration failed, unregister the device from GCM,
							// it will retry later.
							GCMRegistrar.unregister(context);
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Cleared on completion, so onDestroy does not try to cancel a finished
						// task.
						sRegisterTask = null;
					}
				};
				sRegisterTask.execute(null, null, null);
			}
		}
    }

 	private static void sendPushTokenAsync(final String sdkToken, final Context context, final String reg)
	{
		// A plain thread that onDestroy does not track; the reply from sendPushToken is not
		// checked.
		new Thread() {
			public void run() {
				super.run();
				af_Network.sendPushToken(sdkToken, context, reg);
			}
		}.start();
	}
    
    private static String getUrlDecodedExtra(Bundle extras, String key) throws IllegalArgumentException
    {
    	// A missing key returns null. Present values are form-decoded as UTF-8, so
    	// "Hello%20World+x" becomes "Hello World x".
    	String value = (String)extras.get(key);
    	if (value != null) {
    		try {
    			value = URLDecoder.decode(value, "UTF-8");
    		} catch (UnsupportedEncodingException e) {
    			Log.e(af_PushManager.TAG, "Unsupported encoding: UTF-8", e);
    		}
    	}
    	
    	return value;
    }

    private static void displayNotification(String title, String desc, int afid, Context context, Class<?> activityToOpen, Integer intentFlags, int notifIcon)
    {
		Intent intent = new Intent(context, activityToOpen);
		intent.putExtra(EXTRA_PUSH_AFID, afid);
		intent.setAction("com.norvinex.appbooster.jar.push.action");
		// The default flags clear activities above an existing instance of activityToOpen instead
		// of stacking a new copy.
		intent.setFlags(intentFlags == null
				? Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
				: intentFlags);
    	
    	Notification notification = new Notification(notifIcon, title, System.currentTimeMillis());
		// Auto-cancel removes the notification once it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a tap
		// always carries the latest afid.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(context, title, desc, contentIntent);
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(PUSH_NOTIFICATION_ID, notification);
	}
}
