// Stand-in for GooglePlayServicesUtil: checks whether the Play services package is installed on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {
	private static final String PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			// Only whether the package is installed is checked, so unlike Google Play services an
			// outdated, disabled or invalid install still gives SUCCESS.
			context.getPackageManager().getPackageInfo(PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	// Built but not shown; the caller shows it. requestCode is unused: there is nothing to resolve.
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		String msg = errorCode == ConnectionResult.SERVICE_MISSING
				? "This app needs Google Play services, which is missing on this device."
				: "Google Play services is not available (error " + errorCode + ").";
		return new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton("OK", null).create();
	}
}
