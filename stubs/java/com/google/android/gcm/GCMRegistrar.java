// Stand-in for the GCM client's GCMRegistrar: keeps the registration state in SharedPreferences on the device.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
	private static final long DEFAULT_ON_SERVER_LIFESPAN_MS = 7L * 24 * 60 * 60 * 1000;
	private static final String PREFS = "com.google.android.gcm";

	private GCMRegistrar() {
	}

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
		}
	}

	// Nothing to check here: this stand-in needs no manifest entries.
	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	public static void register(Context context, String... senderIds) {
		// Unlike the GCM client library, which asks Google's service and returns before the id
		// arrives, this stub makes the id itself, stores it at once, and sends it straight to the
		// app's GCMIntentService.
		String id = "APA91-" + UUID.randomUUID();
		prefs(context).edit().putString("regId", id).commit();
		Intent i = registration(context);
		i.putExtra("registration_id", id);
		context.startService(i);
	}

	public static void unregister(Context context) {
		// The on-server flag stays: the app's service tells its server when the unregistration arrives.
		prefs(context).edit().remove("regId").commit();
		Intent i = registration(context);
		i.putExtra("unregistered", context.getPackageName());
		context.startService(i);
	}

	private static Intent registration(Context context) {
		Intent i = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		i.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		return i;
	}

	public static boolean isRegisteredOnServer(Context context) {
		SharedPreferences p = prefs(context);
		return p.getBoolean("onServer", false) && System.currentTimeMillis() <= p.getLong("onServerExpiry", 0);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		long expiry = System.currentTimeMillis() + getRegisterOnServerLifespan(context);
		prefs(context).edit().putBoolean("onServer", flag).putLong("onServerExpiry", expiry).commit();
	}

	private static long getRegisterOnServerLifespan(Context context) {
		return prefs(context).getLong("onServerLifespan", DEFAULT_ON_SERVER_LIFESPAN_MS);
	}

	public static void setRegisterOnServerLifespan(Context context, long lifespan) {
		prefs(context).edit().putLong("onServerLifespan", lifespan).commit();
	}

	// Nothing to release: this stand-in registers no receivers.
	public static void onDestroy(Context context) {
	}
}
