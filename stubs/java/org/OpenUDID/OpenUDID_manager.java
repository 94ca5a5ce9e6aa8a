// Small replacement for the OpenUDID library: one random device id, made once and kept in SharedPreferences.
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public final class OpenUDID_manager {
	private static volatile String sId;

	private OpenUDID_manager() {
	}

	/**
	 * The id is made and stored synchronously for this app alone, whereas OpenUDID syncs
	 * asynchronously and shares one id across apps.
	 */
	public static synchronized void sync(Context context) {
		SharedPreferences p = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
		String id = p.getString("openudid", null);
		if (id == null) {
			id = String.format("%016x", new SecureRandom().nextLong());
			p.edit().putString("openudid", id).commit();
		}
		sId = id;
	}

	public static String getOpenUDID() {
		return sId;
	}
}
